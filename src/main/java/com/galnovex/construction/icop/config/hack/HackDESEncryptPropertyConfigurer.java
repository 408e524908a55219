/*
 * Spring BeanFactoryPostProcessor that uses Javassist to rewrite
 * com.galnovex.uap.tenant.utils.des.DESEncryptPropertyConfigurer so that its superclass becomes
 * IcopPropertyPlaceholderConfigurer. The rewritten class then inherits the local-or-server
 * property loading. postProcessBeanFactory and any direct caller share execute(), which allows a
 * single attempt per loaded copy of this class.
 */
package com.galnovex.construction.icop.config.hack;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * hack 继承 PropertyPlaceholderConfigurer 类的属性读取类 DESEncryptPropertyConfigurer
 * ，使其父类为 IcopPropertyPlaceholderConfigurer
 */
@Component
public class HackDESEncryptPropertyConfigurer implements BeanFactoryPostProcessor{
	
	private static final Logger log = LoggerFactory.getLogger(HackDESEncryptPropertyConfigurer.class);

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory)
			throws BeansException {

		HackDESEncryptPropertyConfigurer.execute();
	}

	/**
	 * 是否执行过 hack 操作 true ：已经执行，false：未执行
	 */
	private static volatile boolean isExecute = false;

	/**
	 * Double-checked locking on the volatile flag. The flag is set before hack() runs, so a failed
	 * or skipped rewrite is never retried.
	 */
	public static void execute() {

		if (!isExecute) {
			synchronized (HackDESEncryptPropertyConfigurer.class) {
				if (!isExecute) {
					isExecute = true;

					// 调用hack操作
					hack();
				}
			}
		}
	}

	private static void hack() {

		ClassPool pool = ClassPool.getDefault();
		// Adds the search path of this class's loader, so the pool can find the target and parent
		// classes when the system class path alone does not hold them.
		pool.insertClassPath(new ClassClassPath(HackDESEncryptPropertyConfigurer.class));

		try {

			// 1.修改 DESEncryptPropertyConfigurer 类的父类为
			// IcopPropertyPlaceholderConfigurer
			CtClass cc = pool.get("com.galnovex.uap.tenant.utils.des.DESEncryptPropertyConfigurer");
			CtClass parent = pool.get("com.galnovex.construction.icop.config.IcopPropertyPlaceholderConfigurer");
			cc.setSuperclass(parent);
			// Defines the changed class in the current loader. This must happen before anything
			// loads the original; otherwise Javassist raises CannotCompileException and only the
			// compile-error line is logged.
			cc.toClass();

			log.info("Hack com.galnovex.uap.tenant.utils.des.DESEncryptPropertyConfigurer successed");

		} catch (NotFoundException e) {
			log.info("没有找到 com.galnovex.uap.tenant.utils.des.DESEncryptPropertyConfigurer 类，请忽略此日志");
		} catch (CannotCompileException e) {
			log.info("  com.galnovex.uap.tenant.utils.des.DESEncryptPropertyConfigurer 类，编译错误");
		}

	}

}
