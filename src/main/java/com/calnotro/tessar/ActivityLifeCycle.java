/*
 * Tracks app foreground and background sessions and page views from activity lifecycle callbacks.
 * Start and stop keep a list of visible activities. The first start after the list empties marks a
 * foreground entry: it stamps the time and works out the background gap from a stop time kept in
 * preferences. The last stop marks a background entry: it saves that time and records a stop
 * event. The start event itself waits until the next resume or stop, and mStopDuration returns to
 * -1 once it is sent. Page records share one RecordItemElem, which resume, pause and stop update
 * in turn.
 */
package com.calnotro.tessar;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.calnotro.tessar.event.EventRecordAPI;
import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.model.RecordItemElem;
import com.calnotro.tessar.route.RoutingEventAPI;
import com.calnotro.tessar.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 生命周期监控
 */
public class ActivityLifeCycle implements Application.ActivityLifecycleCallbacks {
    private final static String TAG = "ActivityLifeCycle";

    // app退出时间
    private static final String APP_STOP_TIME = "app_stop_time";
    // 临时保持页面跳转信息
    private RecordItemElem mResumedAppPageInfo = null;
    // 当前前台可见的 Activity列表
    private List<Activity> mVisibleActivityList = new ArrayList<>();
    // APP 当前进入前台时间戳
    private long mStartTime = 0;
    // 处于后台时长，-1:还没有进入后台
    private long mStopDuration = -1;
    // 标记是否 Process Start
    private boolean mIsProcessStart = true;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        LogPrint.Info_Print(TAG, activity.getClass().getSimpleName() + ": onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        checkAppStart(activity);
        LogPrint.Info_Print(TAG, activity.getClass().getSimpleName() + ": onActivityStarted");
    }

    // 计算App启动
    private void checkAppStart(Activity activity) {
        // 获取上次应用退出前的记录时间戳
        long lastStopTime = PreferenceUtil.getFromDefault(AppUtil.getApplicationContext(), APP_STOP_TIME, 0L);
        // 如果可见的 Activity 数量为0，则是第一个 Activity
        if (mVisibleActivityList.size() == 0) {
            // 记录前台路由
            if (mIsProcessStart) {
                // Only the first foreground entry in this process pushes "ff". Every later entry
                // after the list has emptied pushes "ef", because the flag is cleared here and
                // never set back.
                RoutingEventAPI.getInstance().pushRoutingEvent("", "", "ff");
                mIsProcessStart = false;
            } else {
                RoutingEventAPI.getInstance().pushRoutingEvent("", "", "ef");
            }

            // 记录启动时间
            mStartTime = System.currentTimeMillis();
            // 重置应用后台时长
            mStopDuration = 0;
            // 计算应用后台时长
            if (lastStopTime > 0) {
                // Example: a stored stop at 10,000 ms and a start at 25,000 ms give mStopDuration
                // 15,000. With no stored time (0) it stays 0, which still counts as pending
                // because uploadStartEvent tests for >= 0.
                mStopDuration = mStartTime - lastStopTime;
            }
        }

        // Every start adds an entry and checkAppStop removes it, so the count reaches zero again
        // only when all started activities have stopped.
        mVisibleActivityList.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // 记录 Start
        uploadStartEvent();

        // With no pending record, as at launch or after the current page stopped, there is no
        // previous page to close, so a new record starts with an empty parent page.
        if (mResumedAppPageInfo == null) {
            mResumedAppPageInfo = new RecordItemElem();
            mResumedAppPageInfo.setPageinfo_parentpage("");
        } else {
            // Otherwise the pending record describes the page being left. Its to-page becomes the
            // new activity and it is recorded, then the same object is reused with the old current
            // page as the new parent.
            mResumedAppPageInfo.setPageinfo_topage(activity.getClass().getSimpleName());
            EventRecordAPI.getInstance().recordAppPage(mResumedAppPageInfo);
            mResumedAppPageInfo.setPageinfo_parentpage(mResumedAppPageInfo.getPageinfo_currentpage());
        }
        mResumedAppPageInfo.setPageinfo_currentpage(activity.getClass().getSimpleName());
        mResumedAppPageInfo.setPageinfo_starttime(System.currentTimeMillis());
        LogPrint.Info_Print(TAG, activity.getClass().getSimpleName() + ": onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause only stamps the end time and duration; the record is sent later, by the next
        // resume or by the stop of this page. Example: a start at 1,000 ms and a pause at 4,500 ms
        // give a duration of 3,500.
        if (mResumedAppPageInfo != null) {
            long time = System.currentTimeMillis();
            mResumedAppPageInfo.setPageinfo_endtime(time);
            mResumedAppPageInfo.setPageinfo_duration(time - mResumedAppPageInfo.getPageinfo_starttime());
        }
        LogPrint.Info_Print(TAG, activity.getClass().getSimpleName() + ": onActivityPaused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // 记录 Start
        uploadStartEvent();
        // 当前页面停止时记录页面信息
        if (mResumedAppPageInfo != null && mResumedAppPageInfo.getPageinfo_currentpage().equals(activity.getClass().getSimpleName())) {
            // The page is flushed with an empty to-page only when the stopped activity is the one
            // last resumed. The record is then cleared so the next resume starts fresh. A stop of
            // any other activity leaves the pending record alone.
            mResumedAppPageInfo.setPageinfo_topage("");
            EventRecordAPI.getInstance().recordAppPage(mResumedAppPageInfo);
            mResumedAppPageInfo = null;
        }
        // This runs after the page flush, so the last page's record is sent before the background
        // event.
        checkAppStop(activity);
        LogPrint.Info_Print(TAG, activity.getClass().getSimpleName() + ": onActivityStopped");
    }

    // 计算App进入后台
    private void checkAppStop(Activity activity) {
        // Removing before the size check means the stop of the last visible activity is what
        // triggers the background branch.
        mVisibleActivityList.remove(activity);
        // 如果可见的 Activity 数量为0，则应用已退出到后台
        if (mVisibleActivityList.size() == 0) {

            long stopTime = System.currentTimeMillis();
            // The foreground time of this visit, measured from the stamp set when the list last
            // went from empty to non-empty.
            long duration = stopTime - mStartTime;
            // 记录应用进到后台的时间
            PreferenceUtil.setToDefault(AppUtil.getApplicationContext(), APP_STOP_TIME, stopTime);
            // 记录应用后台事件
            EventRecordAPI.getInstance().recordAppStop(duration, stopTime);
            RoutingEventAPI.getInstance().pushRoutingEvent("", "", "bg");
            RoutingEventAPI.getInstance().popRoutingAllEvent();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        LogPrint.Info_Print(TAG, activity.getClass().getSimpleName() + ": onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogPrint.Info_Print(TAG, activity.getClass().getSimpleName() + ": onActivityDestroyed");
    }

    // 记录应用启动事件
    private void uploadStartEvent() {
        // 进入前台后还没有记录 Start
        if (mStopDuration >= 0) {
            // mStartTime and mStopDuration were set together in checkAppStart, so the event
            // carries the timestamp and background gap of the same foreground entry. Setting -1
            // makes later resumes and stops skip this until the next entry. Calling it from stop
            // as well as resume means it is still sent when no resume came first.
            EventRecordAPI.getInstance().recordAppStart(mStartTime, mStopDuration);
            // 记录完成，重置 mStopDuration
            mStopDuration = -1;
        }
    }
}
