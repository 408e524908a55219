package com.galnovex.construction.icop.config.utils;

/**
 * 容器所有配置名称的常量类
 */
public class Contants {

    /**
     * profile 配置项
     */
    public static final String APPLICATION_PROFILE = "spring.cloud.config.profile";

    /**
     * config server url 配置项
     */
    public static final String CONFIG_SERVER = "spring.cloud.config.uri";

    /**
     * 应用名称 配置项
     */
    public static final String APPLICATION_NAME = "spring.cloud.config.name";

    /**
     * 应用 label 配置项
     */
    public static final String APPLICATION_LABEL = "spring.cloud.config.label";

    /**
     * config agent 版本号配置项
     */
    public static final String CONFIG_VERSION = "yyjz.config.agent.version";

}
