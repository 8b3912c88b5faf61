/*
 * Maps each open source to a fixed int and back. forNumber scans values() and falls back to
 * AppStartType, so forNumber(2) gives ThirdPartyAppStartType and forNumber(7) gives AppStartType.
 */
package com.calnotro.tessar.model;

/**
 * App 打开来源
 */
public enum AppOpenType {
    AppStartType(0),
    PushStartType(1),
    ThirdPartyAppStartType(2);

    private final int number;

    AppOpenType(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    // 未知的值按普通启动处理
    public static AppOpenType forNumber(int number) {
        for (AppOpenType type : values()) {
            if (type.number == number) {
                return type;
            }
        }
        return AppStartType;
    }
}
