/*
 * Three constants, one per session kind, with no fields or behaviour.
 */
package com.calnotro.tessar.model;

/**
 * ff: 冷启动, ef: 从后台返回, bg: 进入后台
 */
public enum SessionTypeEnum {
    ff,
    ef,
    bg
}
