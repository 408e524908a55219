/*
 * Spring placeholder configurer whose merged property source switches between local files and the
 * configuration server. afterPropertiesSet stores the result of IcopConfigUtils.isReadLocalFile in
 * local. mergeProperties then either delegates to the standard merge of locations and local
 * properties, or calls HackUtils.executeHack and returns IcopConfigUtils.getFromServer. Subclasses
 * such as IcopDESEncryptPropertyConfigurer build on that result.
 */
package com.galnovex.construction.icop.config;

import com.galnovex.construction.icop.config.utils.HackUtils;
import com.galnovex.construction.icop.config.utils.IcopConfigUtils;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * spring属性加载器.
 * <p>
 * 本类的功能是支持从ICOP配置平台上面获取配置的属性值
 * 
 */
public class IcopPropertyPlaceholderConfigurer extends
        PropertyPlaceholderConfigurer implements InitializingBean {

    private static final Logger log = LoggerFactory
            .getLogger(IcopPropertyPlaceholderConfigurer.class);

    /**
     * False until afterPropertiesSet runs, so a merge before initialisation takes the server path.
     */
    private boolean local = false;

    @Override
    protected Properties mergeProperties() throws IOException {

        Properties result;
        
        if (local) {
            log.info("read-properties-from-local");
            result = super.mergeProperties();
        } else {
            log.info("read-properties-from-config-server");
            HackUtils.executeHack();
            // In this branch, locations and local properties set on the bean are not merged in.
            result = getFromServer();
        }
        
        return result;
    }

    /**
     * 从服务端获取配置文件
     * 
     * @throws IOException
     */
    private Properties getFromServer() throws IOException {
        
        return IcopConfigUtils.getFromServer();
    }

    /* （非 Javadoc）
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        
        // 判断是否为本地文件读取
        local = IcopConfigUtils.isReadLocalFile();
    }
}
