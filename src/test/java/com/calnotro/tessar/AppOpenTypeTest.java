/*
 * Robolectric tests for how the library classifies an app start, read back through
 * AppStartType.get after activities are built with chosen intents. They cover a foreign
 * ACTION_VIEW intent, which counts as third-party and writes a session row to the event table, and
 * a plain launcher start. They also cover an intent carrying the PENDING_OPEN extra, which counts
 * as push and has the extra removed, and intents marked APP_INSIDE by the app's own startActivity.
 * The last case is a push broadcast fed straight into ActivityThread's Handler callback, which
 * stays in effect for one second.
 */
package com.calnotro.tessar;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.example.ExampleApp;
import com.calnotro.tessar.model.AppOpenType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class AppOpenTypeTest {
    /**
     * Two empty activities that only serve as targets whose launch intents the tests control.
     */
    public static class Main extends Activity {
    }

    public static class Detail extends Activity {
    }

    // what ActivityThread posts for a broadcast: the intent is in the field "intent"
    static class ReceiverData {
        Intent intent;
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppStartType keeps its classification between starts; without this reset, one test's
        // result would show up in the next test.
        AppStartType.reset();
    }

    private Intent launcher() {
        return Intent.makeMainActivity(new ComponentName(app, Main.class));
    }

    @Test
    public void anotherAppsIntentIsThirdPartyAndTheLauncherNormal() throws Exception {
        // Only rows written after this moment are read, so sessions left by earlier tests in the
        // same database cannot satisfy the check.
        long since = System.currentTimeMillis();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/detail")).setClass(app, Detail.class);
        ActivityController<Detail> detail = Robolectric.buildActivity(Detail.class, view).setup();
        assertEquals(AppOpenType.ThirdPartyAppStartType, AppStartType.get());
        // The session row appears some time after setup, so the test waits for it before reading
        // the app-name column.
        TestUtil.await(() -> !TestUtil.rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "session", since).isEmpty());
        assertEquals("default", TestUtil.rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "session", since)
                .get(0).getString("session_appname3rd"));

        // the background resets the source; a launcher start is a normal one
        detail.pause().stop();
        Robolectric.buildActivity(Main.class, launcher()).setup();
        assertEquals(AppOpenType.AppStartType, AppStartType.get());
    }

    @Test
    public void pendingIntentOpenIsAPushStart() {
        // makeMainActivity gives ACTION_MAIN with the launcher category, so the extra is the only
        // thing that sets this apart from a normal start.
        Intent push = launcher().putExtra(AppStartType.PENDING_OPEN, true);
        Robolectric.buildActivity(Main.class, push).setup();
        assertEquals(AppOpenType.PushStartType, AppStartType.get());
        // The extra is removed from the very intent object that was passed in.
        assertFalse(push.hasExtra(AppStartType.PENDING_OPEN));
    }

    @Test
    public void activitiesTheAppStartsAreInsideAndNotThirdParty() {
        Activity main = Robolectric.buildActivity(Main.class, launcher()).setup().get();
        main.startActivity(new Intent(main, Detail.class));
        // Robolectric still sees the start through the replaced Instrumentation
        Intent started = shadowOf(app).getNextStartedActivity();
        // The extra was added on the way out, and it is what lets the started activity count as an
        // inside start below.
        assertTrue(started.getBooleanExtra(AppStartType.APP_INSIDE, false));

        Robolectric.buildActivity(Detail.class, started).setup();
        assertEquals(AppOpenType.AppStartType, AppStartType.get());
    }

    @Test
    public void pushFromAReceiverRevertsAfterOneSecondUnlessAnActivityFollows() throws Exception {
        // Reflection reaches ActivityThread's private Handler mH and, through it, the Handler's
        // mCallback field.
        Method current = Class.forName("android.app.ActivityThread").getDeclaredMethod("currentActivityThread");
        Field mH = current.getReturnType().getDeclaredField("mH");
        mH.setAccessible(true);
        final Handler handler = (Handler) mH.get(current.invoke(null));
        final Field callback = Handler.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // mCallback starts out null, so waiting until it is set ensures the interception is in
        // place before any message is sent.
        TestUtil.await(() -> callback.get(handler) != null);

        deliverPushBroadcast((Handler.Callback) callback.get(handler));
        assertEquals(AppOpenType.PushStartType, AppStartType.get());
        // Idling the main looper for one second runs the delayed revert, so a push classification
        // from a broadcast lasts only one second when no activity follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AppOpenType.AppStartType, AppStartType.get());

        deliverPushBroadcast((Handler.Callback) callback.get(handler));
        // An activity started within that second keeps the push classification even after the
        // delay has run.
        Robolectric.buildActivity(Detail.class, new Intent(app, Detail.class).putExtra(AppStartType.APP_INSIDE, true)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AppOpenType.PushStartType, AppStartType.get());
    }

    private void deliverPushBroadcast(Handler.Callback callback) {
        ReceiverData data = new ReceiverData();
        data.intent = new Intent("com.example.PUSH").putExtra(AppStartType.PENDING_OPEN, true);
        Message message = Message.obtain();
        message.what = 113;
        message.obj = data;
        // A Callback that returns false lets the Handler still handle the message itself, so the
        // hook only observes broadcasts and never swallows them.
        assertFalse(callback.handleMessage(message));
    }
}
