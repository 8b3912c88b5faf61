/*
 * Robolectric tests for crash capture. An uncaught exception on a worker thread must be stored in
 * the crash database and then handed to the handler that was installed before init, unless
 * recording is switched off. SendException must either post a record carrying the uid and channel
 * at once or store it for the crash upload. All posts go to a local MockWebServer through the
 * tessar.server property.
 */
package com.calnotro.tessar;

import com.calnotro.tessar.crash.CrashHandler;
import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.example.ExampleApp;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CrashTest {
    /**
     * Receives every exception that reaches the earlier default handler, in order. It is a
     * thread-safe list because the handler runs on the crashing threads.
     */
    private static final List<Throwable> passedOn = new CopyOnWriteArrayList<Throwable>();
    /**
     * Static, so one server serves the whole class; its port is known only after start.
     */
    private static final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void setUpClass() throws Exception {
        // the app's own handler, in place before Tessar.init
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        // an empty answer, a failed post: the upload timer keeps the rows
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        server.start();
        // Set before any test, so every NetUtils.post in this JVM goes to the local server.
        System.setProperty("tessar.server", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Cleared so that later test classes in the same JVM post to their own URLs again.
        System.clearProperty("tessar.server");
        server.shutdown();
    }

    @Before
    public void setUp() throws Exception {
        TestUtil.awaitInit();
        // Init finishes asynchronously, and crash capture counts as ready only once CrashHandler
        // has replaced the default handler.
        TestUtil.await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    // the stored exceptions with one message
    private static List<JSONObject> stored(String message) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        // Rows are filtered by message because other tests write to the same table.
        for (JSONObject row : TestUtil.rows(DbHelper.getCrashInstance(), DbConstants.TABLE_NAME_EVENT, "exception")) {
            if (message.equals(row.getString("exception_msg"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static void crash(final RuntimeException e) throws Exception {
        // The exception escapes run on a new thread and so goes to the default uncaught handler;
        // join waits until that handler has returned.
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtCrashIsRecordedAndPassedOn() throws Exception {
        crash(new RuntimeException("outer", new IllegalStateException("boom")));
        // saved before the previous handler, which may end the process, gets the crash
        assertEquals(1, stored("boom").size());
        JSONObject crash = stored("boom").get(0);
        assertEquals("java.lang.IllegalStateException", crash.getString("exception_class"));
        // The stored record comes from the innermost cause, so its class, message and stack belong
        // to "boom" rather than "outer".
        assertTrue(crash.getString("exception_stack").startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("outer", passedOn.get(0).getMessage());

        // With recording off, the crash still reaches the earlier handler but nothing is stored.
        // The sleep gives any unwanted write time to show up before the check.
        Tessar.enableRecordCrash(false);
        crash(new IllegalStateException("off"));
        assertEquals("off", passedOn.get(1).getMessage());
        Thread.sleep(500);
        assertEquals(0, stored("off").size());
    }

    @Test
    public void sendExceptionIsPostedOrStoredWithUidAndChannel() throws Exception {
        // The flag selects posting: "later" is only stored, while "now" is posted at once. Both
        // carry this test method on their stack.
        Tessar.SendException("later", false);
        Tessar.SendException("now", true);
        // the first post to the crash-report path holding "now" is SendException's; the upload
        // timer posts to the same server
        JSONObject posted = null;
        // Keeps taking requests until the matching one arrives, skipping upload-timer posts and
        // records with other messages.
        while (posted == null) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            for (JSONObject record : TestUtil.posted(request)) {
                if ("/plumber/exception/".equals(request.getPath()) && "now".equals(record.getString("exception_msg"))) {
                    posted = record;
                }
            }
        }
        assertEquals("java.lang.Exception", posted.getString("exception_class"));
        assertEquals(ExampleApp.DEVICE_ID, posted.getString("uid_uid"));
        assertEquals(ExampleApp.CHANNEL, posted.getString("appmeta_channel"));
        assertTrue(posted.getString("exception_stack").contains("sendExceptionIsPostedOrStoredWithUidAndChannel"));

        // the post failed, so it is stored for the crash upload
        TestUtil.await(() -> stored("later").size() == 1 && stored("now").size() == 1);
        // The channel is attached even to a record that was never posted.
        assertEquals(ExampleApp.CHANNEL, stored("later").get(0).getString("appmeta_channel"));
    }
}
