/*
 * Rewrites the SDK class com.galnovex.yht.sdkutils.YhtClientPropertyUtil with Javassist so that
 * its getPropertyByKey(String) reads values from a local file or from the config server through
 * IcopConfigUtils. Spring calls postProcessBeanFactory before any bean is created, and that calls
 * execute, which runs hack at most once per JVM. hack sends the three tenant application names to
 * tenant() and every other name to sdk(). Both variants add static fields, replace the method body
 * with source compiled at runtime, and define the changed class with toClass, which works only
 * while the JVM has not yet loaded the original class.
 */
package com.galnovex.construction.icop.config.hack;

import com.galnovex.construction.icop.config.utils.Contants;
import com.galnovex.construction.icop.config.utils.IcopConfigUtils;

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
 * 修改 com.galnovex.yht.sdkutils.YhtClientPropertyUtil 的字节码，
 * 使 getPropertyByKey 按配置读取本地文件或配置中心的配置
 */
@Component
public class HackYhtClientPropertyUtil  implements BeanFactoryPostProcessor  {

    private static final Logger log = LoggerFactory.getLogger(HackYhtClientPropertyUtil.class);

    /**
     * 实例化Bean对象前，修改字节码文件
     * @param configurableListableBeanFactory beanFactory
     * @throws BeansException
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory)
            throws BeansException {

        // This is the same guarded entry point that HackUtils.executeHack uses, so whichever
        // caller runs first does the patching and the other call does nothing.
        HackYhtClientPropertyUtil.execute();
    }

    /**
     * Volatile so that the unsynchronized first check in execute sees a write made by another
     * thread.
     */
    private static volatile boolean isExecute = false;

    /**
     * hack 调用 为了保证每个应用只修改一次字节码
     */
    public static void execute(){

        if(!isExecute) {
            synchronized (HackYhtClientPropertyUtil.class) {
                if(!isExecute) {
                    // The flag is set before hack runs, so a hack that only logs a missing class
                    // or a compile error is not retried by later calls.
                    isExecute = true;
                    hack();
                }
            }
        }
    }

    /**
     * 根据应用名称选择 tenant() 或 sdk() 方式修改字节码
     */
    private static void hack() {

        // The value comes from system properties first and then from environment variables; if
        // neither is set, no patching happens at all.
        String  applicationName = IcopConfigUtils.getValue(Contants.APPLICATION_NAME);

        if(null == applicationName || "".equals(applicationName)){
            log.info("applicationName-is-null->"+applicationName);
            return ;
        }

        // The match is exact and case-sensitive, so "tenantuser" goes to tenant() while
        // "tenant-user" falls through to sdk().
        if(applicationName.equals("tenantuser") || applicationName.equals("tenant") || applicationName.equals("tenantauth")){

            log.info("applicationName-in--tenant()->"+applicationName);
            tenant();

        } else {
            // 默认所有系统都调用 sdk() 方式
            log.info("applicationName-else--sdk->"+applicationName);
            sdk();
        }

    }


    /**
     * 租户相关应用的字节码修改
     */
    private static void tenant() {
        //从类池中获取CtClass
        ClassPool pool = ClassPool.getDefault();

        // Adds this class's class loader as a search path, since the default pool only sees the
        // system class path and may not find the SDK jar inside a packaged application.
        pool.insertClassPath(new ClassClassPath(HackYhtClientPropertyUtil.class));

        try {
            // Throws NotFoundException when the SDK jar is absent; the catch below only logs it,
            // so applications without the SDK still start normally.
            CtClass cc = pool.get("com.galnovex.yht.sdkutils.YhtClientPropertyUtil");

            //增加静态变量
            CtField isreadlocalfile = CtField.make("private static  boolean isreadlocalfile;", cc);
            cc.addField(isreadlocalfile);
            //增加静态变量
            CtField logfield = CtField.make(" private static final org.slf4j.Logger  log = org.slf4j.LoggerFactory.getLogger(com.galnovex.yht.sdkutils.YhtClientPropertyUtil.class);", cc);
            cc.addField(logfield);

            //替换 getPropertyByKey 方法体
            CtMethod m = cc.getDeclaredMethod("getPropertyByKey",new CtClass[]{pool.get(String.class.getName())});

            StringBuilder sb = new StringBuilder(700);
            sb.append("{");
            // In the injected source $1 is the key argument, and the choice between local and
            // server is made again on every call.
            sb.append("        isreadlocalfile = com.galnovex.construction.icop.config.utils.IcopConfigUtils.isReadLocalFile();   ");

            sb.append("            String value =null; ");
            sb.append("            if(isreadlocalfile){    ");
            sb.append("                value = prop.getProperty($1);   ");
            sb.append("            } else {    ");
            // In server mode the target class's prop field is replaced with the shared cached
            // Properties from IcopConfigUtils, and keys are looked up without a prefix, unlike in
            // sdk().
            sb.append("                prop = com.galnovex.construction.icop.config.utils.IcopConfigUtils.getFromServer();   ");
            sb.append("                value = prop.getProperty($1);   ");
            sb.append("            }   ");
            // Missing, empty or whitespace-only values come back as "" rather than null.
            sb.append("      return  org.apache.commons.lang3.StringUtils.isBlank(value) ? \"\" : value; ");
            sb.append("}");
            m.setBody(sb.toString());

            //把该类重新加载到jvm
            cc.toClass();

            log.info("Hack com.galnovex.yht.sdkutils.YhtClientPropertyUtil successed");
        } catch (NotFoundException e) {
            log.info("没有找到 com.galnovex.yht.sdkutils.YhtClientPropertyUtil 类，请忽略此日志");
        } catch (CannotCompileException e) {
            log.info("  com.galnovex.yht.sdkutils.YhtClientPropertyUtil 类，编译错误");
        }
    }


    /**
     * 其他应用的字节码修改，配置缓存在 outerprop 中
     */
    private static void sdk() {
        //从类池中获取CtClass
        ClassPool pool = ClassPool.getDefault();

        pool.insertClassPath(new ClassClassPath(HackYhtClientPropertyUtil.class));

        try {

            CtClass cc = pool.get("com.galnovex.yht.sdkutils.YhtClientPropertyUtil");

            //增加静态变量  outerprop（不存在时）
            try {
                // getDeclaredField throws NotFoundException when the field is absent, so the catch
                // branch is where outerprop gets added, and an existing field is reused.
                CtField outerpropField = cc.getDeclaredField("outerprop");
                System.out.println(outerpropField);
            } catch (NotFoundException e) {
                CtField outerpropField = CtField.make("  private static  java.util.Properties outerprop;", cc);
                cc.addField(outerpropField);
            }


            //增加静态变量
            CtField isreadlocalfile = CtField.make("private static  boolean isreadlocalfile;", cc);
            cc.addField(isreadlocalfile);
            //增加静态变量
            CtField logfield = CtField.make(" private static final org.slf4j.Logger  log = org.slf4j.LoggerFactory.getLogger(com.galnovex.yht.sdkutils.YhtClientPropertyUtil.class);", cc);
            cc.addField(logfield);
            //替换 getPropertyByKey 方法体
            CtMethod m = cc.getDeclaredMethod("getPropertyByKey",new CtClass[]{pool.get(String.class.getName())});

            StringBuilder sb = new StringBuilder(700);
            sb.append("{");
            // outerprop also serves as the init flag: the first caller loads it under the class
            // lock, and later calls go straight to the lookup.
            sb.append("    if (outerprop == null) {");
            sb.append("            synchronized (com.galnovex.yht.sdkutils.YhtClientPropertyUtil.class) {");
            sb.append("                if (outerprop == null) {");
            sb.append("                    isreadlocalfile = com.galnovex.construction.icop.config.utils.IcopConfigUtils.isReadLocalFile();");
            sb.append("                    if (isreadlocalfile) {");
            sb.append("                        log.info(\"[info]read-sdk-config-file-from-local\");");
            // initOuterProperty is an existing method of the SDK class; here it is relied on to
            // fill outerprop from the local file.
            sb.append("                        initOuterProperty();");
            sb.append("                    } else {");
            sb.append("                        log.info(\"[info]read-sdk--config-file-from-server\");");
            sb.append("                        outerprop = com.galnovex.construction.icop.config.utils.IcopConfigUtils.getFromServer();");
            sb.append("                    }");
            sb.append("                }");
            sb.append("            }");
            sb.append("        }");
            sb.append("        String value =null;");

            sb.append("        if(isreadlocalfile){");
            sb.append("            value = outerprop.getProperty($1);");
            sb.append("        } else {");
            // Server keys carry a prefix, so getPropertyByKey("x") reads
            // "uap.tenant.integration.sdk.x" from the merged server properties, while local mode
            // reads plain "x".
            sb.append("            String key =   \"uap.tenant.integration.sdk.\" + $1 ;");
            sb.append("            value = outerprop.getProperty(key);");
            sb.append("        }");
            sb.append("        return  org.apache.commons.lang3.StringUtils.isBlank(value) ? \"\" : value;");
            sb.append("}");
            m.setBody(sb.toString());

            //把该类重新加载到jvm
            cc.toClass();

            log.info("Hack com.galnovex.yht.sdkutils.YhtClientPropertyUtil successed");

        } catch (NotFoundException e) {
            // As in tenant(), a missing SDK class is logged at info level and skipped.
            log.info("没有找到 com.galnovex.yht.sdkutils.YhtClientPropertyUtil 类，请忽略此日志");
        } catch (CannotCompileException e) {
            log.info("  com.galnovex.yht.sdkutils.YhtClientPropertyUtil 类，编译错误");
        }
    }



}
