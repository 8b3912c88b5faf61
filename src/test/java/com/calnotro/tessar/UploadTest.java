/*
 * Runs the SDK's upload path against a MockWebServer reached through the tessar.server property.
 * The app's init starts the upload timer, and the test answers its first post. It then goes
 * offline and runs AppEventUpload by hand to check which rows are kept or dropped. Finally it goes
 * online again to see the timer post both the event and the crash databases. Queued responses
 * answer requests strictly in the order the requests arrive.
 */
package com.calnotro.tessar;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.example.ExampleApp;
import com.calnotro.tessar.net.NetUrlConstants;
import com.calnotro.tessar.upload.AppEventUpload;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload timer and its uploads, posting to a local server through tessar.server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class UploadTest {
    private static final MockWebServer server = new MockWebServer();
    private static final String OK = "{\"code\":0}";

    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
        // Published here so the SDK posts to this server; start() picks the port, so the URL is
        // only known at this point.
        System.setProperty("tessar.server", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        System.clearProperty("tessar.server");
        server.shutdown();
    }

    /**
     * Sets the active network to a connected Wi-Fi network or to none, then broadcasts
     * CONNECTIVITY_ACTION and idles the main looper so that any receiver for it has run before
     * this returns.
     */
    private static void network(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an event row with the action under server_action and milliseconds under time_stamp.
     */
    private static String record(String action, long timeStamp) throws Exception {
        return new JSONObject().put("server_action", action).put("time_stamp", timeStamp).toString();
    }

    /**
     * Waits up to 10 s for the next request; it returns null when none arrives, so a later assert
     * fails.
     */
    private static RecordedRequest next() throws Exception {
        return server.takeRequest(10, TimeUnit.SECONDS);
    }

    @Test
    public void uploadsKeepRowsUntilOkAndTheTimerFollowsTheNetwork() throws Exception {
        DbHelper db = DbHelper.getInstance();
        // the timer's first run, 1 s after init, posts the setup record; OK deletes it
        server.enqueue(new MockResponse().setBody(OK));
        RecordedRequest first = next();
        // Taken right after the first post, so the wait before going online below can be counted
        // from it.
        long firstRun = System.currentTimeMillis();
        assertEquals("/plumber/statis/", first.getPath());
        assertEquals("setup", TestUtil.posted(first).get(0).getString("server_action"));
        TestUtil.await(() -> db.getAllEvents(DbConstants.TABLE_NAME_EVENT).isEmpty());

        // Offline first, so the stopped timer can't post between the manual runs below and take
        // their queued responses.
        network(false);
        long now = System.currentTimeMillis();
        // 25 h back is 90,000,000 ms before now, past the 24 h limit.
        db.insertEvent(DbConstants.TABLE_NAME_EVENT, record("net", now - 25 * 60 * 60 * 1000L));
        db.insertEvent(DbConstants.TABLE_NAME_EVENT, record("net", now));
        // a row older than 24 h is dropped unsent; a failing answer keeps the rest
        server.enqueue(new MockResponse().setResponseCode(500));
        new AppEventUpload(db, NetUrlConstants.EVENT_URL).run();
        List<JSONObject> sent = TestUtil.posted(next());
        assertEquals(1, sent.size());
        assertEquals(now, sent.get(0).getLong("time_stamp"));
        assertEquals(1, db.getAllEvents(DbConstants.TABLE_NAME_EVENT).size());
        // a code other than OK keeps it too, and a second run within 10 s posts nothing
        server.enqueue(new MockResponse().setBody("{\"code\":1}"));
        AppEventUpload upload = new AppEventUpload(db, NetUrlConstants.EVENT_URL);
        upload.run();
        upload.run();
        next();
        // Three in all: the setup post, the 500 run and the code-1 run; the second run() added
        // none.
        assertEquals(3, server.getRequestCount());
        assertEquals(1, db.getAllEvents(DbConstants.TABLE_NAME_EVENT).size());

        // offline the timer stopped; back online it starts again and posts both databases
        DbHelper.getCrashInstance().insertEvent(DbConstants.TABLE_NAME_EVENT, record("exception", now));
        // Sleeps until 10.5 s after the timer's first post, e.g. 9,500 ms if that post was 1,000
        // ms ago, so the 10 s gap has passed when the timer restarts; Math.max keeps the delay
        // from going negative, which Thread.sleep rejects.
        Thread.sleep(Math.max(0, firstRun + 10500 - System.currentTimeMillis()));
        // One answer for the events post and one for the crash post, which arrive in that order.
        server.enqueue(new MockResponse().setBody(OK));
        server.enqueue(new MockResponse().setBody(OK));
        network(true);
        RecordedRequest events = next();
        assertEquals("/plumber/statis/", events.getPath());
        assertEquals(now, TestUtil.posted(events).get(0).getLong("time_stamp"));
        RecordedRequest crashes = next();
        assertEquals("/plumber/exception/", crashes.getPath());
        assertEquals("exception", TestUtil.posted(crashes).get(0).getString("server_action"));
        TestUtil.await(() -> db.getAllEvents(DbConstants.TABLE_NAME_EVENT).isEmpty()
                && DbHelper.getCrashInstance().getAllEvents(DbConstants.TABLE_NAME_EVENT).isEmpty());
    }
}
