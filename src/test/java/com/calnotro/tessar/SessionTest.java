/*
 * Runs Main through a foreground, a background and a second foreground, and checks the session
 * records stored since the test began: ff on the first start, bg with the foreground time in whole
 * seconds, then ef with the time spent in the background. Between the two starts the preferences
 * are edited so the background appears to have lasted 5 s and the day appears new. The new day
 * must also store exactly one more setup record.
 */
package com.calnotro.tessar;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.example.ExampleApp;
import com.calnotro.tessar.utils.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SessionTest {
    public static class Main extends Activity {
    }

    @Test
    public void foregroundAndBackgroundAreRecordedAsSessions() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Intent launcher = Intent.makeMainActivity(new ComponentName(app, Main.class));
        TestUtil.awaitInit();
        // Taken after init, so init's own setup record is left out of the setup count.
        final long since = System.currentTimeMillis();

        ActivityController<Main> first = Robolectric.buildActivity(Main.class, launcher).setup();
        // 1100 ms in the foreground gives the bg session a duration of 1.
        Thread.sleep(1100);
        first.pause().stop();
        // stopped 5 s ago, and setup last sent on another day
        PreferenceUtil.setToDefault(app, "app_stop_time", System.currentTimeMillis() - 5000);
        PreferenceUtil.setToDefault(app, "date", "2000-01-01");
        // This start reads the edited preferences: a stop 5000 ms ago gives the ef session a
        // duration of 5.
        Robolectric.buildActivity(Main.class, launcher).setup();

        // Exactly three sessions, read in the order they were stored: ff, bg, ef.
        TestUtil.await(() -> TestUtil.rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "session", since).size() == 3);
        List<JSONObject> sessions = TestUtil.rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "session", since);
        assertEquals("ff", sessions.get(0).getString("session_sessiontype"));
        // The first start, from a launcher intent, carries no session_appname3rd.
        assertFalse(sessions.get(0).has("session_appname3rd"));
        assertEquals("bg", sessions.get(1).getString("session_sessiontype"));
        assertEquals(1, sessions.get(1).getLong("session_duration"));
        assertEquals("ef", sessions.get(2).getString("session_sessiontype"));
        assertEquals(5, sessions.get(2).getLong("session_duration"));
        // the day's first start resends setup
        assertEquals(1, TestUtil.rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "setup", since).size());
    }
}
