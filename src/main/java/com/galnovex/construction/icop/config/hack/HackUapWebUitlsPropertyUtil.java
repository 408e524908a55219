/*
 * Registered as a Spring component so that, during context startup, it runs the shared
 * HackUapWebUtilsPropertyUtil.execute() step; the bean factory argument itself is unused.
 */
package com.galnovex.construction.icop.config.hack;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * @see uap.web.utils.PropertyUtil hack
 */
@Component
public class HackUapWebUitlsPropertyUtil implements BeanFactoryPostProcessor {
    /**
     * Spring invokes this after bean definitions load but before ordinary singletons are created,
     * so execute() runs first.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        // 与 HackUapWebUtilsPropertyUtil 共用同一次 hack，避免重复修改已冻结的类
        HackUapWebUtilsPropertyUtil.execute();
    }
}
