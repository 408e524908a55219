/*
 * Rewrites the bytecode of EventConfigUtil with Javassist while Spring is still processing bean
 * definitions. After the rewrite, event configuration comes either from a local properties file or
 * from the properties IcopConfigUtils fetches from the server. The Spring callback and any direct
 * caller both go through execute(), which lets hack() run at most once. hack() adds two loader
 * methods and replaces getConfig() so that it picks one of them on first use, then defines the
 * class with toClass(). A missing class or a compile failure is logged and startup continues.
 */
package com.galnovex.construction.icop.config.hack;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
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
 *     <li>com.galnovex.iuap.event.common.EventConfigUtil</li>
 *     <li>com.galnovex.iuap.event.common.EventConfigUtil.loadLocalFile()</li>
 *     <li>com.galnovex.iuap.event.common.EventConfigUtil.loadFromServer()</li>
 * </ul>
 */
@Component
public class HackIuapEventCommonEventConfigUtil implements BeanFactoryPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(HackIuapEventCommonEventConfigUtil.class);

    /**
     * Bean factory post-processors run before ordinary beans are created, so the rewrite gets a
     * chance to define the class before other code loads it.
     */
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        execute();
    }

    /**
     * Volatile so the unsynchronized first check in execute() sees a value written under the lock
     * by another thread.
     */
    private static volatile boolean isExecute = false;

    /**
     * Double-checked guard: the flag is set before hack() runs, so the rewrite is attempted at
     * most once per loaded copy of this class, even if it throws or fails.
     */
    public static void execute() {
        if (isExecute) {
            return;
        }
        synchronized (HackIuapEventCommonEventConfigUtil.class) {
            if (isExecute) {
                return;
            }
            isExecute = true;
            hack();
        }
    }

    private static void hack() {
        // The default pool searches the system class path; inserting this class's own class path
        // also lets it find classes visible to the loader that loaded this class.
        ClassPool pool = ClassPool.getDefault();
        pool.insertClassPath(new ClassClassPath(HackIuapEventCommonEventConfigUtil.class));
        try {
            // Throws NotFoundException when the event library is absent, which ends in the first
            // catch block below.
            CtClass cc = pool.get("com.galnovex.iuap.event.common.EventConfigUtil");


            StringBuilder sbloadLocalFile = new StringBuilder(1300);
            // Source of the new loadLocalFile(). The system property event-mqConfig-filePath wins,
            // then an environment variable of the same name, and the classpath resource
            // /eventConfig.properties is read only when both are null. Each IOException is logged
            // and turned into a BusinessException. Types are fully qualified because Javassist
            // only resolves unqualified names from java.lang unless packages are imported into the
            // pool.
            sbloadLocalFile.append("        {     ");
            sbloadLocalFile.append("           this.prop = new java.util.Properties();    ");
            sbloadLocalFile.append("           String filePath = System.getProperty(\"event-mqConfig-filePath\");     ");
            sbloadLocalFile.append("           if (filePath == null) {  ");
            sbloadLocalFile.append("               filePath = (String) System.getenv().get(\"event-mqConfig-filePath\");  ");
            sbloadLocalFile.append("           }    ");
            sbloadLocalFile.append("           if (filePath == null) {  ");
            sbloadLocalFile.append("               try {    ");
            sbloadLocalFile.append("                   this.prop.load(com.galnovex.iuap.event.common.EventConfigUtil.class.getResourceAsStream(\"/eventConfig.properties\"));   ");
            sbloadLocalFile.append("               } catch (java.io.IOException e) {    ");
            sbloadLocalFile.append("                   this.logger.info(e.getMessage(), e);    ");
            sbloadLocalFile.append("                   throw new com.galnovex.iuap.event.common.BusinessException(\"未找到配置文件:eventConfig.properties\");  ");
            sbloadLocalFile.append("               }    ");
            sbloadLocalFile.append("           } else {     ");
            sbloadLocalFile.append("               try {    ");
            sbloadLocalFile.append("                   this.prop.load(new java.io.FileInputStream(filePath));   ");
            sbloadLocalFile.append("               } catch (java.io.IOException e) {    ");
            sbloadLocalFile.append("                   this.logger.info(e.getMessage(), e);    ");
            sbloadLocalFile.append("                   throw new com.galnovex.iuap.event.common.BusinessException(\"未找到配置文件:\" + filePath);     ");
            sbloadLocalFile.append("               }    ");
            sbloadLocalFile.append("           }    ");
            sbloadLocalFile.append("       }    ");
            sbloadLocalFile.append("            ");

            // A new no-argument void method on EventConfigUtil; if the class already declares one
            // with this signature, addMethod fails with a CannotCompileException and nothing is
            // rewritten.
            CtMethod methodloadLocalFile = new CtMethod(CtClass.voidType, "loadLocalFile", new CtClass[]{}, cc);

            CtClass exception = pool.get("com.galnovex.iuap.event.common.BusinessException");

            // Declares BusinessException in the throws clause to match what the body throws.
            methodloadLocalFile.setExceptionTypes(new CtClass[]{exception});
            methodloadLocalFile.setBody(sbloadLocalFile.toString());
            cc.addMethod(methodloadLocalFile);

            StringBuilder sbLoadFromServer = new StringBuilder(1300);
            // Body of the new loadFromServer(): it starts this.prop empty and copies only server
            // keys beginning with event.config., dropping that prefix; e.g.
            // event.config.mq.host=h1 becomes mq.host=h1, and other keys are ignored. A raw Set
            // and Iterator with a String cast are used because Javassist's compiler does not
            // accept generics.
            sbLoadFromServer.append("        {  ");
            sbLoadFromServer.append("           java.util.Properties prop = com.galnovex.construction.icop.config.utils.IcopConfigUtils.getFromServer();   ");
            sbLoadFromServer.append("           this.prop = new java.util.Properties();    ");
            sbLoadFromServer.append("           java.util.Set keyset = prop.keySet();    ");
            sbLoadFromServer.append("           for (java.util.Iterator iterator = keyset.iterator(); iterator.hasNext();) {     ");
            sbLoadFromServer.append("               String key = (String) iterator.next();   ");
            sbLoadFromServer.append("               if (key.startsWith(\"event.config.\")) {  ");
            sbLoadFromServer.append("                   String name = key.replaceFirst(\"event.config.\", \"\");     ");
            sbLoadFromServer.append("                   Object value = prop.get(key);    ");
            sbLoadFromServer.append("                   this.prop.put(name, value);  ");
            sbLoadFromServer.append("               }    ");
            sbLoadFromServer.append("           }    ");
            sbLoadFromServer.append("       }    ");

            CtMethod methodloadFromServer = new CtMethod(CtClass.voidType, "loadFromServer", new CtClass[]{}, cc);
            methodloadFromServer.setBody(sbLoadFromServer.toString());
            cc.addMethod(methodloadFromServer);

            StringBuilder sbgetConfig = new StringBuilder(1300);
            // Replacement body for the existing getConfig(): a double-checked lazy load locked on
            // the class's eventUtil field. The first call that finds prop null picks the source
            // through IcopConfigUtils.isReadLocalFile(), and later calls return the stored prop.
            sbgetConfig.append("      {  ");
            sbgetConfig.append("           if (this.prop == null) {     ");
            sbgetConfig.append("               synchronized (eventUtil) {   ");
            sbgetConfig.append("                   if (this.prop == null) {     ");
            sbgetConfig.append("                        ");
            sbgetConfig.append("                       boolean isreadlocalfile = com.galnovex.construction.icop.config.utils.IcopConfigUtils.isReadLocalFile();   ");
            sbgetConfig.append("                       if(isreadlocalfile){     ");
            sbgetConfig.append("                           logger.info(\"[info]read-event-config-file-from-local\");    ");
            sbgetConfig.append("                           loadLocalFile();     ");
            sbgetConfig.append("                       }else {  ");
            sbgetConfig.append("                           logger.info(\"[info]read-event-config-file-from-server\");   ");
            sbgetConfig.append("                           loadFromServer();    ");
            sbgetConfig.append("                       }    ");
            sbgetConfig.append("                   }    ");
            sbgetConfig.append("               }    ");
            sbgetConfig.append("           }    ");
            sbgetConfig.append("           return this.prop ;    ");
            sbgetConfig.append("       }    ");

            // getConfig() must already exist with no parameters; otherwise NotFoundException is
            // thrown and logged with the missing-class message.
            CtMethod methodgetConfig = cc.getDeclaredMethod("getConfig", new CtClass[]{});
            methodgetConfig.setBody(sbgetConfig.toString());
            // Defines the modified class through the context class loader, which only works before
            // that loader has loaded EventConfigUtil.
            cc.toClass();
            log.info("Hack com.galnovex.iuap.event.common.EventConfigUtil successed");
        } catch (NotFoundException e) {
            // A missing class is expected when the event library is not on the class path, so it
            // is logged at info level only.
            log.info("没有找到 com.galnovex.iuap.event.common.EventConfigUtil 类，请忽略此日志");
        } catch (CannotCompileException e) {
            log.info("  com.galnovex.iuap.event.common.EventConfigUtil 类，编译错误");
        }
    }
}
