package com.galnovex.uap.tenant.utils.des;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * 替身（stub）：代替租户工具包（uap tenant utils）的 DESEncryptPropertyConfigurer，仅供测试和示例使用。
 * <p>
 * 未被 hack 时是普通的 PropertyPlaceholderConfigurer，读取它的 locations；
 * HackDESEncryptPropertyConfigurer 把它的父类改为 IcopPropertyPlaceholderConfigurer。
 */
public class DESEncryptPropertyConfigurer extends PropertyPlaceholderConfigurer {
}
