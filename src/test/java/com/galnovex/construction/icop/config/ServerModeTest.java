/*
 * Checks server mode for application demo with profile dev, served by ConfigRepoServer. The first
 * server load runs once before the tests while standard error is captured, so that one test can
 * inspect its log. The other tests build contexts and query the library classes, expecting values
 * merged from the server's demo, shared and commons files and not from local ones.
 */
package com.galnovex.construction.icop.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnovex.construction.icop.config.utils.IcopConfigUtils;
import com.galnovex.uap.tenant.utils.CasPropertyUtil;
import com.galnovex.yht.sdkutils.YhtClientPropertyUtil;
import com.iuap.log.security.utils.ConfigerUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.csource.common.IniFileReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import uap.web.utils.PropertyUtil;

/**
 * 服务器模式：应用 demo，profile dev，配置来自 example/config-repo/
 */
class ServerModeTest {

    /** 首次从服务器加载配置时的日志 */
    private static String loadLog;

    @BeforeAll
    static void serverMode() throws Exception {
        // 第一次请求（demo-share）不回应：读取超时后重试
        ConfigRepoServer.serverMode("demo", 1);
        // Only one request stalls, and this first load uses it up, so later requests in this class
        // are answered at once. System.err is swapped for a buffer meanwhile and restored in
        // finally, even if the load fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            // The 30-second limit makes setup fail instead of hang if the stalled read is never
            // retried. The preemptive timeout runs the load on another thread, but System.err is
            // JVM-wide, so that thread's output is still captured.
            assertTimeoutPreemptively(Duration.ofSeconds(30), IcopConfigUtils::getFromServer);
        } finally {
            System.setErr(err);
        }
        loadLog = log.toString("UTF-8");
    }

    @Test
    void stalledReadIsRetriedAndValuesStayOutOfTheLog() {
        // The log must report a second attempt against the local server. It may name the key
        // app.password, but it must not contain the raw token value that
        // exampleContextMergesServerFiles expects settings to keep undecrypted.
        assertTrue(loadLog.contains("第2次从 http://127.0.0.1:"), loadLog);
        assertTrue(loadLog.contains("app.password"), loadLog);
        assertFalse(loadLog.contains("Fhl8XkDu7MTpEYEyvA68Ng=="), loadLog);
    }

    @Test
    void exampleContextMergesServerFiles() {
        try (ClassPathXmlApplicationContext root = new ClassPathXmlApplicationContext("example/root-context.xml")) {
            Map<?, ?> settings = root.getBean("settings", Map.class);
            // demo-dev 覆盖 demo-share，只在 demo-share 中的配置保留
            assertEquals("hello from demo-dev", settings.get("greeting"));
            assertEquals("demo-share", settings.get("owner"));
            // ${db.host} 由 commons-dev 替换，public.config 开头的配置加入
            assertEquals("jdbc:mysql://db-dev:3306/demo", settings.get("db.url"));
            assertEquals("cn-dev", settings.get("region"));
            assertEquals("server-secret", settings.get("password"));
            assertEquals("Fhl8XkDu7MTpEYEyvA68Ng==", settings.get("token"));

            Properties properties = root.getBean("appProperties", Properties.class);
            assertEquals("hello from demo-dev", properties.getProperty("app.greeting"));
            assertEquals("cn-dev", properties.getProperty("public.config.region"));
            // db.host is expected to fill the db.url placeholder without itself being added to the
            // properties bean.
            assertFalse(properties.containsKey("db.host"));
        }
    }

    @Test
    void hackedClassesReadServer() throws Exception {
        try (ClassPathXmlApplicationContext root = new ClassPathXmlApplicationContext("placeholder-context.xml");
             ClassPathXmlApplicationContext child = new ClassPathXmlApplicationContext(
                     new String[]{"example/child-context.xml"}, root)) {
            assertEquals("hello from demo-dev", root.getBean("values", Map.class).get("greeting"));
            // 子容器的 DESEncryptPropertyConfigurer 忽略本地 locations，读取服务器
            assertEquals("{greeting=hello from demo-dev, region=cn-dev}", child.getBean("childSettings").toString());
        }

        assertEquals(Collections.singletonMap("mq.host", "mq-event-dev"),
                com.galnovex.iuap.event.common.EventConfigUtil.eventUtil.getConfig());
        assertEquals(Collections.singletonMap("mq.host", "mq-center-dev"),
                com.galnovex.iuap.event.manager.rabbitmq.EventConfigUtil.eventUtil.getConfig());
        assertEquals(Collections.singletonMap("level", "audit-dev"), ConfigerUtil.getConfiger("/logsecurity"));
        assertEquals("https://cas-dev.example", CasPropertyUtil.getPropertyByKey("cas.server.url"));
        // The web and SDK utilities are both expected to return the same dev URL from the server.
        assertEquals("https://yht-sdk-dev.example", PropertyUtil.getPropertyByKey("yht.url"));
        assertEquals("https://yht-sdk-dev.example", YhtClientPropertyUtil.getPropertyByKey("yht.url"));
        IniFileReader fastdfs = new IniFileReader("fdfs_client.conf");
        assertEquals("tracker-dev:22122", fastdfs.getStrValue("tracker_server"));
        // connect_timeout is expected to parse as the integer 5; 0 is only the default argument.
        assertEquals(5, fastdfs.getIntValue("connect_timeout", 0));
    }
}
