/*
 * Checks server mode for application tenant, which has no profile file on the server. The
 * placeholder context is expected to take greeting and owner from the tenant shared file while
 * region still resolves to cn-dev. Both the web and the SDK utilities are expected to return the
 * same tenant yht.url.
 */
package com.galnovex.construction.icop.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galnovex.yht.sdkutils.YhtClientPropertyUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import uap.web.utils.PropertyUtil;

/**
 * 服务器模式，应用 tenant：没有 tenant-dev.properties，只读 tenant-share；配置名不加 sdk 前缀
 */
class TenantServerModeTest {

    @BeforeAll
    static void serverMode() throws Exception {
        ConfigRepoServer.serverMode("tenant");
    }

    @Test
    void missingProfileFileIsSkippedAndKeysAreReadAsTheyAre() {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("placeholder-context.xml")) {
            assertEquals("{greeting=hello from tenant-share, owner=tenant-share, region=cn-dev}",
                    context.getBean("values").toString());
        }
        assertEquals("https://yht-tenant.example", PropertyUtil.getPropertyByKey("yht.url"));
        assertEquals("https://yht-tenant.example", YhtClientPropertyUtil.getPropertyByKey("yht.url"));
    }
}
