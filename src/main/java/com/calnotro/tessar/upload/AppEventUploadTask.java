/*
 * Drives two AppEventUpload instances on one scheduled thread: the event database to EVENT_URL and
 * the crash database to CRASH_URL. init must run first. It builds the shared runnable, starts a
 * 60-second schedule only if a network connection exists, and registers the network receiver.
 * startTask recreates the schedule when none is live, stopTask shuts it down, and submitTask
 * queues one extra run on a live executor. startTask and stopTask do nothing before init.
 */
package com.calnotro.tessar.upload;

import com.calnotro.tessar.AppUtil;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.net.NetUrlConstants;
import com.calnotro.tessar.net.NetworkStateReceiver;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AppEventUploadTask {

    private static volatile AppEventUploadTask instance;
    private ScheduledExecutorService mScheduledExecutorService = null;
    /**
     * Built in init; submitTask and the schedule both run this same object.
     */
    private EventUploader mRecordUploader = null;
    /**
     * Set at the end of init; it gates startTask and stopTask.
     */
    private boolean mInit = false;

    //每个Task仅有一个线程执行，这样防止多线程操作数据库
    private AppEventUpload mAppEventUpload;
    /**
     * Same upload logic as mAppEventUpload but pointed at the crash database and crash URL.
     */
    private AppEventUpload mAppCrashUpload;



    /**
     * Runs the event upload and then the crash upload on one thread. Each has its own 10 s
     * throttle and catches its own exceptions, so a failed event upload does not stop the crash
     * upload.
     */
    class EventUploader implements Runnable {

        @Override
        public synchronized void run() {
            mAppEventUpload.run();
            mAppCrashUpload.run();
        }
    }

    private static final int EXECUTE_INTERVAL_SECONDS = 60;

    private AppEventUploadTask() {
        mAppEventUpload = new AppEventUpload(DbHelper.getInstance(), NetUrlConstants.EVENT_URL);
        mAppCrashUpload = new AppEventUpload(DbHelper.getCrashInstance(), NetUrlConstants.CRASH_URL);
    }

    public static AppEventUploadTask getInstance() {
        if (instance == null) {
            synchronized (AppEventUploadTask.class) {
                if (instance == null) {
                    instance = new AppEventUploadTask();
                }
            }
        }
        return instance;
    }

    public void init() {
        mRecordUploader = new EventUploader();
        if (NetworkStateReceiver.hasNetWorkConnection(AppUtil.getApplicationContext())) {
            // 若当前网络已链接,  启动定时器, 1次每分钟
            mScheduledExecutorService = Executors.newScheduledThreadPool(1);
            // The first run comes 1 s after init, then one every 60 s at a fixed rate. A device
            // offline at init gets no executor until startTask is called.
            mScheduledExecutorService.scheduleAtFixedRate(mRecordUploader, 1, EXECUTE_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
        // 注册网络状态监听
        NetworkStateReceiver.register(AppUtil.getApplicationContext());
        mInit = true;
    }

    // 执行一次上传任务
    public void submitTask() {
        // On a shut-down executor or none at all, the request is dropped rather than queued.
        if ((mScheduledExecutorService != null) && (!mScheduledExecutorService.isTerminated()) && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.submit(mRecordUploader);
        }
    }

    // 启动定时器
    public void startTask() {
        if (!mInit) {
            return;
        }

        // A new single-thread executor replaces one that was shut down, so calling startTask
        // repeatedly on a live schedule does not add a second timer.
        if (mScheduledExecutorService == null || mScheduledExecutorService.isTerminated() || mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService = Executors.newScheduledThreadPool(1);
            mScheduledExecutorService.scheduleAtFixedRate(mRecordUploader, 1, EXECUTE_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
    }

    // 终止定时器
    public void stopTask() {
        if (!mInit) {
            return;
        }

        if (mScheduledExecutorService == null) {
            return;
        }
        // shutdown lets an upload already running finish, but a ScheduledThreadPoolExecutor by
        // default cancels the periodic runs still to come.
        if ((!mScheduledExecutorService.isTerminated()) && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdown();
        }
    }
}
