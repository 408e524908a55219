/*
 * Runs every component's bytecode patch in a fixed order and logs the start and the end. Each call
 * goes through that component's own execute. HackYhtClientPropertyUtil.execute guards itself with
 * a once-only flag, so calling it here and also from its Spring post-processor still patches that
 * class only once.
 */
package com.galnovex.construction.icop.config.utils;

import com.galnovex.construction.icop.config.hack.HackDESEncryptPropertyConfigurer;
import com.galnovex.construction.icop.config.hack.HackEventManagerRabbitmqEventConfigUtil;
import com.galnovex.construction.icop.config.hack.HackFastdfsIniFileReader;
import com.galnovex.construction.icop.config.hack.HackIuapEventCommonEventConfigUtil;
import com.galnovex.construction.icop.config.hack.HackLogSecurityConfigUtil;
import com.galnovex.construction.icop.config.hack.HackUapTenantUtilsCasPropertyUtil;
import com.galnovex.construction.icop.config.hack.HackUapWebUtilsPropertyUtil;
import com.galnovex.construction.icop.config.hack.HackYhtClientPropertyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hack 工具类，统一执行各个组件的hack方法
 */
public class HackUtils {

    private static final Logger log = LoggerFactory.getLogger(HackUtils.class);

    /**
     * Needs to run before the patched SDK classes are first loaded, at least for
     * YhtClientPropertyUtil, whose toClass can only define a class the JVM has not loaded yet.
     */
    public static void executeHack(){

        log.info("execute-HackUtils-start");

        HackDESEncryptPropertyConfigurer.execute();
        HackEventManagerRabbitmqEventConfigUtil.execute();
        HackFastdfsIniFileReader.execute();
        HackIuapEventCommonEventConfigUtil.execute();
        HackLogSecurityConfigUtil.execute();
        HackUapTenantUtilsCasPropertyUtil.execute();
        HackUapWebUtilsPropertyUtil.execute();
        HackYhtClientPropertyUtil.execute();

        log.info("execute-HackUtils-end");
    }


}
