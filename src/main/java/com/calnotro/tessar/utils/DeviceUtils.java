/*
 * Static helpers that read device and connection facts and return each one as text. All of them
 * except getSerialNum use AppUtil's application context; getSerialNum uses the context it is
 * given.
 */
package com.calnotro.tessar.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.calnotro.tessar.AppUtil;

/**
 * 设备信息
 */
public class DeviceUtils {

    // 本次安装的 Android ID
    public static String getDeviceId() {
        return Settings.Secure.getString(AppUtil.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // SIM 卡序列号，没有权限或取不到时返回 ""
    public static String getSerialNum(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission this throws. The catch turns that, and a missing
            // telephony service, into "".
            String serial = tm.getSimSerialNumber();
            return serial == null ? "" : serial;
        } catch (Exception e) {
            return "";
        }
    }

    // wifi / mobile / none
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AppUtil.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network that is not connected is reported as "none", the same as having no
        // network at all.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        // Any other type, such as ethernet, falls back to its lowercased type name.
        return info.getTypeName().toLowerCase();
    }

    // 屏幕分辨率，如 1080*1920
    public static String getScreenResolution() {
        DisplayMetrics dm = AppUtil.getApplicationContext().getResources().getDisplayMetrics();
        // Width comes first in the current orientation, so a rotated 1080 by 1920 screen gives
        // "1920*1080".
        return dm.widthPixels + "*" + dm.heightPixels;
    }
}
