/*
 * Initializes PassportAPI against a local MockWebServer and decrypts each post with
 * TestUtil.posted. The expected chain is fp on init, an event without duration while no start has
 * happened, ep on app start, then an event that names ep as its original and carries the whole
 * seconds since that start. Every request is answered with code 0 through a dispatcher, because
 * the upload timer posts to the same server and the number of requests is not fixed.
 */
package com.calnotro.tessar;

import com.calnotro.tessar.example.ExampleApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PassportTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Clears the endpoint override so later tests do not post to this shut-down server.
        System.clearProperty("tessar.server");
        server.shutdown();
    }

    // the next passport post, at the root path; the upload timer posts to the same server
    private JSONObject next() throws Exception {
        // Skips requests to other paths until a post at the root and returns its first record;
        // when nothing arrives within 10 s, takeRequest gives null and the test fails.
        while (true) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            if ("/".equals(request.getPath())) {
                return TestUtil.posted(request).get(0);
            }
        }
    }

    @Test
    public void passportEventsArePostedInAChain() throws Exception {
        // A dispatcher, unlike a queue, answers however many requests arrive.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"code\":0}");
            }
        });
        server.start();
        // Set after start, since the port is only known then; the SDK posts to the address in
        // tessar.server.
        System.setProperty("tessar.server", "http://127.0.0.1:" + server.getPort());

        PassportAPI.init(RuntimeEnvironment.getApplication(), "user-1", "46000", "3.1.0", 1, "pass", "agent");
        JSONObject first = next();
        assertEquals("fp", first.getString("session_sessiontype"));
        assertEquals("3.1.0", first.getString("sdk_version"));
        assertEquals("user-1", first.getString("uid_uid"));
        assertEquals("46000", first.getString("network_mnc"));

        // before any start event the duration is unset
        PassportAPI.sendPassportEvent("user-1", "46000", "browse", 1, "pass", "agent");
        assertFalse(next().has("event_duration"));
        PassportAPI.sendAppStartEvent("user-1", "46000", 1, "pass", "agent");
        assertEquals("ep", next().getString("session_sessiontype"));
        // 1100 ms between app start and the event gives an event_duration of 1 whole second.
        Thread.sleep(1100);
        PassportAPI.sendPassportEvent("user-1", "46000", "login", 1, "pass", "agent");
        JSONObject event = next();
        assertEquals("event", event.getString("session_sessiontype"));
        assertEquals("login", event.getString("event"));
        assertEquals("ep", event.getString("event_original"));
        assertEquals(1, event.getLong("event_duration"));
        assertEquals("3.1.0", event.getString("sdk_version"));
    }
}
