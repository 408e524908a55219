/*
 * Rewrites getPropertyByKey(String) of CasPropertyUtil with Javassist while Spring post-processes
 * the bean factory. Values then come from the class's own prop when IcopConfigUtils reports local
 * mode, and from server properties otherwise. execute() runs hack() at most once; lookup and
 * compile failures are logged.
 */
package com.galnovex.construction.icop.config.hack;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * 尝试修改  <br/>
 * <ul>
 *     <li>com.galnovex.uap.tenant.utils.CasPropertyUtil</li>
 *     <li>com.galnovex.uap.tenant.utils.CasPropertyUtil.getPropertyByKey</li>
 * </ul>
 */
@Component
public class HackUapTenantUtilsCasPropertyUtil implements BeanFactoryPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(HackUapTenantUtilsCasPropertyUtil.class);

    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        execute();
    }

    private static volatile boolean isExecute = false;

    /**
     * The volatile flag is checked before and inside the class lock, and it is set before hack(),
     * so no second attempt is made.
     */
    public static void execute() {
        if (isExecute) {
            return;
        }
        synchronized (HackUapTenantUtilsCasPropertyUtil.class) {
            if (isExecute) {
                return;
            }
            isExecute = true;
            hack();
        }
    }

    private static void hack() {
        ClassPool pool = ClassPool.getDefault();
        pool.insertClassPath(new ClassClassPath(HackUapTenantUtilsCasPropertyUtil.class));
        try {
            CtClass cc = pool.get("com.galnovex.uap.tenant.utils.CasPropertyUtil");
            // Static fields added to CasPropertyUtil for the rewritten method. addField fails if a
            // field of that name already exists, which lands in the CannotCompileException branch.
            CtField isreadlocalfile = CtField.make("private static  boolean isreadlocalfile;", cc);
            cc.addField(isreadlocalfile);

            CtField logfield = CtField.make(" private static final org.slf4j.Logger  log = org.slf4j.LoggerFactory.getLogger(com.galnovex.uap.tenant.utils.CasPropertyUtil.class);", cc);
            cc.addField(logfield);


            CtMethod m = cc.getDeclaredMethod("getPropertyByKey", new CtClass[]{pool.get(String.class.getName())});

            StringBuilder sb = new StringBuilder(700);
            // New body: the mode is re-read on every call, and in server mode prop is replaced by
            // a fresh getFromServer() result before each lookup. Blank values (null, empty or
            // whitespace, per StringUtils.isBlank) come back as "", so "  " yields "" and callers
            // never get null.
            sb.append("{");
            sb.append("        isreadlocalfile = com.galnovex.construction.icop.config.utils.IcopConfigUtils.isReadLocalFile();   ");
            sb.append("            String value =null; ");
            sb.append("            if(isreadlocalfile){    ");
            sb.append("                value = prop.getProperty($1);   ");
            sb.append("            } else {    ");
            sb.append("                prop = com.galnovex.construction.icop.config.utils.IcopConfigUtils.getFromServer();   ");
            sb.append("                value = prop.getProperty($1);   ");
            sb.append("            }   ");
            sb.append("      return  org.apache.commons.lang3.StringUtils.isBlank(value) ? \"\" : value; ");
            sb.append("}");
            m.setBody(sb.toString());
            // Takes effect only if CasPropertyUtil is not yet loaded in the context class loader.
            cc.toClass();
            log.info("Hack com.galnovex.uap.tenant.utils.CasPropertyUtil successed");
        } catch (NotFoundException e) {
            log.info("没有找到 com.galnovex.uap.tenant.utils.CasPropertyUtil 类，请忽略此日志");
        } catch (CannotCompileException e) {
            log.info("  com.galnovex.uap.tenant.utils.CasPropertyUtil 类，编译错误", e);
            e.printStackTrace();
        }
    }
}
