package com.galnovex.iuap.event.common;

/**
 * 替身（stub）：代替事件中心（iuap event）的 BusinessException，仅供测试和示例使用。
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BusinessException(String message) {
        super(message);
    }
}
