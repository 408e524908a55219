/*
 * Checks that building the placeholder context fails with a ConfigException in two steps that
 * share JVM system properties. The first step sets the profile and the name but leaves the server
 * uri unset. The second step then sets the uri and removes the name.
 */
package com.galnovex.construction.icop.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galnovex.construction.icop.config.exception.ConfigException;
import com.galnovex.construction.icop.config.utils.Contants;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 服务器模式下缺少 uri 或应用名称时，容器启动失败
 */
class ConfigErrorTest {

    @Test
    void missingUriOrNameFailsTheContext() {
        System.setProperty(Contants.APPLICATION_PROFILE, "dev");
        System.setProperty(Contants.APPLICATION_NAME, "demo");
        assertEquals("configServer 配置错误", assertThrows(ConfigException.class,
                () -> new ClassPathXmlApplicationContext("placeholder-context.xml")).getMessage());

        // The uri is supplied and the name is cleared so that only the name is missing, which
        // isolates the second message.
        System.setProperty(Contants.CONFIG_SERVER, "http://localhost:8888");
        System.clearProperty(Contants.APPLICATION_NAME);
        assertEquals("applicationName 配置错误", assertThrows(ConfigException.class,
                () -> new ClassPathXmlApplicationContext("placeholder-context.xml")).getMessage());
    }
}
