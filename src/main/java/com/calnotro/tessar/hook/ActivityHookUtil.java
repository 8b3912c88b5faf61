/*
 * Reaches into the framework by reflection at three points, and each hook checks for its own
 * wrapper before it installs, so repeated calls are harmless. The ActivityThread's Instrumentation
 * is swapped for TessarInstrumentation, a PushTypeCallback becomes the callback of
 * ActivityThread's Handler mH, and the IActivityManager singleton is replaced by a dynamic proxy.
 * From then on every mH message goes to AppStartType.checkPushType first, and intents packed into
 * PendingIntents get PENDING_OPEN. Activity starts from inside the app get APP_INSIDE, and intents
 * of created or re-delivered activities are classified by AppStartType. Each hook catches its own
 * failure and only logs it, so a field that is missing on some device leaves just that hook off.
 */
package com.calnotro.tessar.hook;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.UserHandle;

import com.calnotro.tessar.AppStartType;
import com.calnotro.tessar.log.LogPrint;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

/**
 * Hooks into android.app.ActivityThread and the IActivityManager singleton by reflection, so that
 * AppStartType sees the intents that open the app.
 */
public class ActivityHookUtil {
    private static final String TAG = "ActivityHookUtil";

    /**
     * ActivityThread is a hidden framework class, so its static currentActivityThread is found and
     * called by reflection with a null receiver; the first two hooks start from the object it
     * returns.
     */
    private static Object currentActivityThread() throws Exception {
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Method currentActivityThread = activityThreadClass.getDeclaredMethod("currentActivityThread");
        currentActivityThread.setAccessible(true);
        return currentActivityThread.invoke(null);
    }

    /**
     * getDeclaredField sees only fields declared on clazz itself, never inherited ones. Callers
     * therefore pass the declaring class, for example Handler.class for mCallback, even though mH
     * is an instance of a Handler subclass.
     */
    private static Field declaredField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // 替换 ActivityThread 的 mInstrumentation
    public static void replaceActivityThreadInstrumentation(Application application) {
        try {
            Object activityThread = currentActivityThread();
            Field instrumentationField = declaredField(activityThread.getClass(), "mInstrumentation");
            Instrumentation base = (Instrumentation) instrumentationField.get(activityThread);
            // Skipping when the field already holds a TessarInstrumentation keeps repeated calls
            // from wrapping the wrapper, which would run every check twice per activity.
            if (!(base instanceof TessarInstrumentation)) {
                // The constructor copies base's instance fields and can throw
                // IllegalAccessException; that lands in the catch below and leaves the original
                // Instrumentation in place.
                instrumentationField.set(activityThread, new TessarInstrumentation(base));
            }
        } catch (Exception e) {
            LogPrint.Error_Print(TAG, "replaceActivityThreadInstrumentation failed " + e);
        }
    }

    // 拦截 ActivityThread.mH 的消息，检查广播和服务的 Intent
    public static void hookActivityThread() {
        try {
            Object activityThread = currentActivityThread();
            // Handler.dispatchMessage asks mCallback first and runs the Handler's own
            // handleMessage only when the callback returns false, so setting a callback sees every
            // message of mH without replacing mH itself.
            Handler mH = (Handler) declaredField(activityThread.getClass(), "mH").get(activityThread);
            Field callbackField = declaredField(Handler.class, "mCallback");
            // A callback that is already present is kept and chained, so a hook installed earlier
            // still runs; if it is already a PushTypeCallback, nothing is added a second time.
            final Handler.Callback previous = (Handler.Callback) callbackField.get(mH);
            if (previous instanceof PushTypeCallback) {
                return;
            }
            callbackField.set(mH, new PushTypeCallback(previous));
        } catch (Exception e) {
            LogPrint.Error_Print(TAG, "hookActivityThread failed " + e);
        }
    }

    // 代理 IActivityManager，给本应用 PendingIntent 里的 Intent 加上 PENDING_OPEN
    public static void hookActivityManagerNative() {
        try {
            Field singletonField;
            try {
                // The singleton is looked up in ActivityManager first and, only when that field
                // does not exist, in ActivityManagerNative.gDefault; both fields are static, so
                // the get(null) below reads them.
                singletonField = declaredField(ActivityManager.class, "IActivityManagerSingleton");
            } catch (NoSuchFieldException e) {
                singletonField = declaredField(Class.forName("android.app.ActivityManagerNative"), "gDefault");
            }
            Object singleton = singletonField.get(null);
            Class<?> singletonClass = Class.forName("android.util.Singleton");
            Method get = singletonClass.getDeclaredMethod("get");
            get.setAccessible(true);
            // The object the singleton hands out is what gets wrapped; a null result leaves
            // nothing to delegate to, so the hook stays off and only a debug line is logged.
            Object activityManager = get.invoke(singleton);
            if (activityManager == null) {
                LogPrint.Debug_Print(TAG, "hookActivityManagerNative: no IActivityManager");
                return;
            }
            // Only a proxy that carries a PendingIntentHandler counts as already hooked; a proxy
            // installed by other code is wrapped again and is reached through this handler.
            if (Proxy.isProxyClass(activityManager.getClass())
                    && Proxy.getInvocationHandler(activityManager) instanceof PendingIntentHandler) {
                return;
            }
            Class<?> iActivityManager = Class.forName("android.app.IActivityManager");
            // The proxy implements IActivityManager alone and is defined in that interface's class
            // loader, so every call made through it reaches PendingIntentHandler.invoke, whatever
            // the method.
            Object proxy = Proxy.newProxyInstance(iActivityManager.getClassLoader(), new Class<?>[]{iActivityManager},
                    new PendingIntentHandler(activityManager));
            // Writing mInstance makes later get() calls return the proxy; a reference taken before
            // this point still points at the real object and skips the tagging.
            declaredField(singletonClass, "mInstance").set(singleton, proxy);
        } catch (Throwable e) {
            LogPrint.Error_Print(TAG, "hookActivityManagerNative failed " + e);
        }
    }

    /**
     * Installed as mH's callback; it keeps whatever callback was there before and lets that
     * callback decide whether the message is consumed.
     */
    private static class PushTypeCallback implements Handler.Callback {
        private final Handler.Callback mPrevious;

        PushTypeCallback(Handler.Callback previous) {
            mPrevious = previous;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Runs before the previous callback and before mH's own handling, so AppStartType sees
            // every message, including one that the previous callback then consumes.
            AppStartType.checkPushType(msg);
            // false: ActivityThread still handles the message itself
            return mPrevious != null && mPrevious.handleMessage(msg);
        }
    }

    /**
     * Forwards every IActivityManager call to mBase, the real object taken from the singleton,
     * after tagging the intents of calls that create PendingIntents.
     */
    private static class PendingIntentHandler implements InvocationHandler {
        private final Object mBase;

        PendingIntentHandler(Object base) {
            mBase = base;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // getIntentSender / getIntentSenderWithFeature create PendingIntents
            if (method.getName().startsWith("getIntentSender") && args != null) {
                // Only arguments of type Intent[] are tagged, and they are changed in place, so
                // the extra travels inside whatever the real call records; null elements are
                // skipped.
                for (Object arg : args) {
                    if (arg instanceof Intent[]) {
                        for (Intent intent : (Intent[]) arg) {
                            if (intent != null) {
                                intent.putExtra(AppStartType.PENDING_OPEN, true);
                            }
                        }
                    }
                }
            }
            try {
                // args is null for methods without parameters, which Method.invoke accepts.
                // Unwrapping InvocationTargetException rethrows the real call's own exception, so
                // the proxy's callers see the same failure they would see without it.
                return method.invoke(mBase, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }

    /**
     * Hands every call to the Instrumentation it replaced. Activities started from inside the app
     * get APP_INSIDE; the intent of a created activity, or a new intent, is checked for its source.
     */
    private static class TessarInstrumentation extends Instrumentation {
        private final Instrumentation mBase;

        /**
         * Only fields declared by Instrumentation itself are copied. Static ones are skipped
         * because they belong to the class, and fields of any subclass that base belongs to are
         * not copied.
         */
        TessarInstrumentation(Instrumentation base) throws IllegalAccessException {
            mBase = base;
            // Shares the replaced one's state, so the methods not handed on work as before
            for (Field field : Instrumentation.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(this, field.get(base));
                }
            }
        }

        /**
         * amendPushType runs first, so checkPushType and checkThirdAppType read the intent after
         * any change it made; a null intent skips all three.
         */
        private static void checkStartType(Intent intent) {
            if (intent != null) {
                AppStartType.amendPushType(intent);
                AppStartType.checkPushType(intent, true);
                AppStartType.checkThirdAppType(intent);
            }
        }

        /**
         * The extra goes onto the caller's own Intent before it is handed to mBase, so the started
         * activity's intent carries APP_INSIDE.
         */
        private static void markInside(Intent intent) {
            if (intent != null) {
                intent.putExtra(AppStartType.APP_INSIDE, true);
            }
        }

        public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                                Intent intent, int requestCode, Bundle options) {
            markInside(intent);
            return mBase.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }

        public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target,
                                                Intent intent, int requestCode, Bundle options) {
            markInside(intent);
            return mBase.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }

        public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String resultWho,
                                                Intent intent, int requestCode, Bundle options, UserHandle user) {
            markInside(intent);
            return mBase.execStartActivity(who, contextThread, token, resultWho, intent, requestCode, options, user);
        }

        /**
         * Every intent in the batch is marked before the whole array goes to mBase in one call.
         */
        public void execStartActivities(Context who, IBinder contextThread, IBinder token, Activity target,
                                        Intent[] intents, Bundle options) {
            for (Intent intent : intents) {
                markInside(intent);
            }
            mBase.execStartActivities(who, contextThread, token, target, intents, options);
        }

        @Override
        public Activity newActivity(ClassLoader cl, String className, Intent intent)
                throws InstantiationException, IllegalAccessException, ClassNotFoundException {
            return mBase.newActivity(cl, className, intent);
        }

        @Override
        public void callActivityOnCreate(Activity activity, Bundle icicle) {
            // The intent is checked before mBase runs onCreate, so the start is classified before
            // the activity's own onCreate code runs.
            checkStartType(activity.getIntent());
            mBase.callActivityOnCreate(activity, icicle);
        }

        @Override
        public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
            checkStartType(activity.getIntent());
            mBase.callActivityOnCreate(activity, icicle, persistentState);
        }

        @Override
        public void callActivityOnNewIntent(Activity activity, Intent intent) {
            // An intent delivered to an activity that already exists is classified in the same way
            // as one that creates an activity.
            checkStartType(intent);
            mBase.callActivityOnNewIntent(activity, intent);
        }

        /**
         * From here on the calls only forward to mBase, so lifecycle dispatch and context lookups
         * use the base's state rather than this object's copy of it.
         */
        @Override
        public void callActivityOnStart(Activity activity) {
            mBase.callActivityOnStart(activity);
        }

        @Override
        public void callActivityOnRestart(Activity activity) {
            mBase.callActivityOnRestart(activity);
        }

        @Override
        public void callActivityOnResume(Activity activity) {
            mBase.callActivityOnResume(activity);
        }

        @Override
        public void callActivityOnPause(Activity activity) {
            mBase.callActivityOnPause(activity);
        }

        @Override
        public void callActivityOnStop(Activity activity) {
            mBase.callActivityOnStop(activity);
        }

        @Override
        public void callActivityOnDestroy(Activity activity) {
            mBase.callActivityOnDestroy(activity);
        }

        @Override
        public Context getContext() {
            return mBase.getContext();
        }

        @Override
        public Context getTargetContext() {
            return mBase.getTargetContext();
        }

        @Override
        public boolean onException(Object obj, Throwable e) {
            return mBase.onException(obj, e);
        }

        @Override
        public void finish(int resultCode, Bundle results) {
            mBase.finish(resultCode, results);
        }
    }
}
