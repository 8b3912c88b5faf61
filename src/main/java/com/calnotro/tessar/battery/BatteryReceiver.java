/*
 * Keeps the latest battery charge percentage and charging state in static fields, fed by system
 * battery-change broadcasts. register subscribes a new receiver instance; each onReceive
 * overwrites both fields, and the static getters return the last values to any thread. Until the
 * first broadcast arrives, the getters return 0 and the undefined status.
 */
package com.calnotro.tessar.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.calnotro.tessar.model.BatteryStatusType;

public class BatteryReceiver extends BroadcastReceiver {
    /**
     * Volatile so that other threads reading through the getters see the latest value written on
     * the broadcast thread.
     */
    private volatile static BatteryStatusType batteryStatus = BatteryStatusType.UndefinedBatteryStatusType;
    private volatile static int percent = 0;

    public static void register(Context context) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers the
        // current state at once. Each call registers one more receiver, and every receiver writes
        // the same static fields.
        context.registerReceiver(new BatteryReceiver(), filter);
    }

    public static BatteryStatusType getBatteryStatus() {
        return batteryStatus;
    }

    public static int getPercent() {
        return percent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every field below is read whatever the action is. percent uses integer division, e.g.
        // level 57 and scale 100 give 57.
        // 电量
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // 总电量
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // percent
        percent = level * 100 / scale;
        // 状态
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);

        // Any other status code, such as unknown, leaves batteryStatus at its previous value
        // instead of resetting it.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                batteryStatus = BatteryStatusType.BatteryStatusCharging;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                batteryStatus = BatteryStatusType.BatteryStatusDisCharging;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                batteryStatus = BatteryStatusType.BatteryStatusNotCharging;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                batteryStatus = BatteryStatusType.BatteryStatusFull;
                break;
        }
    }
}
