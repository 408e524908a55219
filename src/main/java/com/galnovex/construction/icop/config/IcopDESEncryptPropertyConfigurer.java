/*
 * Wraps the parent configurer's property loading and decrypts selected values before Spring
 * resolves placeholders. mergeProperties first takes whatever the parent returns, which is local
 * files or the configuration server. It then calls HackUtils.executeHack and copies every property
 * into a new Properties. Values whose key is in encryptKeySet pass through DESUtils.decrypt on the
 * way.
 */
package com.galnovex.construction.icop.config;

import com.galnovex.construction.icop.config.utils.DESUtils;
import com.galnovex.construction.icop.config.utils.HackUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class IcopDESEncryptPropertyConfigurer extends IcopPropertyPlaceholderConfigurer{

    // 值已加密、需要解密的key集合
    private Set<String> encryptKeySet = new HashSet<String>();

    public Set<String> getEncryptKeySet() {
        return encryptKeySet;
    }

    public void setEncryptKeySet(Set<String> encryptKeySet) {
        this.encryptKeySet = encryptKeySet;
    }

    @Override
    protected Properties mergeProperties() throws IOException {

        Properties pro = super.mergeProperties();
        HackUtils.executeHack();
        Properties result = new Properties();
        Enumeration<?> propertyNames = pro.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            String value = pro.getProperty(key);
            if (isEncryptPropertyVal(key)) {
                // Example: with encryptKeySet holding db.password, that key receives the decrypted
                // text and db.url is copied unchanged.
                value = DESUtils.decrypt(value);
                result.put(key, value);
            } else {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * 属性值是否加密
     */
    private boolean isEncryptPropertyVal(String propertyName) {

        if (encryptKeySet.contains(propertyName)) {
            return true;
        }
        return false;
    }
}
