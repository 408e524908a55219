/*
 * Uses Javassist to rewrite the FastDFS client's org.csource.common.IniFileReader so its
 * configuration can come from the configuration server instead of an ini file. hack() runs once,
 * from Spring's BeanFactoryPostProcessor callback or a direct execute() call. It adds a static
 * slf4j logger and a loadFromServer method that fills the reader's paramTable from server
 * properties. It then replaces the body of the String constructor so that
 * IcopConfigUtils.isReadLocalFile picks between loadFromFile and loadFromServer. The injected
 * source refers to the target's paramTable, conf_filename and loadFromFile members, so those must
 * exist for compilation.
 */
package com.galnovex.construction.icop.config.hack;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class HackFastdfsIniFileReader implements BeanFactoryPostProcessor{
    
    private static final Logger log = LoggerFactory.getLogger(HackFastdfsIniFileReader.class);

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory)
            throws BeansException {
        HackFastdfsIniFileReader.execute();
    }
    
    /**
     * 是否执行过 hack 操作 true ：已经执行，false：未执行
     */
    private static volatile boolean isExecute = false;

    /**
     * The flag is set under the class lock before hack() runs, so a failure is not retried.
     */
    public static void execute() {

        if (!isExecute) {
            synchronized (HackFastdfsIniFileReader.class) {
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
        pool.insertClassPath(new ClassClassPath(HackFastdfsIniFileReader.class));

        try {
            
            CtClass cc = pool.get("org.csource.common.IniFileReader");
            
            //1. 增加 log 字段
            CtField logfield = CtField.make(" private static final org.slf4j.Logger  log = org.slf4j.LoggerFactory.getLogger(org.csource.common.IniFileReader.class);"
                    , cc);
            // The log field must be added before the constructor body is compiled, because that
            // body calls log.info.
            cc.addField(logfield);
            
            //2. 增加方法 loadFromServer
            CtMethod methodLoadFromServer = new CtMethod(CtClass.voidType,"loadFromServer",new CtClass[]{},cc);
            StringBuilder sbLoadFromServer = new StringBuilder(1300);
            sbLoadFromServer.append("      {   ");
            sbLoadFromServer.append("         java.util.Properties prop = com.galnovex.construction.icop.config.utils.IcopConfigUtils.getFromServer();  ");
            // paramTable is replaced with a new Hashtable on each call, so earlier entries do not
            // survive.
            sbLoadFromServer.append("         this.paramTable = new java.util.Hashtable();  ");
            sbLoadFromServer.append("         java.util.Set keyset = prop.keySet();   ");
            sbLoadFromServer.append("         for (java.util.Iterator iterator = keyset.iterator(); iterator.hasNext();) {    ");
            sbLoadFromServer.append("             String key = (String) iterator.next();  ");
            sbLoadFromServer.append("             if(key.startsWith(\"fastdfs.client.\")){  ");
            // Example: fastdfs.client.tracker_server becomes tracker_server. Keys without the
            // prefix are ignored.
            sbLoadFromServer.append("                 String name = key.replaceFirst(\"fastdfs.client.\", \"\");   ");
            sbLoadFromServer.append("                 Object value = prop.get(key);   ");
            sbLoadFromServer.append("                     ");
            sbLoadFromServer.append("                 Object obj = this.paramTable.get(name); ");
            // Keeps a multi-value layout: the first value for a name is stored directly, and a
            // second one turns the entry into an ArrayList of both. Any further values are
            // appended to that list.
            sbLoadFromServer.append("                 if (obj == null) {  ");
            sbLoadFromServer.append("                     this.paramTable.put(name, value);   ");
            sbLoadFromServer.append("                 } else if ((obj instanceof String)) {   ");
            sbLoadFromServer.append("                     java.util.ArrayList valueList = new java.util.ArrayList();  ");
            sbLoadFromServer.append("                     valueList.add(obj); ");
            sbLoadFromServer.append("                     valueList.add(value);   ");
            sbLoadFromServer.append("                     this.paramTable.put(name, valueList);   ");
            sbLoadFromServer.append("                 } else {    ");
            sbLoadFromServer.append("                     java.util.ArrayList valueList = (java.util.ArrayList) obj;  ");
            sbLoadFromServer.append("                     valueList.add(value);   ");
            sbLoadFromServer.append("                 }   ");
            sbLoadFromServer.append("             }   ");
            sbLoadFromServer.append("         }   ");
            sbLoadFromServer.append("     }   ");
            methodLoadFromServer.setBody(sbLoadFromServer.toString());
            cc.addMethod(methodLoadFromServer);
            
            //3. 修改构造方法
            CtConstructor declaredConstructor = cc.getDeclaredConstructor(new CtClass[]{pool.get(String.class.getName())});
            StringBuilder sb = new StringBuilder(700);
            sb.append("   { ");
            sb.append("         boolean isreadlocalfile = com.galnovex.construction.icop.config.utils.IcopConfigUtils.isReadLocalFile();  ");
            sb.append("         if(isreadlocalfile){    ");
            sb.append("             log.info(\"[info]read-fastdfs-config-file-from-local\" + $1); ");
            // $1 is Javassist's name for the first constructor argument. It is kept in
            // conf_filename only on the local path, so in server mode the argument is ignored and
            // conf_filename is not set here.
            sb.append("             this.conf_filename = $1 ; ");
            sb.append("             loadFromFile(conf_filename);    ");
            sb.append("         }else { ");
            sb.append("             log.info(\"[info]read-fastdfs-config-file-from-server\");    ");
            sb.append("             loadFromServer();   ");
            sb.append("         }   ");
            sb.append("     }   ");
            declaredConstructor.setBody(sb.toString());
            
            // Defines the rewritten class in the current loader. This works only if IniFileReader
            // has not been loaded yet; otherwise the resulting CannotCompileException leads to the
            // compile-error log line.
            cc.toClass();

            log.info("Hack org.csource.common.IniFileReader successed");

        } catch (NotFoundException e) {
            // When the FastDFS client is not on the class path, the rewrite is skipped and startup
            // proceeds.
            log.info("没有找到 org.csource.common.IniFileReader 类，请忽略此日志");
        } catch (CannotCompileException e) {
            log.info("  org.csource.common.IniFileReader 类，编译错误");
        }
    
    }

}
