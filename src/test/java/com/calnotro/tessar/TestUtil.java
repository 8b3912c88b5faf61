/*
 * Helpers that read the SDK's database rows as JSON, filter them by action and time, decrypt
 * bodies the SDK posted, and poll a condition until the SDK's background threads have done their
 * work. rows(db, table) is the base the filtered overloads build on, and await defaults to a 10 s
 * limit.
 */
package com.calnotro.tessar;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.utils.EncriptUtils;
import com.calnotro.tessar.utils.PreferenceUtil;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.fail;

/**
 * Reads what the SDK stored and waits for its background threads.
 */
public class TestUtil {

    /**
     * Each stored row is a JSON string; one that does not parse throws and fails the caller.
     */
    public static List<JSONObject> rows(DbHelper db, String table) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (String row : db.getAllEvents(table)) {
            rows.add(new JSONObject(row));
        }
        return rows;
    }

    public static List<JSONObject> rows(DbHelper db, String table, String action) throws Exception {
        // A since of 0 keeps every row of the action, including any without time_stamp, for which
        // optLong gives 0.
        return rows(db, table, action, 0);
    }

    // the records of one action stamped at or after since
    public static List<JSONObject> rows(DbHelper db, String table, String action, long since) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject row : rows(db, table)) {
            if (action.equals(row.optString("server_action")) && row.optLong("time_stamp") >= since) {
                rows.add(row);
            }
        }
        return rows;
    }

    // the records of one post: Base64, AES with the SDK's key, one JSON record a line
    public static List<JSONObject> posted(RecordedRequest request) throws Exception {
        // Reads the private KEY field by reflection so decryption uses the same key; its UTF-8
        // bytes form the AES key.
        Field key = EncriptUtils.class.getDeclaredField("KEY");
        key.setAccessible(true);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(((String) key.get(null)).getBytes("UTF-8"), "AES"));
        String text = new String(cipher.doFinal(Base64.getDecoder().decode(request.getBody().readUtf8())), "UTF-8");
        List<JSONObject> records = new ArrayList<JSONObject>();
        // One JSON object per line; split drops a trailing empty piece, so a final newline adds no
        // record.
        for (String line : text.split("\n")) {
            records.add(new JSONObject(line));
        }
        return records;
    }

    // Tessar.init's background start has stored its setup record
    public static void awaitInit() throws Exception {
        // Both the setup row and the date preference must exist before init counts as done.
        await(() -> !rows(DbHelper.getInstance(), DbConstants.TABLE_NAME_EVENT, "setup").isEmpty()
                && !PreferenceUtil.getFromDefault(AppUtil.getApplicationContext(), "date").isEmpty());
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        await(10, condition);
    }

    public static void await(int seconds, Callable<Boolean> condition) throws Exception {
        // seconds * 1000L is computed as a long, so large limits do not overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is tried first, so one already true returns at once; each miss sleeps 20
        // ms and the test fails once the deadline has passed.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + seconds + " s");
            }
            Thread.sleep(20);
        }
    }
}
