package com.calnotro.tessar;

import com.calnotro.tessar.database.DbHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Reads what the SDK stored and waits for its background threads.
 */
public class TestUtil {

    public static List<JSONObject> rows(DbHelper db, String table) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (String row : db.getAllEvents(table)) {
            rows.add(new JSONObject(row));
        }
        return rows;
    }

    public static List<JSONObject> rows(DbHelper db, String table, String action) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject row : rows(db, table)) {
            if (action.equals(row.optString("server_action"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        await(10, condition);
    }

    public static void await(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + seconds + " s");
            }
            Thread.sleep(20);
        }
    }
}
