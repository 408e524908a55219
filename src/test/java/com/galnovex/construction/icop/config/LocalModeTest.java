/*
 * Checks local mode. Only the application name demo is set and no profile is set, so the
 * placeholder context, the example root and child contexts and the library classes are all
 * expected to return values from local files. It also checks that only keys listed for decryption
 * are decrypted, and that a missing yht key reads as an empty string.
 */
package com.galnovex.construction.icop.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galnovex.construction.icop.config.utils.Contants;
import com.galnovex.uap.tenant.utils.CasPropertyUtil;
import com.galnovex.yht.sdkutils.YhtClientPropertyUtil;
import com.iuap.log.security.utils.ConfigerUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.csource.common.IniFileReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.support.PropertiesLoaderUtils;

import uap.web.utils.PropertyUtil;

/**
 * 本地模式：没有 spring.cloud.config.profile，配置来自本地文件
 */
class LocalModeTest {

    @BeforeAll
    static void localMode() {
        // 应用名称已设置，PropertyUtil 和 YhtClientPropertyUtil 也会被 hack
        System.setProperty(Contants.APPLICATION_NAME, "demo");
    }

    @Test
    void placeholderConfigurerResolvesFromItsLocations() {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("placeholder-context.xml")) {
            assertEquals("{greeting=hello from local, owner=local, region=local}", context.getBean("values").toString());
        }
    }

    @Test
    void exampleContextDecryptsListedKeysAndHackedClassesReadLocalFiles(@TempDir Path dir) throws Exception {
        try (ClassPathXmlApplicationContext root = new ClassPathXmlApplicationContext("example/root-context.xml");
             ClassPathXmlApplicationContext child = new ClassPathXmlApplicationContext(
                     new String[]{"example/child-context.xml"}, root)) {
            Map<?, ?> settings = root.getBean("settings", Map.class);
            // password is listed for decryption and is expected to come back as plain text.
            assertEquals("local-secret", settings.get("password"));
            // 不在 encryptKeySet 中的值保持原样
            assertEquals("WvAMyEfoJEKfi+kh/gPVPQ==", settings.get("token"));
            assertEquals("hello from local", settings.get("greeting"));
            // appProperties is expected to equal example/app.properties exactly as
            // loadAllProperties reads it, merged from every classpath copy of that name.
            assertEquals(PropertiesLoaderUtils.loadAllProperties("example/app.properties"),
                    root.getBean("appProperties", Properties.class));
            // The child context is expected to resolve greeting to the same local value as the
            // root.
            assertEquals("hello from local", child.getBean("childSettings", Map.class).get("greeting"));
        }

        assertEquals("mq-event-local", com.galnovex.iuap.event.common.EventConfigUtil.eventUtil.getConfig().get("mq.host"));
        // The temp file is written and its path is put in event-mqConfig-filePath before the
        // rabbitmq class is first queried here, so its mq.host is expected to come from that file
        // and not from the classpath.
        Path file = Files.write(dir.resolve("mq.properties"), "mq.host=mq-from-file".getBytes(StandardCharsets.UTF_8));
        System.setProperty("event-mqConfig-filePath", file.toString());
        assertEquals("mq-from-file",
                com.galnovex.iuap.event.manager.rabbitmq.EventConfigUtil.eventUtil.getConfig().get("mq.host"));
        assertEquals(Collections.singletonMap("level", "audit-local"), ConfigerUtil.getConfiger("/logsecurity"));
        assertEquals("https://cas-local.example", CasPropertyUtil.getPropertyByKey("cas.server.url"));
        assertEquals("https://yht-web-local.example", PropertyUtil.getPropertyByKey("yht.url"));
        assertEquals("https://yht-sdk-local.example", YhtClientPropertyUtil.getPropertyByKey("yht.url"));
        // The stub's getPropertyByKey returns Properties.getProperty, which is null for a missing
        // key, but this test expects an empty string.
        assertEquals("", YhtClientPropertyUtil.getPropertyByKey("no.such.key"));
        // A repeated key is expected to give all its values, in order.
        assertArrayEquals(new String[]{"tracker-a-local:22122", "tracker-b-local:22122"},
                new IniFileReader("fdfs_client.conf").getValues("tracker_server"));
    }
}
