/*
 * Drives activity lifecycles with Robolectric and checks the page records the SDK stores in the
 * main event table. The first test leaves HomePage for DetailPage and checks the left page's
 * parent, target, times and duration, then that stopping DetailPage also writes a record for it.
 * The second turns page recording off and uses a session record, written after any page record on
 * the same thread, as the sign that nothing more is coming. pages matches records by the
 * activity's simple class name.
 */
package com.calnotro.tessar;

import android.app.Activity;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.example.ExampleApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PageTest {
    /**
     * Empty activities whose simple names become the pageinfo_currentpage values looked up below.
     */
    public static class HomePage extends Activity {
    }

    public static class DetailPage extends Activity {
    }

    public static class QuietPage extends Activity {
    }

    // the page records of one activity class
    private static List<JSONObject> pages(String page) throws Exception {
        List<JSONObject> pages = new ArrayList<JSONObject>();
        for (JSONObject row : TestUtil.rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "page")) {
            if (page.equals(row.getString("pageinfo_currentpage"))) {
                pages.add(row);
            }
        }
        return pages;
    }

    @Test
    public void movingToAnotherPageRecordsThePageLeft() throws Exception {
        ActivityController<HomePage> home = Robolectric.buildActivity(HomePage.class).setup();
        // Keeps HomePage in the foreground at least 20 ms, so its duration is above zero.
        Thread.sleep(20);
        home.pause();
        // DetailPage is set up after HomePage pauses but before it stops, the order of a real
        // switch, so HomePage's record can name DetailPage as its target.
        ActivityController<DetailPage> detail = Robolectric.buildActivity(DetailPage.class).setup();
        home.stop();
        detail.pause().stop();

        // DetailPage's record is written last, so once it exists HomePage's record is stored too.
        TestUtil.await(() -> pages("DetailPage").size() == 1);
        JSONObject left = pages("HomePage").get(0);
        // HomePage was the first page, so its parent is empty.
        assertEquals("", left.getString("pageinfo_parentpage"));
        assertEquals("DetailPage", left.getString("pageinfo_topage"));
        long start = left.getLong("pageinfo_starttime");
        long end = left.getLong("pageinfo_endtime");
        // End is at least start plus the 20 ms sleep, and duration is exactly end minus start.
        assertTrue(end >= start + 20);
        assertEquals(end - start, left.getLong("pageinfo_duration"));
        // stopping the current page flushes it with an empty target
        JSONObject last = pages("DetailPage").get(0);
        assertEquals("HomePage", last.getString("pageinfo_parentpage"));
        assertEquals("", last.getString("pageinfo_topage"));
    }

    @Test
    public void nothingIsRecordedWithPagesOff() throws Exception {
        Tessar.enableRecordPage(false);
        // Only sessions stamped from now on count, so a session left by an earlier test is not
        // taken as the signal.
        long since = System.currentTimeMillis();
        Robolectric.buildActivity(QuietPage.class).setup().pause().stop();
        // the background session is saved after any page record, on the same thread
        TestUtil.await(() -> !TestUtil.rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "session", since).isEmpty());
        // With recording off, QuietPage leaves no page record even after the session has been
        // saved.
        assertEquals(0, pages("QuietPage").size());
    }
}
