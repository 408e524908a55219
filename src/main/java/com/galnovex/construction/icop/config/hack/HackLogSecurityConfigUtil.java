/*
 * Uses Javassist during Spring's bean-factory phase to rewrite ConfigerUtil. After the rewrite,
 * getConfiger(String) returns either the locally loaded properties or a map built from the server
 * properties IcopConfigUtils provides. execute() admits a single run of hack(), which adds a
 * static loadFromServer(String) and replaces getConfiger's body so it chooses between that method
 * and the class's getAllProperties. Lookup failures and compile errors are logged and skipped.
 */
package com.galnovex.construction.icop.config.hack;

import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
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
 *     <li>com.iuap.log.security.utils.ConfigerUtil</li>
 *     <li>com.iuap.log.security.utils.ConfigerUtil.getConfiger</li>
 *     <li>com.iuap.log.security.utils.ConfigerUtil.loadFromServer</li>
 * </ul>
 */
@Component
public class HackLogSecurityConfigUtil implements BeanFactoryPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(HackLogSecurityConfigUtil.class);

    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        execute();
    }

    private static volatile boolean isExecute = false;

    /**
     * Same once-only guard as the other rewriters: the volatile flag is set under the class lock
     * before hack(), so a later call returns at once even if the first attempt failed.
     */
    public static void execute() {
        if (isExecute) {
            return;
        }
        synchronized (HackLogSecurityConfigUtil.class) {
            if (isExecute) {
                return;
            }
            isExecute = true;
            hack();

        }
    }

    private static void hack() {
        ClassPool pool = ClassPool.getDefault();
        pool.insertClassPath(new ClassClassPath(HackLogSecurityConfigUtil.class));
        try {
            CtClass cc = pool.get("com.iuap.log.security.utils.ConfigerUtil");

            // Body of the added loadFromServer. $1 is the String argument: slashes are removed and
            // a dot is appended to form the prefix, so "/log/" gives "log." and server key
            // log.level=debug becomes level=debug in the returned map. Only prefixed keys are
            // copied, and a new HashMap is returned on each call.
            StringBuilder sbloadFromServer = new StringBuilder(1300);
            sbloadFromServer.append("        {     ");
            sbloadFromServer.append("            java.util.Properties prop = com.galnovex.construction.icop.config.utils.IcopConfigUtils.getFromServer();   ");
            sbloadFromServer.append("            java.util.Set keyset = prop.keySet();    ");
            sbloadFromServer.append("           $1 = $1.replace(\"/\", \"\");   ");
            sbloadFromServer.append("            String keyprex = $1 + \".\";   ");
            // Generic arguments stay inside comments because Javassist's compiler accepts raw
            // types only.
            sbloadFromServer.append("            java.util.Map/*<Object, Object>*/  result = new java.util.HashMap/*<Object, Object>*/ ();  ");
            sbloadFromServer.append("            for (java.util.Iterator iterator = keyset.iterator(); iterator.hasNext();) {     ");
            sbloadFromServer.append("                String key = (String) iterator.next();   ");
            sbloadFromServer.append("                if (key.startsWith(keyprex)) {   ");
            sbloadFromServer.append("                    String name = key.replaceFirst(keyprex, \"\");     ");
            sbloadFromServer.append("                    Object value = prop.get(key);    ");
            sbloadFromServer.append("                    result.put(name, value);     ");
            sbloadFromServer.append("                }    ");
            sbloadFromServer.append("            }    ");
            sbloadFromServer.append("            return result;   ");
            sbloadFromServer.append("        }    ");

            // Signature is Map loadFromServer(String); pool.getCtClass resolves the JDK types
            // inside the pool.
            CtMethod methodloadFromServer = new CtMethod(pool.getCtClass(Map.class.getName()), "loadFromServer", new CtClass[]{pool.getCtClass(String.class.getName())}, cc);
            // Sets the modifiers to exactly STATIC, making the method package-private and callable
            // without an instance.
            methodloadFromServer.setModifiers(Modifier.STATIC);
            methodloadFromServer.setBody(sbloadFromServer.toString());
            cc.addMethod(methodloadFromServer);

            //Map getConfiger(String)
            StringBuilder sbgetConfig = new StringBuilder(1300);
            // Replacement for getConfiger(String): isReadLocalFile() is asked on every call. Local
            // mode delegates to the class's own getAllProperties, and server mode to the method
            // added above.
            sbgetConfig.append("        {   ");
            sbgetConfig.append("            boolean isreadlocalfile = com.galnovex.construction.icop.config.utils.IcopConfigUtils.isReadLocalFile();   ");
            sbgetConfig.append("            if (isreadlocalfile) {   ");
            sbgetConfig.append("                logger.info(\"[info]read-event-config-file-from-local\");     ");
            sbgetConfig.append("                java.util.Map/*<Object, Object>*/  configerInfo = getAllProperties($1);   ");
            sbgetConfig.append("                return configerInfo;     ");
            sbgetConfig.append("            } else {     ");
            sbgetConfig.append("                logger.info(\"[info]read-event-config-file-from-server\");    ");
            sbgetConfig.append("                return loadFromServer($1);   ");
            sbgetConfig.append("            }    ");
            sbgetConfig.append("        }    ");

            // getConfiger(String) must already be declared; otherwise the NotFoundException is
            // logged with the missing-class message.
            CtMethod methodgetConfiger = cc.getDeclaredMethod("getConfiger", new CtClass[]{pool.getCtClass(String.class.getName())});
            methodgetConfiger.setBody(sbgetConfig.toString());

            // Defining the class only takes effect if ConfigerUtil has not already been loaded by
            // the context class loader.
            cc.toClass();
            log.info("Hack com.iuap.log.security.utils.ConfigerUtil successed");
        } catch (NotFoundException e) {
            log.info("没有找到 com.iuap.log.security.utils.ConfigerUtil 类，请忽略此日志");
        } catch (CannotCompileException e) {
            log.info("  com.iuap.log.security.utils.ConfigerUtil 类，编译错误");
        }
    }
}
