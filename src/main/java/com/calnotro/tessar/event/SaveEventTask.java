/*
 * Queues each record on a private single-thread executor. There it is filled in by
 * EventUtil.updateEvent and written as one-line JSON to event or to temp_event, in the order the
 * calls were made. Every instance owns its own thread.
 */
package com.calnotro.tessar.event;

import com.calnotro.tessar.database.DbConstants;
import com.calnotro.tessar.database.DbHelper;
import com.calnotro.tessar.model.RecordItemElem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores records on one background thread, so callers never wait for the database.
 */
public class SaveEventTask {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // 存入 event 表
    public void putEvent(RecordItemElem item) {
        save(DbConstants.TABLE_NAME_EVENT, item);
    }

    // 可以合并的记录存入 temp_event 表
    public void putTempEvent(RecordItemElem item) {
        save(DbConstants.TABLE_TEMP_NAME_EVENT, item);
    }

    private void save(final String tableName, final RecordItemElem item) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Filling happens on the worker thread, so the device, battery and location values
                // reflect the moment the task runs, not the moment putEvent was called.
                EventUtil.updateEvent(item);
                // The record is serialised after it is filled; if toJSON fails, the empty string
                // it returns is what gets passed to insertEvent.
                DbHelper.getInstance().insertEvent(tableName, item.toJSON(false));
            }
        });
    }
}
