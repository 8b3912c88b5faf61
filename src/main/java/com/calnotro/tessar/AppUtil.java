/*
 * Keeps one process-wide Context, set by init, that the other static helpers read for the package
 * name, the version name and battery registration, so those helpers expect init to have run first.
 * isMainProcess takes its own Context instead and matches this process's pid against the
 * running-process list. getLocalIpAddress needs no Context at all and walks the network
 * interfaces.
 */
package com.calnotro.tessar;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.calnotro.tessar.battery.BatteryReceiver;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Holds the application context and answers questions about the app and its process.
 */
public class AppUtil {
    /**
     * Static, so it lives as long as the process; storing the application context rather than the
     * caller's context keeps no Activity reachable from here.
     */
    private static Context mContext;

    public static void init(Context context) {
        // Falls back to the given context when getApplicationContext returns null, so after init
        // with a non-null argument mContext is never null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return mContext;
    }

    // 当前进程名与包名相同即为主进程
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service or process list counts as not main, as does a pid with no matching
        // entry below.
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }

    // 注册电量广播
    public static void registerReceiver() {
        // Passes the stored context, so calling this before init hands BatteryReceiver a null
        // context.
        BatteryReceiver.register(mContext);
    }

    public static String getVersionName() {
        try {
            // Any exception is caught, including a package that cannot be found or a null mContext
            // before init, and yields an empty string.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppID() {
        return mContext.getPackageName();
    }

    // 第一个非回环的 IPv4 地址，没有时返回 ""
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are visited in enumeration order and IPv6 addresses are
            // skipped; a SocketException, or a null enumeration that makes Collections.list throw,
            // falls through to the empty string.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }
}
