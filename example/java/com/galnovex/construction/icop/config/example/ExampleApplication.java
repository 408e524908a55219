/*
 * Starts a root Spring context and a child context whose parent is the root, prints the resolved
 * settings beans, then prints the values returned by the event, log security, CAS, web, yht SDK
 * and FastDFS client classes through their own calls. Every lookup runs while both contexts are
 * still open. The output goes to standard out in a fixed order, so two runs can be compared line
 * by line.
 */
package com.galnovex.construction.icop.config.example;

import com.galnovex.uap.tenant.utils.CasPropertyUtil;
import com.galnovex.yht.sdkutils.YhtClientPropertyUtil;
import com.iuap.log.security.utils.ConfigerUtil;

import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

import org.csource.common.IniFileReader;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import uap.web.utils.PropertyUtil;

/**
 * 示例应用：像宿主应用一样启动根容器和子容器，打印解析后的配置，
 * 再打印 stubs/ 中各个被 hack 的类通过自身调用返回的值。
 * <p>
 * 不设置 spring.cloud.config.profile 时读取本地文件，设置后读取配置服务器。
 */
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        // Resources in a try-with-resources close in reverse order, so the child is closed before
        // the root it was built on; passing root as parent lets the child's beans see root's
        // beans.
        try (ClassPathXmlApplicationContext root = new ClassPathXmlApplicationContext("example/root-context.xml");
             ClassPathXmlApplicationContext child = new ClassPathXmlApplicationContext(
                     new String[]{"example/child-context.xml"}, root)) {

            System.out.println("settings      = " + root.getBean("settings"));
            // Copying into a TreeMap sorts the keys, so the printed properties come out in a
            // stable order instead of the hash order of Properties.
            System.out.println("appProperties = " + new TreeMap<>(root.getBean("appProperties", Properties.class)));
            System.out.println("childSettings = " + child.getBean("childSettings"));

            System.out.println("common EventConfigUtil.getConfig()   = "
                    + com.galnovex.iuap.event.common.EventConfigUtil.eventUtil.getConfig());
            System.out.println("rabbitmq EventConfigUtil.getConfig() = "
                    + com.galnovex.iuap.event.manager.rabbitmq.EventConfigUtil.eventUtil.getConfig());
            System.out.println("ConfigerUtil.getConfiger(/logsecurity)           = " + ConfigerUtil.getConfiger("/logsecurity"));
            System.out.println("CasPropertyUtil.getPropertyByKey(cas.server.url) = "
                    + CasPropertyUtil.getPropertyByKey("cas.server.url"));
            System.out.println("PropertyUtil.getPropertyByKey(yht.url)           = "
                    + PropertyUtil.getPropertyByKey("yht.url"));
            System.out.println("YhtClientPropertyUtil.getPropertyByKey(yht.url)  = "
                    + YhtClientPropertyUtil.getPropertyByKey("yht.url"));
            // getValues returns an array because a key such as tracker_server can carry several
            // values, and Arrays.toString prints each element.
            IniFileReader fastdfs = new IniFileReader("fdfs_client.conf");
            System.out.println("IniFileReader.getValues(tracker_server)          = "
                    + Arrays.toString(fastdfs.getValues("tracker_server")));
            System.out.println("IniFileReader.getStrValue(connect_timeout)       = "
                    + fastdfs.getStrValue("connect_timeout"));
        }
    }
}
