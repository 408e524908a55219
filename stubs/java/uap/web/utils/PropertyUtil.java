package uap.web.utils;

import java.io.IOException;
import java.util.Properties;

/**
 * 替身（stub）：代替 web 工具包（uap web utils）的 PropertyUtil，仅供测试和示例使用。
 * <p>
 * prop 和 outerprop 都来自 classpath 的 /uap-web.properties；
 * HackUapWebUtilsPropertyUtil 改写 getPropertyByKey(key)。
 */
public class PropertyUtil {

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
            properties.load(PropertyUtil.class.getResourceAsStream("/uap-web.properties"));
        } catch (IOException e) {
            throw new IllegalStateException("未找到配置文件:uap-web.properties", e);
        }
        return properties;
    }
}
