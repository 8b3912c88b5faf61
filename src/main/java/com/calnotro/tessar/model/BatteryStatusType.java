/*
 * Records store these constants by name() and read them back with valueOf, so renaming a constant
 * breaks rows that are already stored.
 */
package com.calnotro.tessar.model;

/**
 * 电池状态
 */
public enum BatteryStatusType {
    UndefinedBatteryStatusType,
    BatteryStatusCharging,
    BatteryStatusDisCharging,
    BatteryStatusNotCharging,
    BatteryStatusFull
}
