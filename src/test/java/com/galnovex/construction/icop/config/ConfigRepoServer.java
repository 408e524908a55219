package com.galnovex.construction.icop.config;

import com.galnovex.construction.icop.config.utils.Contants;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 测试用的小型配置服务器：在 127.0.0.1 的空闲端口上，像配置服务器一样按文件名
 * 提供 example/config-repo/ 中的配置文件，没有的文件返回 404
 */
final class ConfigRepoServer {

    private ConfigRepoServer() {
    }

    /**
     * 启动服务器，并设置服务器模式的参数：profile 为 dev，uri 指向本服务器
     * @param application 应用名称
     */
    static void serverMode(String application) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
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
