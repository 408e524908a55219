/*
 * Test HTTP server that answers each request with the file at the same path under
 * example/config-repo, or with 404 when there is none. serverMode starts it on a free loopback
 * port and then sets the system properties for server uri, profile dev and application name, so
 * code started later in the JVM is pointed at it. The stall count makes the first requests hang,
 * to exercise a client's read timeout and retry.
 */
package com.galnovex.construction.icop.config;

import com.galnovex.construction.icop.config.utils.Contants;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 测试用的小型配置服务器：在 127.0.0.1 的空闲端口上，像配置服务器一样按文件名
 * 提供 example/config-repo/ 中的配置文件，没有的文件返回 404；可让最先的几次请求不回应
 */
final class ConfigRepoServer {

    private ConfigRepoServer() {
    }

    /**
     * 启动服务器，并设置服务器模式的参数：profile 为 dev，uri 指向本服务器
     * @param application 应用名称
     */
    static void serverMode(String application) throws IOException {
        serverMode(application, 0);
    }

    /**
     * 同上，但最先的 stalledRequests 次请求接受连接后不回应
     * @param application 应用名称
     * @param stalledRequests 不回应的请求数
     */
    static void serverMode(String application, int stalledRequests) throws IOException {
        // getAndDecrement lets only the first stalledRequests calls see a positive count; with 1,
        // the first request hangs and the second is served.
        AtomicInteger stalls = new AtomicInteger(stalledRequests);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (stalls.getAndDecrement() > 0) {
                return;
            }
            Path file = Paths.get("example/config-repo", exchange.getRequestURI().getPath());
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.setProperty(Contants.CONFIG_SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty(Contants.APPLICATION_PROFILE, "dev");
        System.setProperty(Contants.APPLICATION_NAME, application);
    }
}
