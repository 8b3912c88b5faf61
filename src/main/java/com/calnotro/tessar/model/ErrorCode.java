/*
 * Numeric codes of server replies; OK's 0 is the value a successful CommonResp carries.
 */
package com.calnotro.tessar.model;

/**
 * 服务器返回码
 */
public enum ErrorCode {
    OK(0);

    private final int number;

    ErrorCode(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
