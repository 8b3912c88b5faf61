/*
 * Drives an OkHttpClient that has RecordHttpConnectFail as an application interceptor and
 * RecordHttpSession as a network interceptor against a local MockWebServer, then reads the net
 * records the SDK stored. Fast successful requests land one per call in the temp event table, and
 * MoveEventTask folds them into a single record with summed counts and sizes. Slow or error
 * responses go straight to the main event table, and calls that throw are recorded once each with
 * a numeric code. The helper net filters records by URL suffix, and tearDown restores the time
 * limit and recording switch that a test changes.
 */
package com.calnotro.tessar;

import com.calnotro.tessar.crash.CrashHandler;
import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.event.MoveEventTask;
import com.calnotro.tessar.example.ExampleApp;
import com.calnotro.tessar.intercept.RecordHttpConnectFail;
import com.calnotro.tessar.intercept.RecordHttpSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * An app's OkHttpClient with the SDK's interceptors, as the README shows, calling a local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class HttpRecordTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and port.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The 300 ms read timeout turns the silent response in the failure test into a
     * SocketTimeoutException, while the slow test's 200 ms body delay stays below it.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new RecordHttpConnectFail())
            .addNetworkInterceptor(new RecordHttpSession())
            .readTimeout(300, TimeUnit.MILLISECONDS)
            .build();

    @Before
    public void setUp() throws Exception {
        TestUtil.awaitInit();
        // the move timer's first run, 1 s after init, is over before the requests
        TestUtil.await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // Waiting for the CrashHandler and then 1200 ms puts the timer's first run behind the
        // test, so it cannot move temp rows while the three fast records are being counted.
        Thread.sleep(1200);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Puts back the limit and the recording switch that
        // slowOrErrorRequestsAreStoredAloneAndNothingWhenOff changes, even when that test fails
        // midway.
        Tessar.setHttpTimeLimit(1000);
        Tessar.enableRecordHttp(true);
        server.shutdown();
    }

    /**
     * Sends a GET, or a text/plain POST when body is not null, and returns the body text;
     * try-with-resources closes the response so its connection is released.
     */
    private String call(String path, String body) throws IOException {
        Request.Builder request = new Request.Builder().url(server.url(path));
        if (body != null) {
            request.post(RequestBody.create(MediaType.get("text/plain"), body));
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    // the net records of one path; the url the SDK keeps starts after the host, with the port
    private List<JSONObject> net(String table, String url) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject row : TestUtil.rows(DbHelper.getInstance(), table, "net")) {
            // Matching by suffix lets callers pass the bare path, since the stored url carries the
            // port before it.
            if (row.optString("requestinfo_url").endsWith(url)) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void fastRequestsAreMergedIntoOneNetRecord() throws Exception {
        // Three POSTs of a 5-byte body, each answered with a 3-byte body quickly enough to be
        // treated as fast.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("abc"));
            assertEquals("abc", call("/fast", "hello"));
        }
        // Before merging, each call is its own temp row with a count of 1.
        TestUtil.await(() -> net(DbConstants.TABLE_TEMP_NAME_EVENT, "/fast").size() == 3);
        JSONObject one = net(DbConstants.TABLE_TEMP_NAME_EVENT, "/fast").get(0);
        assertEquals(1, one.getInt("requestinfo_count"));
        assertEquals(server.getHostName(), one.getString("requestinfo_domain"));
        assertEquals("http", one.getString("requestinfo_schema"));
        assertEquals("POST", one.getString("requestinfo_method"));
        assertEquals(200, one.getInt("requestinfo_code"));
        // reqsize is the byte length of hello, 5, and ressize that of abc, 3.
        assertEquals(5, one.getLong("requestinfo_reqsize"));
        assertEquals(3, one.getLong("requestinfo_ressize"));

        // Running the move task on this thread merges the three rows: count 3, reqsize 3 × 5 = 15,
        // ressize 3 × 3 = 9, and the temp table is left empty.
        MoveEventTask.getInstance().run();
        List<JSONObject> merged = net(DbConstants.TABLE_NAME_EVENT, "/fast");
        assertEquals(1, merged.size());
        assertEquals(3, merged.get(0).getInt("requestinfo_count"));
        assertEquals(15, merged.get(0).getLong("requestinfo_reqsize"));
        assertEquals(9, merged.get(0).getLong("requestinfo_ressize"));
        assertEquals(0, DbHelper.getInstance().getAllEvents(DbConstants.TABLE_TEMP_NAME_EVENT).size());
    }

    @Test
    public void slowOrErrorRequestsAreStoredAloneAndNothingWhenOff() throws Exception {
        // With a 100 ms limit, the 200 ms body delay on /slow exceeds it, so that request is
        // stored alone in the main table.
        Tessar.setHttpTimeLimit(100);
        server.enqueue(new MockResponse().setBody("slow").setBodyDelay(200, TimeUnit.MILLISECONDS));
        call("/slow", null);
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no"));
        // closed with its body unread, and still recorded
        client.newCall(new Request.Builder().url(server.url("/missing")).build()).execute().close();
        // Only /missing, the later request, is awaited; /slow is then read at once, on the
        // expectation that it was stored first.
        TestUtil.await(() -> net(DbConstants.TABLE_NAME_EVENT, "/missing").size() == 1);
        JSONObject slow = net(DbConstants.TABLE_NAME_EVENT, "/slow").get(0);
        assertEquals(200, slow.getInt("requestinfo_code"));
        assertEquals("GET", slow.getString("requestinfo_method"));
        // The time is at least the 200 ms body delay, the record's JSON is the failure message,
        // and ressize 4 is the length of slow.
        assertTrue(slow.toString(), slow.getLong("requestinfo_time") >= 200);
        assertEquals(4, slow.getLong("requestinfo_ressize"));
        assertEquals(404, net(DbConstants.TABLE_NAME_EVENT, "/missing").get(0).getInt("requestinfo_code"));

        // While recording is off the 500 on /off must leave no row; /on is sent after recording is
        // back on and awaited first, so /off is checked only once the SDK has had time to write.
        Tessar.enableRecordHttp(false);
        server.enqueue(new MockResponse().setResponseCode(500));
        call("/off", null);
        Tessar.enableRecordHttp(true);
        server.enqueue(new MockResponse().setResponseCode(500));
        call("/on", null);
        TestUtil.await(() -> net(DbConstants.TABLE_NAME_EVENT, "/on").size() == 1);
        assertEquals(0, net(DbConstants.TABLE_NAME_EVENT, "/off").size());
    }

    @Test
    public void aRetriedRequestWritesItsBodyAgain() throws Exception {
        // as an application interceptor it wraps the body that OkHttp writes again after a 408
        OkHttpClient appLevel = new OkHttpClient.Builder().addInterceptor(new RecordHttpSession()).build();
        // The 408 makes OkHttp send the same request again, and the second response returns ok.
        server.enqueue(new MockResponse().setResponseCode(408));
        server.enqueue(new MockResponse().setBody("ok"));
        assertEquals("ok", appLevel.newCall(new Request.Builder().url(server.url("/retried"))
                .post(RequestBody.create(MediaType.get("text/plain"), "hello")).build()).execute().body().string());
        // The first recorded request is the one answered 408; the second must carry the full body
        // again, showing the wrapped body can be written twice.
        server.takeRequest();
        assertEquals("hello", server.takeRequest().getBody().readUtf8());
    }

    /**
     * Passes only if execute throws exactly the given IOException class, not a subclass; a call
     * that succeeds is closed and then fails the test.
     */
    private void fails(Call call, Class<? extends IOException> type) {
        try {
            call.execute().close();
            fail("no exception");
        } catch (IOException e) {
            assertEquals(type, e.getClass());
        }
    }

    @Test
    public void failuresAreRecordedOnceWithTheirCode() throws Exception {
        // Names under .invalid are reserved and never resolve, so the lookup fails with
        // UnknownHostException.
        fails(client.newCall(new Request.Builder().url("http://unknown-host.invalid/lost").build()), UnknownHostException.class);
        // Binding port 0 and closing the socket yields a local port with nothing listening, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        fails(client.newCall(new Request.Builder().url("http://127.0.0.1:" + socket.getLocalPort() + "/refused").build()), ConnectException.class);
        Call cancelled = client.newCall(new Request.Builder().url(server.url("/cancelled")).build());
        // Cancelling before execute makes OkHttp throw a plain IOException without contacting the
        // server.
        cancelled.cancel();
        fails(cancelled, IOException.class);
        // a read timeout is recorded by RecordHttpSession, which marks it for RecordHttpConnectFail
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // NO_RESPONSE keeps the connection open without answering, so the 300 ms read timeout
        // fires.
        fails(client.newCall(new Request.Builder().url(server.url("/silent")).build()), SocketTimeoutException.class);

        // /silent, the last failure, is awaited; the other three are then read directly. The
        // expected codes are 1002 unknown host, 1003 refused, 1001 cancelled and 1005 read
        // timeout.
        TestUtil.await(() -> net(DbConstants.TABLE_NAME_EVENT, "/silent").size() == 1);
        assertEquals(1002, net(DbConstants.TABLE_NAME_EVENT, "/lost").get(0).getInt("requestinfo_code"));
        assertEquals(1003, net(DbConstants.TABLE_NAME_EVENT, "/refused").get(0).getInt("requestinfo_code"));
        assertEquals(1001, net(DbConstants.TABLE_NAME_EVENT, "/cancelled").get(0).getInt("requestinfo_code"));
        assertEquals(1005, net(DbConstants.TABLE_NAME_EVENT, "/silent").get(0).getInt("requestinfo_code"));
        // Exactly one row per path, so the read timeout, which both interceptors see, is not
        // stored twice.
        for (String url : new String[]{"/lost", "/refused", "/cancelled", "/silent"}) {
            assertEquals(url, 1, net(DbConstants.TABLE_NAME_EVENT, url).size());
        }
    }
}
