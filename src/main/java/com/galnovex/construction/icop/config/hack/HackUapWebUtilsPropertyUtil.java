/*
 * Chooses how to rewrite uap.web.utils.PropertyUtil.getPropertyByKey(String) from the application
 * name in IcopConfigUtils, then applies the change with Javassist during Spring's bean-factory
 * phase. The three tenant-center names get a body that reads the existing prop field, which in
 * server mode is refetched on each call. Every other named application gets a body that fills an
 * outerprop field once and, in server mode, looks up prefixed keys. execute() lets hack() run
 * once, and nothing is rewritten when the name is missing.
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
 * 尝试修改  <br/>
 * <ul>
 *     <li>uap.web.utils.PropertyUtil</li>
 *     <li>getPropertyByKey</li>
 * </ul>
 */
@Component
public class HackUapWebUtilsPropertyUtil implements BeanFactoryPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(HackUapWebUtilsPropertyUtil.class);

    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory)
            throws BeansException {
        execute();
    }

    private static volatile boolean isExecute = false;

    /**
     * The flag is set before hack(), so even when the application name is empty and nothing is
     * rewritten, later calls do nothing.
     */
    public static void execute() {
        if (isExecute) {
            return;
        }
        synchronized (HackUapWebUtilsPropertyUtil.class) {
            if (isExecute) {
                return;
            }
            isExecute = true;
            hack();
        }
    }

    private static void hack() {
        // A null or empty name patches nothing and only writes a log line.
        String applicationName = IcopConfigUtils.getValue(Contants.APPLICATION_NAME);
        if (null != applicationName && !"".equals(applicationName)) {
            // Only these three exact names pick tenant(); e.g. "tenant-web" goes to sdk().
            if (applicationName.equals("tenantuser") || applicationName.equals("tenant") || applicationName.equals("tenantauth")) {
                log.info("applicationName-in--tenant()->" + applicationName);
                tenant();
            } else {
                //目前只识别tenant的租户中心
                log.info("applicationName-else--sdk->" + applicationName);
                sdk();
            }
        } else {
            log.info("applicationName-is-null->" + applicationName);
        }

    }

    /**
     * Tenant variant: the same change as the CasPropertyUtil rewriter, relying on PropertyUtil's
     * static prop field.
     */
    private static void tenant() {
        ClassPool pool = ClassPool.getDefault();
        pool.insertClassPath(new ClassClassPath(HackUapWebUtilsPropertyUtil.class));
        try {   //uap.web.utils.PropertyUtil.getPropertyByKey
            CtClass cc = pool.get("uap.web.utils.PropertyUtil");
            //添加属性
            CtField isreadlocalfile = CtField.make("private static  boolean isreadlocalfile;", cc);
            cc.addField(isreadlocalfile);

            CtField logfield = CtField.make(" private static final org.slf4j.Logger  log = org.slf4j.LoggerFactory.getLogger(uap.web.utils.PropertyUtil.class);", cc);
            cc.addField(logfield);


            CtMethod m = cc.getDeclaredMethod("getPropertyByKey", new CtClass[]{pool.get(String.class.getName())});

            StringBuilder sb = new StringBuilder(700);
            sb.append("{");
            // The mode is re-read on every call, server mode reloads prop from getFromServer() on
            // each lookup, and blank values become "".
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
            cc.toClass();
            log.info("Hack uap.web.utils.PropertyUtil successed");
        } catch (NotFoundException e) {
            log.info("没有找到 uap.web.utils.PropertyUtil 类，请忽略此日志");
        } catch (CannotCompileException e) {
            log.info("  uap.web.utils.PropertyUtil 类，编译错误");
        }
    }

    /**
     * SDK variant: ensures a static Properties outerprop exists, adds the helper fields, and
     * replaces getPropertyByKey with a version that fills outerprop on first use.
     */
    private static void sdk() {
        ClassPool pool = ClassPool.getDefault();
        pool.insertClassPath(new ClassClassPath(HackUapWebUtilsPropertyUtil.class));
        try {   //uap.web.utils.PropertyUtil.getPropertyByKey
            CtClass cc = pool.get("uap.web.utils.PropertyUtil");

            try {
                // If the field already exists, it is only printed to standard output and kept as
                // it is; the catch adds it otherwise.
                CtField outerpropField = cc.getDeclaredField("outerprop");
                System.out.println(outerpropField);
            } catch (NotFoundException e) {
                //不存在时添加outerprop属性
                CtField outerpropField = CtField.make("  private static  java.util.Properties outerprop;", cc);
                cc.addField(outerpropField);
            }
            //添加属性
            CtField isreadlocalfile = CtField.make("private static  boolean isreadlocalfile;", cc);
            cc.addField(isreadlocalfile);

            CtField logfield = CtField.make(" private static final org.slf4j.Logger  log = org.slf4j.LoggerFactory.getLogger(uap.web.utils.PropertyUtil.class);", cc);
            cc.addField(logfield);


            CtMethod m = cc.getDeclaredMethod("getPropertyByKey", new CtClass[]{pool.get(String.class.getName())});

            StringBuilder sb = new StringBuilder(700);
            sb.append("{");
            // Double-checked init locked on PropertyUtil.class. The first call that sees outerprop
            // null reads isReadLocalFile() and then either calls the class's initOuterProperty()
            // or stores the server properties. isreadlocalfile is assigned only here, so the mode
            // stays fixed while outerprop remains set.
            sb.append("    if (outerprop == null) {");
            sb.append("            synchronized (uap.web.utils.PropertyUtil.class) {");
            sb.append("                if (outerprop == null) {");
            sb.append("                    isreadlocalfile = com.galnovex.construction.icop.config.utils.IcopConfigUtils.isReadLocalFile();");
            sb.append("                    if (isreadlocalfile) {");
            sb.append("                        log.info(\"[info]read-sdk-config-file-from-local\");");
            sb.append("                        initOuterProperty();");
            sb.append("                    } else {");
            sb.append("                        log.info(\"[info]read-sdk--config-file-from-server\");");
            sb.append("                        outerprop = com.galnovex.construction.icop.config.utils.IcopConfigUtils.getFromServer();");
            sb.append("                    }");
            sb.append("                }");
            sb.append("            }");
            sb.append("        }");
            // Local mode looks up the key as given, while server mode adds the prefix, so key
            // appId reads uap.tenant.integration.sdk.appId. Blank results become "".
            sb.append("        String value =null;");
            sb.append("        if(isreadlocalfile){");
            sb.append("            value = outerprop.getProperty($1);");
            sb.append("        } else {");
            sb.append("            String key =   \"uap.tenant.integration.sdk.\" + $1 ;" );
            sb.append("            value = outerprop.getProperty(key);");
            sb.append("        }");
            sb.append("        return  org.apache.commons.lang3.StringUtils.isBlank(value) ? \"\" : value;");
            sb.append("}");
            m.setBody(sb.toString());
            // Only effective if PropertyUtil has not yet been loaded by the context class loader.
            cc.toClass();
            log.info("Hack uap.web.utils.PropertyUtil successed");
        } catch (NotFoundException e) {
            // A missing PropertyUtil is logged at info level and startup continues.
            log.info("没有找到 uap.web.utils.PropertyUtil 类，请忽略此日志");
        } catch (CannotCompileException e) {
            log.info("  uap.web.utils.PropertyUtil 类，编译错误");
        }
    }
}
