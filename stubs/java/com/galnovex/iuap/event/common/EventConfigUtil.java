package com.galnovex.iuap.event.common;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身（stub）：代替事件中心（iuap event common）的 EventConfigUtil，仅供测试和示例使用。
 * <p>
 * 未被 hack 时从 classpath 的 /eventConfig.properties 读取配置；
 * HackIuapEventCommonEventConfigUtil 改写 getConfig()。
 */
public class EventConfigUtil {

    private static final Logger logger = LoggerFactory.getLogger(EventConfigUtil.class);

    /**
     * 共享实例
     */
    public static final EventConfigUtil eventUtil = new EventConfigUtil();

    private Properties prop;

    public Properties getConfig() {
        if (prop == null) {
            Properties loaded = new Properties();
            try {
                loaded.load(EventConfigUtil.class.getResourceAsStream("/eventConfig.properties"));
            } catch (IOException e) {
                logger.info(e.getMessage(), e);
                throw new BusinessException("未找到配置文件:eventConfig.properties");
            }
            prop = loaded;
        }
        return prop;
    }
}
