package com.galnovex.uap.tenant.utils;

import java.io.IOException;
import java.util.Properties;

/**
 * 替身（stub）：代替租户工具包（uap tenant utils）的 CasPropertyUtil，仅供测试和示例使用。
 * <p>
 * 未被 hack 时从 classpath 的 /cas.properties 读取配置；
 * HackUapTenantUtilsCasPropertyUtil 改写 getPropertyByKey(key)。
 */
public class CasPropertyUtil {

    static Properties prop = new Properties();

    static {
        try {
            prop.load(CasPropertyUtil.class.getResourceAsStream("/cas.properties"));
        } catch (IOException e) {
            throw new IllegalStateException("未找到配置文件:cas.properties", e);
        }
    }

    public static String getPropertyByKey(String key) {
        return prop.getProperty(key);
    }
}
