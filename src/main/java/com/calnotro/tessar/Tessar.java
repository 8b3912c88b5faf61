/*
 * Public entry point. init sets up AppUtil, lifecycle tracking and the Instrumentation hook on the
 * calling thread, then does the rest on a new background thread. On that thread, only the main
 * process registers receivers, records the init event and starts upload, event moving, crash
 * capture and sensor listening. Every process hooks ActivityThread and then ActivityManagerNative.
 * The other static methods pass settings straight to the EventRecordAPI, RoutingEventAPI and
 * ExceptionAPI singletons, or to LogPrint.DEBUG.
 */
package com.calnotro.tessar;

import android.app.Application;

import com.calnotro.tessar.crash.CrashHandler;
import com.calnotro.tessar.event.EventRecordAPI;
import com.calnotro.tessar.event.MoveEventTask;
import com.calnotro.tessar.exception.ExceptionAPI;
import com.calnotro.tessar.hook.ActivityHookUtil;
import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.route.RoutingEventAPI;
import com.calnotro.tessar.sensor.SensorDataEvent;
import com.calnotro.tessar.upload.AppEventUploadTask;
import com.calnotro.tessar.utils.LocationUtil;

public final class Tessar {
    public static void init(final Application application, final String channel, final String deviceID, final String appName) {
        // 初始化 AppUtil
        AppUtil.init(application);
        // 注册 Activity 生命周期监控: 会话、页面和路由
        application.registerActivityLifecycleCallbacks(new ActivityLifeCycle());
        // 替换 Instrumentation
        ActivityHookUtil.replaceActivityThreadInstrumentation(application);
        // Everything from here on runs asynchronously and may still be running when init returns.
        // The lifecycle callbacks and Instrumentation replacement above are already in place by
        // then. AppUtil.init runs first because the other classes read the context through
        // AppUtil.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 如果是主进程，执行初始化
                if (AppUtil.isMainProcess(application)) {
                    // 注册广播接收者
                    AppUtil.registerReceiver();
                    // Hook ActivityThread
                    ActivityHookUtil.hookActivityThread();
                    // 记录初始化事件
                    EventRecordAPI.getInstance().recordInitEvent(channel, deviceID, appName);
                    // 初始化数据上传
                    AppEventUploadTask.getInstance().init();
                    // 初始化事件移动
                    MoveEventTask.getInstance().init();
                    // 初始化异常捕获
                    CrashHandler.getInstance().installCrashHandler();
                    // 注册传感器监听
                    SensorDataEvent.getInstance().registerListener(application);
                } else {
                    // Hook ActivityThread
                    ActivityHookUtil.hookActivityThread();
                }

                // Hook ActivityManagerNative
                ActivityHookUtil.hookActivityManagerNative();
            }
        }).start();
    }

    /**
     * 设置HTTP包超时时长
     * @param time 时长
     */
    public static void setHttpTimeLimit(long time) {
        // The value is only passed on; its unit and range are decided by EventRecordAPI.
        EventRecordAPI.getInstance().setHttpTimeLimit(time);
    }

    // App页面浏览数据采集开关
    // @param enable true 开启页面浏览数据采集，false 关闭页面浏览数据采集
    public static void enableRecordPage(boolean enable) {
        EventRecordAPI.getInstance().setEnableRecordPage(enable);
    }

    // HTTP采集开关
    public static void enableRecordHttp(boolean enable) {
        EventRecordAPI.getInstance().setEnableRecordHttp(enable);
    }

    // 日志开关
    public static void enableLog(boolean enable) {
        // This sets the static LogPrint flag directly instead of going through EventRecordAPI.
        LogPrint.DEBUG = enable;
    }

    // Crash采集开关
    public static void enableRecordCrash(boolean enable) {
        EventRecordAPI.getInstance().setEnableRecordCrash(enable);
    }

    // 是否之前是否有登录过
    public static void setUidLogin(boolean uidLogin) {
        EventRecordAPI.getInstance().setUidLogin(uidLogin);
    }

    public static void set_uid_uid(String uidinfo){
        EventRecordAPI.getInstance().setUid_Uid(uidinfo);
    }

    public static void setLocationInfo(double longitude, double latitude, String city, String country){
        // A new LocationInfo is built on each call, so longitude, latitude, city and country are
        // always replaced together.
        LocationUtil.LocationInfo locationInfo = new LocationUtil.LocationInfo();
        locationInfo.setCity(city);
        locationInfo.setCountry(country);
        locationInfo.setLongitude(longitude);
        locationInfo.setLatitude(latitude);
        EventRecordAPI.getInstance().setLocationInfo(locationInfo);
    }

    public static void setUidPhoneNumber(String uidPhoneNumber){
        EventRecordAPI.getInstance().setUidPhoneNumber(uidPhoneNumber);
    }

    // 压入侦听层级
    public static void putRoutingEvent(String filter, String group, String routing, String eventFilter) {
        // This forwards the four-argument form. ActivityLifeCycle uses a three-argument form for
        // its own foreground and background entries.
        RoutingEventAPI.getInstance().pushRoutingEvent(filter, group, routing, eventFilter);
    }
    public static void SendException(String errormessage, Boolean dev) {
        ExceptionAPI.getInstance().SendException(errormessage, dev);
    }
}
