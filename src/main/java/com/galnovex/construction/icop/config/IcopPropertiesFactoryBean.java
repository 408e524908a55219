/*
 * Spring PropertiesFactoryBean that builds its Properties either from the configured local
 * resources, through the parent class, or from the configuration server via
 * IcopConfigUtils.getFromServer. On the server path it calls HackUtils.executeHack first.
 */
package com.galnovex.construction.icop.config;

import com.galnovex.construction.icop.config.utils.HackUtils;
import com.galnovex.construction.icop.config.utils.IcopConfigUtils;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;

public class IcopPropertiesFactoryBean extends PropertiesFactoryBean {

    private static final Logger log = LoggerFactory
            .getLogger(IcopPropertiesFactoryBean.class);

    /**
     * Only records the last decision. It is re-read from IcopConfigUtils.isReadLocalFile on every
     * createProperties call and not consulted anywhere else.
     */
    private boolean local = false;

    @Override
    protected Properties createProperties() throws IOException {

        Properties result;
        // 判断是否为本地文件读取
        local = IcopConfigUtils.isReadLocalFile();
        if (local) {
            log.info("read-properties-from-local");
            result = super.createProperties();
        } else {
            log.info("read-properties-from-config-server");
            HackUtils.executeHack();
            // Server mode does not use any locations set on this bean.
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

    

}
