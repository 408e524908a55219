package com.galnovex.yht.sdkutils;

import java.io.IOException;
import java.util.Properties;

/**
 * 替身（stub）：代替 yht SDK的 YhtClientPropertyUtil，仅供测试和示例使用。
 * <p>
 * prop 和 outerprop 都来自 classpath 的 /yht-sdk.properties；
 * HackYhtClientPropertyUtil 改写 getPropertyByKey(key)。
 */
public class YhtClientPropertyUtil {

    static Properties prop = load();

    static Properties outerprop;

    public static void initOuterProperty() {
        outerprop = load();
    }

    public static String getPropertyByKey(String key) {
        return prop.getProperty(key);
    }

    private static Properties load() {
        Properties properties = new Properties();
        try {
            properties.load(YhtClientPropertyUtil.class.getResourceAsStream("/yht-sdk.properties"));
        } catch (IOException e) {
            throw new IllegalStateException("未找到配置文件:yht-sdk.properties", e);
        }
        return properties;
    }
}
