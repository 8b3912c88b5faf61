/*
 * After init, a single scheduled thread runs every 30 seconds, starting one second after init.
 * Each run reads all of temp_event and folds rows that share schema, domain, url, method and code
 * into one record. It writes the merged records to event and then deletes the rows it read from
 * temp_event. run is synchronized on the singleton, so a direct call and a scheduled run never
 * overlap. The delete happens only when the insert reports success, so after a failed insert the
 * same rows are merged again on the next run.
 */
package com.calnotro.tessar.event;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.model.RecordItemElem;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Moves the mergeable records of temp_event into event, one record per request.
 */
public class MoveEventTask implements Runnable {
    private static final String TAG = "MoveEventTask";
    private static final int EXECUTE_INTERVAL_SECONDS = 30;

    /**
     * Created lazily by getInstance and shared by every caller, so the executor and the lock on
     * run belong to one object.
     */
    private static MoveEventTask instance;
    private ScheduledExecutorService mScheduledExecutorService = null;

    private MoveEventTask() {
    }

    public static MoveEventTask getInstance() {
        if (instance == null) {
            synchronized (MoveEventTask.class) {
                if (instance == null) {
                    instance = new MoveEventTask();
                }
            }
        }
        return instance;
    }

    /**
     * A second call finds the executor already set and does nothing, so the task is never
     * scheduled twice.
     */
    public synchronized void init() {
        if (mScheduledExecutorService == null) {
            // 单线程定时执行, 30s 一次
            mScheduledExecutorService = Executors.newScheduledThreadPool(1);
            mScheduledExecutorService.scheduleAtFixedRate(this, 1, EXECUTE_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Requests with the same schema, domain, url, method and code become one record: count is the
     * number merged, times and sizes are summed. Unparsable rows are dropped with the rest.
     */
    @Override
    public synchronized void run() {
        DbHelper dbHelper = DbHelper.getInstance();
        // The whole temp table is read in one list on every run, and its size is what gets deleted
        // afterwards.
        List<String> events = dbHelper.getAllEvents(DbConstants.TABLE_TEMP_NAME_EVENT);
        if (events.size() == 0) {
            return;
        }
        // LinkedHashMap keeps keys in first-seen order, so merged records are inserted in the
        // order their first row appeared.
        Map<String, RecordItemElem> merged = new LinkedHashMap<String, RecordItemElem>();
        for (String event : events) {
            try {
                RecordItemElem item = RecordItemElem.ParseJSON(event, false);
                // Example: schema https, domain example.com, url /a, method GET and code 200 give
                // the key https|example.com|/a|GET|200. A null part appears as the text null, so
                // two rows that both lack a domain still merge.
                String key = item.getRequestinfo_schema() + "|" + item.getRequestinfo_domain() + "|"
                        + item.getRequestinfo_url() + "|" + item.getRequestinfo_method() + "|" + item.getRequestinfo_code();
                RecordItemElem total = merged.get(key);
                if (total == null) {
                    // The first row with a key becomes the running total and keeps its own time
                    // stamp and every other field; later rows add only count, time, ttfb and the
                    // two sizes. Example: counts 1 and 1 with times 120 and 80 become count 2 and
                    // time 200.
                    merged.put(key, item);
                } else {
                    total.setRequestinfo_count(total.getRequestinfo_count() + item.getRequestinfo_count());
                    total.setRequestinfo_time(total.getRequestinfo_time() + item.getRequestinfo_time());
                    total.setRequestinfo_ttfb(total.getRequestinfo_ttfb() + item.getRequestinfo_ttfb());
                    total.setRequestinfo_reqsize(total.getRequestinfo_reqsize() + item.getRequestinfo_reqsize());
                    total.setRequestinfo_ressize(total.getRequestinfo_ressize() + item.getRequestinfo_ressize());
                }
            } catch (JSONException e) {
                // A row that fails to parse is logged and skipped, but it is still counted in
                // events.size() and is deleted along with the rest.
                LogPrint.Error_Print(TAG, "JSONException : " + e);
            }
        }
        if (dbHelper.insertEvents(DbConstants.TABLE_NAME_EVENT, merged.values())) {
            // Only the number of rows read is passed, not the rows themselves, so deleteOldEvent
            // decides which rows of temp_event that count covers.
            dbHelper.deleteOldEvent(DbConstants.TABLE_TEMP_NAME_EVENT, events.size());
        }
    }
}
