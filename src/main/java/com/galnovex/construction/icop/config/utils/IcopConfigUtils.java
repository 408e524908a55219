/*
 * Resolves startup settings from system properties or environment variables and, in server mode,
 * downloads and merges properties files from a config server over HTTP. getFromServer builds the
 * base URL and application name once, then the private overload fetches the share, profile and
 * commons files through getPropertiesInLoop, which retries getProperties with growing waits. The
 * merged result is kept in a volatile static cache, so every later caller, including the patched
 * SDK class, gets the same Properties object. isReadLocalFile chooses between local and server
 * mode solely by whether the profile setting is empty.
 */
package com.galnovex.construction.icop.config.utils;

import com.galnovex.construction.icop.config.exception.ConfigException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * config 连接工具类
 */
public class IcopConfigUtils {

    private static final Logger log = LoggerFactory.getLogger(IcopConfigUtils.class) ;

    /**
     * 屏蔽构造函数
     */
    private IcopConfigUtils(){
    }

    /**
     * 先读取系统属性，为空时读取环境变量
     * @param key 参数名
     * @return 相关参数值
     */
    public static String getValue(String key){
        // Unlike getParameter, this can return "" when the environment variable exists but is
        // empty.
        String value = (String)System.getProperties().get(key);

        if(null ==  value || "".equals(value)){
            value =  System.getenv(key);
        }
        return value ;
    }

    /**
     * 判断是从本地读取，还是从配置服务器读取
     *  依据 spring.cloud.config.profile 是否有值
     * @return 返回的判断结果
     */
    public static boolean isReadLocalFile(){

        boolean  local = false;

        //读取 profile，如果没有值就是 本地模式
        String profile = IcopConfigUtils.getValue(Contants.APPLICATION_PROFILE);

        // Any non-empty profile, even one made of spaces, means server mode.
        if(null == profile || "".equals(profile)){
            log.info("profile is null,load properties from local...");
            local = true ;
        } else {
            log.info("profile is "+profile+",load properties from git server");
        }

        return  local ;
    }

    /**
     * 双重校验加载的配置缓存
     */
    private static volatile Properties cache = null;

    /**
     * <p>
     * 主要的配置加载逻辑：
     * 1.获取应用 的 相关参数
     * 2.获取 该应用的配置文件和公用的配置文件
     * 3.获取配置文件中的相应配置
     * 4.处理 配置中有变量的值
     * </p>
     * @return  Properties 的加载配置文件后的合并结果
     */
    public static  Properties getFromServer() {

        // Double-checked locking on the volatile cache; if any step below throws, cache stays null
        // and the next call tries the whole load again.
        if( null == cache){
            synchronized (IcopConfigUtils.class){
                if(null == cache) {

                    log.info("cache-is-null-load-properties-from-server");

                    // 1.获取应用 的 相关参数
                    String profile = getParameter(Contants.APPLICATION_PROFILE);
                    String configServer = getParameter(Contants.CONFIG_SERVER);

                    if(null ==  configServer){
                        throw  new ConfigException("configServer 配置错误");
                    }
                    // 处理 /
                    if (!configServer.endsWith("/")) {
                        // For example "abc" becomes "abc/", so file names can be appended
                        // directly.
                        configServer += "/";
                    }

                    String label = getParameter(Contants.APPLICATION_LABEL);
                    if (label == null) {
                        label = "master";
                    }

                    String application = getParameter(Contants.APPLICATION_NAME);
                    if(null == application){
                        throw  new ConfigException("applicationName 配置错误");
                    }
                    cache = getFromServer(configServer, application, profile, label);


                    // Only the keys are logged, one per line, and not their values.
                    String  propsStr = cache.keySet().stream().map(String::valueOf).collect(Collectors.joining("\n"));
                    log.info("从服务器端读取端配置信息：\n\n{}\n", propsStr);
                }
            }

        }


        return cache;
    }

    /**
     * <p>
     * 获取参数值
     * </p>
     * @param key 参数名
     * @return 参数值
     */
    public static String getParameter(String key){

        String value = System.getProperty(key);

        if(null ==  value || "".equals(value)){
            value =  System.getenv(key);
        }

        // Empty strings become null, so callers only need a null check; a missing key also yields
        // null.
        return  "".equals(value) ? null : value;
    }

    private static Properties getFromServer(String configServer, String application, String profile, String label)  {


        //1.处理多文件的版本信息
        String verStr = getParameter(Contants.CONFIG_VERSION);

        // A missing version counts as 1.1, and an unparsable one such as "v2" is logged and also
        // treated as 1.1, so multi-file loading is the default.
        if(null == verStr || "".equals(verStr)){
            // 默认为 1.1版本
            verStr = "1.1";
        }
        double ver = 1.0;
        try {
            ver = Double.parseDouble(verStr);
        } catch (Exception err){
            ver = 1.1;
            log.error("config-agent版本号有误", err);
        }

        Properties prop = new Properties();

        if(ver > 1.0){

            // application-share 和 application-profile 多文件加载
            prop.putAll(getPropertiesInLoop(configServer + application + "-share.properties", true));
            // Here the profile file is optional (no retry, null on failure) and is loaded after
            // the share file, so its keys override share keys of the same name; for example,
            // application "app" with profile "dev" fetches app-share.properties and then
            // app-dev.properties.
            Properties appProp = getPropertiesInLoop(configServer + application + "-" + profile + ".properties", false);
            if (appProp != null){
                prop.putAll(appProp);
            }
        }else{
            //application-profile
            prop.putAll(getPropertiesInLoop(configServer + application + "-" + profile + ".properties", true));
        }

        // The commons file is required in both modes and is retried.
        Properties commons = getPropertiesInLoop(configServer + "commons-" + profile + ".properties", true);

        // 属于public.config开头的配置也引用
        commons.forEach((k,v)->{
            // Only commons keys that start with public.config are copied into the result, but
            // every commons key still serves as a substitution source in dealCommons.
            if(k.toString().startsWith("public.config")){
                prop.put(k,v);
            }
        });

        return dealCommons(prop, commons);
    }

    /**
     * <P>
     * 用公用配置中的值替换 prop 中 ${key} 形式的变量引用
     * </p>
     * @param prop 应用需要所有参数值
     * @param commons prop值中可能遇到的引用值
     * @return prop
     */
    private static  Properties  dealCommons(Properties prop, Properties commons){
        // Every ${k} in each prop value is replaced by the value of commons key k; for example
        // url=${db.host}:3306 with commons db.host=h1 becomes h1:3306, and references to unknown
        // keys stay as written.
        prop.entrySet().forEach(e->{
            commons.forEach((k,v)->{
                e.setValue(((String)e.getValue()).replace("${" + k + "}", (String)v));
            });
        });
        return  prop;
    }



    /**
     * <p>
     * 循环获取远程配置文件，失败后按指数退避重试，多次失败则抛出异常；不重试时失败返回 null
     * </p>
     * @param serverurl 配置文件路径
     * @param isRetry  是否重试
     * @return 配置文件
     */
    private static Properties getPropertiesInLoop(final String serverurl, boolean isRetry){
        int count = 0;
        while (true){
            try {
                log.info("第"+(count+1)+"次从 " + serverurl + "读取配置");
                return getProperties(serverurl);
            } catch (Exception e) {
                if(!isRetry){
                    return null;
                }
                count++;
                // count reaches 8 after the eighth failed attempt, so there are eight tries in
                // all, with waits of 2, 4, … 128 seconds between them, 254 seconds in total.
                if(count>= 8){
                    throw new  ConfigException("多次获取配置文件异常,请检查相关网络或服务等", e);
                }
                try {
                    long waitSeconds = (long)Math.pow(2, count);
                    log.info("等待" + waitSeconds + "s,再次处理...");
                    // 线程阻塞指定毫秒数
                    Thread.sleep(waitSeconds * 1000);
                } catch (InterruptedException e1) {
                    // 记录异常后继续循环
                    log.error("Thread.sleep--InterruptedException-->", e1);
                }
            }

        }
    }


    /**
     * <P>
     *  根据单个的远程配置文件，返回Properties
     * </P>
     * @param serverurl 远程配置文件路径
     * @return 远程配置文件
     */
    private static Properties getProperties(String serverurl) {

        try {
            URL url = new URL(serverurl);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            huc.setDoOutput(true);
            // Connecting and reading are each capped at 6 seconds, so a single attempt can take
            // about 12 seconds before it fails.
            huc.setConnectTimeout(6000);
            huc.setReadTimeout(6000);
            huc.setRequestProperty("Content-Type", "text/json; charset=ISO-8859-1");
            huc.setRequestMethod("GET");
            huc.setRequestProperty("Accept", "*/*");
            huc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; CIBA)");
            huc.setRequestProperty("Accept-Language", "zh-cn");
            huc.connect();

            int code = huc.getResponseCode();


            // Any status outside 2xx becomes an exception, which the outer catch wraps again, so
            // getPropertiesInLoop counts it as a failed attempt.
            if (!(code >= 200 && code < 300)) {
                log.error("网络异常:" + serverurl + "," + code);
                throw new ConfigException("网络异常:" + serverurl + "," + code);
            } else {
                Properties prop = new Properties();
                try (InputStream is = huc.getInputStream();
                     InputStreamReader reader = new InputStreamReader(is, "ISO-8859-1")) {
                    prop.load(reader);
                }
                return prop;
            }

        } catch (Exception e) {
            log.error("获取配置文件异常-->",e);
            throw new ConfigException("获取配置文件异常，", e);
        }


    }
}
