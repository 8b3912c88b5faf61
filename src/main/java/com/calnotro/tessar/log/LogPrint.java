/*
 * Gates every log call on the static DEBUG flag, and the one-argument forms log under the tag
 * Tessar. With DEBUG off, callers still build their message strings, but nothing is written.
 */
package com.calnotro.tessar.log;

import android.util.Log;

/**
 * SDK 日志输出，只有 DEBUG 打开时才写入 android.util.Log
 */
public class LogPrint {
    private static final String TAG = "Tessar";
    // 日志开关，Tessar.enableLog 设置
    public static boolean DEBUG = false;

    public static void Info_Print(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void Debug_Print(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void Debug_Print(String msg) {
        Debug_Print(TAG, msg);
    }

    public static void Error_Print(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void Error_Print(String msg) {
        Error_Print(TAG, msg);
    }
}
