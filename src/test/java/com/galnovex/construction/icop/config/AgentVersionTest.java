/*
 * Checks that with config version 1.0, in server mode for application demo, placeholders resolve
 * only from the demo profile file. A key that exists only in the shared file is expected to stay
 * in the output as its literal placeholder, and the context is expected to start anyway.
 */
package com.galnovex.construction.icop.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galnovex.construction.icop.config.utils.Contants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * config agent 1.0 版本：只读取 {name}-{profile}.properties
 */
class AgentVersionTest {

    @BeforeAll
    static void version10() throws Exception {
        ConfigRepoServer.serverMode("demo");
        System.setProperty(Contants.CONFIG_VERSION, "1.0");
    }

    @Test
    void readsOnlyTheProfileFile() {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("placeholder-context.xml")) {
            // app.owner 只在 demo-share 中，1.0 版本不读取
            assertEquals("{greeting=hello from demo-dev, owner=${app.owner}, region=cn-dev}",
                    context.getBean("values").toString());
        }
    }
}
