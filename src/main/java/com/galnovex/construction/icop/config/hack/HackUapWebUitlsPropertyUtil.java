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
 * @see uap.web.utils.PropertyUtil hack
 */
@Component
public class HackUapWebUitlsPropertyUtil implements BeanFactoryPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(HackUapWebUitlsPropertyUtil.class);

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        ClassPool pool = ClassPool.getDefault();
        pool.insertClassPath(new ClassClassPath(getClass()));
        try {
            CtClass cc = pool.get("uap.web.utils.PropertyUtil");
            CtField isreadlocalfile = CtField.make("private static  boolean isreadlocalfile;", cc);
            cc.addField(isreadlocalfile);
            CtField logfield = CtField.make(" private static final org.slf4j.Logger  log = org.slf4j.LoggerFactory.getLogger(uap.web.utils.PropertyUtil.class);", cc);
            cc.addField(logfield);
            CtMethod m = cc.getDeclaredMethod("getPropertyByKey", new CtClass[]{pool.get(String.class.getName())});
            StringBuilder sb = new StringBuilder(700);
            sb.append("{");
            sb.append("    if (outerprop == null) {");
            sb.append("            synchronized (uap.web.utils.PropertyUtil.class) {");
            sb.append("                if (outerprop == null) {");
            sb.append("                    isreadlocalfile = com.galnovex.construction.icop.config.utils.IcopConfigUtils.isReadLocalFile();");

            sb.append("                    if (isreadlocalfile) {");
            sb.append("                        log.error(\"[info]read-sdk-config-file-from-local\");");
            sb.append("                        initOuterProperty();");
            sb.append("                    } else {");
            sb.append("                        log.error(\"[info]read-sdk--config-file-from-server\");");
            sb.append("                        outerprop = com.galnovex.construction.icop.config.utils.IcopConfigUtils.getFromServer();");
            sb.append("                    }");
            sb.append("                }");
            sb.append("            }");
            sb.append("        }");

            sb.append("        String value =null;");
            sb.append("        if(isreadlocalfile){");
            sb.append("            value = outerprop.getProperty($1);");
            sb.append("        } else {");
            sb.append("            String key =   \"uap.tenant.integration.sdk.\" + $1 ;");
            sb.append("            value = outerprop.getProperty(key);");
            sb.append("        }");

            sb.append("        return  org.apache.commons.lang3.StringUtils.isBlank(value) ? \"\" : value;");

            sb.append("}");
            m.setBody(sb.toString());
            cc.toClass();
            log.error("Hack uap.web.utils.PropertyUtil successed");
        } catch (NotFoundException e) {
            log.error("没有找到 uap.web.utils.PropertyUtil 类，忽略 Hack 过程", e.getMessage());
        } catch (CannotCompileException e) {
            throw new BeansException("编译错误", e) {
            };
        }
    }
}
