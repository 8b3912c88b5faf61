/*
 * Classifies how the app was opened (a normal start, a push, or another app) from intents that
 * reach activities, receivers and services. The result is held in the static appStartFromType
 * until reset. After the type leaves AppStartType, both check methods return early, so the first
 * classification sticks. Outside the main process the result is broadcast, and the main-process
 * receiver set up in the static block stores it and arms the amend timer. A push found from a
 * receiver or service is provisional: isNeedAmend is set, and unless an activity intent confirms
 * it within INTERVAL ms, the type reverts to AppStartType.
 */
package com.calnotro.tessar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.model.AppOpenType;

import java.lang.reflect.Field;

public class AppStartType {

    private static final String APP_START_TYPE_ACTION = "com.calnotro.tessar.appStartType";
    private static final int RECEIVER = 113;
    private static final int SERVICE_ARGS = 115;
    public static final String PENDING_OPEN = "pendingIntent_open";
    public static final String PENDING_CLOSE = "pendingIntent_close";
    public static final String APP_INSIDE = "app_inside";
    public static final String TAG = "AppOpenType";
    private static final String APP_START_TYPE = "appStartType";
    // app打开来源方式
    private static AppOpenType appStartFromType = AppOpenType.AppStartType;
    /**
     * new Handler() binds to the looper of the thread that first initializes this class, so the
     * delayed revert runs on that thread.
     */
    private static Handler amendHandler = new Handler();
    private static boolean isNeedAmend = false;
    private static final int INTERVAL = 1000;

    static {
        if (AppUtil.isMainProcess(AppUtil.getApplicationContext())) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(APP_START_TYPE_ACTION);
            AppUtil.getApplicationContext().registerReceiver(new AppStartFromTypeReceiver(), intentFilter);

        }
    }

    // 检查是否由推送打开
    public static void checkPushType(Intent intent, boolean isActivity){
        // An activity-level check clears any pending amend first, so a push found earlier from a
        // receiver or service is kept.
        if(isActivity){
            isNeedAmend = false;
        }
        if(!appStartFromType.equals(AppOpenType.AppStartType)){
            return;
        }
        if(intent == null){
            LogPrint.Debug_Print(TAG,"checkPushType: intent " + intent);
            return;
        }
        // An intent counts as a push only when PENDING_OPEN is true and PENDING_CLOSE is not. Both
        // extras are removed so the same intent is not classified twice.
        if(intent.getBooleanExtra(PENDING_OPEN, false) && !intent.getBooleanExtra(PENDING_CLOSE,false) ){
            intent.removeExtra(PENDING_OPEN);
            intent.removeExtra(PENDING_CLOSE);
            if(intent.getComponent() != null){
                LogPrint.Debug_Print(TAG,"checkPushType: " + intent.getComponent().getClassName() + " isActivity " + isActivity);
            }else{
                LogPrint.Debug_Print(TAG,"checkPushType: " + intent.getAction() + " isActivity " + isActivity);
            }
            if(AppUtil.isMainProcess(AppUtil.getApplicationContext())){
                // From a receiver or service the push is only provisional, so the amend timer is
                // armed before the type is set.
                if(!isActivity){
                    timerAmendPushType();
                }
                appStartFromType = AppOpenType.PushStartType;
            }else{
                sendAppStartType(AppOpenType.PushStartType);
            }
        }
    }

    // 检查是否由第三方应用打开
    public static void checkThirdAppType(Intent intent){
        // Every activity intent checked here cancels a pending push amend, whatever the result.
        isNeedAmend = false;
        if(!appStartFromType.equals(AppOpenType.AppStartType)){
            return;
        }
        if(intent == null){
            return;
        }
        // Any intent without the APP_INSIDE marker that is not a plain launcher intent counts as
        // opened by another app. An intent carrying the marker only has it stripped.
        if(!intent.getBooleanExtra(APP_INSIDE, false) && !isMainIntent(intent)){
            if(intent.getComponent() != null){
                LogPrint.Debug_Print(TAG,"checkThirdAppType: " + intent.getComponent().getClassName());
            }else{
                LogPrint.Debug_Print(TAG,"checkThirdAppType: " + intent.getAction());
            }
            if(AppUtil.isMainProcess(AppUtil.getApplicationContext())) {
                appStartFromType = AppOpenType.ThirdPartyAppStartType;
            }else{
                sendAppStartType(AppOpenType.ThirdPartyAppStartType);
            }
        }else{
            intent.removeExtra(APP_INSIDE);
        }
    }

    public static void amendPushType(Intent intent){
        if(isNeedAmend){
            isNeedAmend = false;
            // While an amend is pending, an in-app intent keeps the push type and a launcher
            // intent reverts it to AppStartType. Any other intent only cancels the pending amend
            // and keeps the push.
            if(intent.getBooleanExtra(APP_INSIDE, false)){
                intent.removeExtra(APP_INSIDE);
                LogPrint.Debug_Print(TAG,"amendAppStartType: " + APP_INSIDE);
            }else if(isMainIntent(intent)){
                appStartFromType = AppOpenType.AppStartType;
            }
        }
    }

    /**
     * If an amend is still pending, this reverts the provisional push without looking at any
     * intent.
     */
    public static void amendPushType(){
        if(isNeedAmend){
            isNeedAmend = false;
            appStartFromType = AppOpenType.AppStartType;
        }
    }

    // 延时后若仍需修正，则恢复为普通启动
    private static void timerAmendPushType(){
        // Earlier callbacks are dropped so only the latest push restarts the window. Example:
        // pushes at 0 ms and 600 ms give a single revert check at 1,600 ms.
        amendHandler.removeCallbacksAndMessages(null);
        isNeedAmend = true;
        amendHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isNeedAmend) {
                    appStartFromType = AppOpenType.AppStartType;
                    isNeedAmend = false;
                }
            }
        }, INTERVAL);
    }

    public static AppOpenType get(){
        LogPrint.Info_Print(TAG,"checkAppType: " + appStartFromType.name());
        return appStartFromType;
    }

    public static void reset(){
        appStartFromType = AppOpenType.AppStartType;
    }

    // 从被拦截的广播/服务消息中取出 Intent 检查
    public static void checkPushType(Message msg) {
        // msg.obj is read by reflection, using the field intent for RECEIVER and args for
        // SERVICE_ARGS. Any failure, such as a missing field or a null intent, is caught and
        // logged, and the message is left alone.
        Object obj = msg.obj;
        switch (msg.what) {
            case RECEIVER: {
                try {
                    Field intentField = obj.getClass().getDeclaredField("intent");
                    intentField.setAccessible(true);
                    Intent intent = (Intent) intentField.get(obj);
                    // This uses the app's class loader so that extras holding app-defined classes
                    // can be read by getBooleanExtra.
                    intent.setExtrasClassLoader(AppUtil.getApplicationContext().getClassLoader());
                    checkPushType(intent, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogPrint.Error_Print("hook RECEIVER failed" + e);
                }
                break;
            }
            case SERVICE_ARGS: {
                try {
                    Field intentField = obj.getClass().getDeclaredField("args");
                    intentField.setAccessible(true);
                    Intent intent = (Intent) intentField.get(obj);
                    intent.setExtrasClassLoader(AppUtil.getApplicationContext().getClassLoader());
                    checkPushType(intent, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogPrint.Error_Print("hook SERVICE_ARGS failed" + e);
                }
                break;
            }
        }
    }

    private static void sendAppStartType(AppOpenType appOpenType){
        Intent in = new Intent(APP_START_TYPE_ACTION);
        in.putExtra(APP_START_TYPE, appOpenType.getNumber());
        // setPackage limits the broadcast to this app's own package, where the main-process
        // receiver picks it up.
        in.setPackage(AppUtil.getAppID());
        AppUtil.getApplicationContext().sendBroadcast(in);
    }

    /**
     * Matches only a MAIN intent with the LAUNCHER category and no data or type.
     */
    static private boolean isMainIntent(Intent intent) {
        return Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                intent.getData() == null && intent.getType() == null;
    }

    private static class AppStartFromTypeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                timerAmendPushType();
                // The timer is armed before storing, so a push sent from another process is as
                // provisional as a local one. A missing extra reads as 0 before forNumber maps it.
                appStartFromType = AppOpenType.forNumber(intent.getIntExtra(APP_START_TYPE,0));
            }
        }
    }
}
