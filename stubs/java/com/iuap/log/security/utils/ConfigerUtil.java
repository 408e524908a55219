package com.iuap.log.security.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身（stub）：代替日志安全组件（iuap log security）的 ConfigerUtil，仅供测试和示例使用。
 * <p>
 * 未被 hack 时 getConfiger(name) 读取 classpath 的 {name}.properties（name 以 / 开头）；
 * HackLogSecurityConfigUtil 改写 getConfiger(name)。
 */
public class ConfigerUtil {

    private static final Logger logger = LoggerFactory.getLogger(ConfigerUtil.class);

    public static Map getConfiger(String name) {
        return getAllProperties(name);
    }

    public static Map getAllProperties(String name) {
        Properties prop = new Properties();
        try {
            prop.load(ConfigerUtil.class.getResourceAsStream(name + ".properties"));
        } catch (IOException e) {
            logger.error("未找到配置文件:" + name + ".properties", e);
        }
        return new HashMap<Object, Object>(prop);
    }
}
