/*
 * Turns a Base64 DES ciphertext taken from a configuration value back into UTF-8 text, reporting
 * any failure as a ConfigException.
 */
package com.galnovex.construction.icop.config.utils;

import com.galnovex.construction.icop.config.exception.ConfigException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 解密工具类，用于解密配置文件中加密的属性值
 * <p>
 * 算法：DES/ECB/PKCS5Padding，密文为 Base64 编码
 */
public class DESUtils {

    /**
     * 固定的 8 字节密钥
     */
    private static final byte[] KEY = "IcopConf".getBytes(StandardCharsets.UTF_8);

    /**
     * 屏蔽构造函数
     */
    private DESUtils() {
    }

    /**
     * 解密
     * @param encrypted Base64 编码的密文
     * @return UTF-8 明文
     */
    public static String decrypt(String encrypted) {
        // Every exception, including one from null or malformed input, is caught below, so callers
        // only ever see ConfigException with the original error as its cause.
        try {
            // A new Cipher is made on each call, so concurrent callers never share cipher state.
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
            // The basic Base64 decoder rejects URL-safe characters and line breaks; a ciphertext
            // whose length is not a multiple of eight bytes, or that has wrong padding, fails in
            // doFinal.
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ConfigException("解密配置项异常", e);
        }
    }
}
