/*
 * Unchecked exception for configuration failures, such as an undecryptable value or a missing
 * server uri or application name, optionally wrapping the cause.
 */
package com.galnovex.construction.icop.config.exception;

/**
 * 配置加载异常（非受检异常）
 */
public class ConfigException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
