/*
 * Exercises routing events: each push posts an event record at once, and going to the background
 * posts the stack of routing edges and clears it. nextPosted decrypts each request and skips setup
 * records the upload timer posts to the same server. The last part delays every reply by 3 s to
 * show that two pops run back to back under the RoutingEventAPI monitor yield one stack post
 * without losing entries, and that a push returns without waiting for that post.
 */
package com.calnotro.tessar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.calnotro.tessar.example.ExampleApp;
import com.calnotro.tessar.route.RoutingEventAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RoutingTest {
    public static class Main extends Activity {
    }

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        System.clearProperty("tessar.server");
        server.shutdown();
    }

    // the next routing or event post; the upload timer posts to the same server
    private JSONObject nextPosted() throws Exception {
        while (true) {
            JSONObject record = TestUtil.posted(server.takeRequest(10, TimeUnit.SECONDS)).get(0);
            if (!"setup".equals(record.getString("server_action"))) {
                return record;
            }
        }
    }

    @Test
    public void pushesPostEventsAndTheBackgroundPostsTheStack() throws Exception {
        // Queued replies for the first posts; the dispatcher set later answers the rest.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        }
        server.start();
        System.setProperty("tessar.server", "http://127.0.0.1:" + server.getPort());
        // A launcher intent makes this a start of the app from its entry activity, so the first
        // push's original is ff.
        Intent launcher = Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), Main.class));

        ActivityController<Main> main = Robolectric.buildActivity(Main.class, launcher).setup();
        Tessar.putRoutingEvent("home_filter", "shop", "home", "open_home");
        JSONObject event = nextPosted();
        assertEquals("event", event.getString("server_action"));
        assertEquals("home", event.getString("event_routing"));
        assertEquals("open_home", event.getString("event_filter"));
        // ff is the entry on the stack before the push, so it becomes the event's original.
        assertEquals("ff", event.getString("event_original"));

        // 1100 ms in the foreground gives the home|bg edge a duration of 1 second.
        Thread.sleep(1100);
        main.pause().stop();
        JSONObject routing = nextPosted();
        assertEquals("routing", routing.getString("server_action"));
        // the first entry, ff, is dropped; the rest are sent
        JSONArray stack = routing.getJSONArray("routing_stack");
        assertEquals(2, stack.length());
        // Each edge joins one entry to the next with |: ff then home gives ff|home with step 1 and
        // the push's group shop, and home then background gives home|bg.
        assertEquals("ff|home", stack.getJSONObject(0).getString("edge"));
        assertEquals(1, stack.getJSONObject(0).getInt("step"));
        assertEquals("shop", stack.getJSONObject(0).getString("group"));
        assertEquals("home|bg", stack.getJSONObject(1).getString("edge"));
        assertEquals(1, stack.getJSONObject(1).getLong("duration"));

        // the stack was cleared: the next foreground starts it again
        Robolectric.buildActivity(Main.class, launcher).setup();
        // A return from the background starts the stack with ef instead of ff.
        Tessar.putRoutingEvent("", "", "list", "open_list");
        assertEquals("ef", nextPosted().getString("event_original"));

        // a second pop before the first post drops nothing, and a push does not wait for that post
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"code\":0}").setHeadersDelay(3, TimeUnit.SECONDS);
            }
        });
        // Pushes cart with a null filter while every reply is delayed 3 s.
        Tessar.putRoutingEvent("", "", "cart", null);
        RoutingEventAPI api = RoutingEventAPI.getInstance();
        // Both pops run while the test holds api's monitor, so nothing else synchronized on it
        // runs between them.
        synchronized (api) {
            api.popRoutingAllEvent();
            api.popRoutingAllEvent();
        }
        // The post carries two edges, so the second pop did not empty the stack before the first
        // pop's post was sent.
        assertEquals(2, nextPosted().getJSONArray("routing_stack").length());
        long start = System.currentTimeMillis();
        Tessar.putRoutingEvent("", "", "ff", null);
        // Under one second, well below the 3 s reply delay, shows the push did not block on the
        // pending post.
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
