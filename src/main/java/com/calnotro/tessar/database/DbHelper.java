/*
 * Wraps SQLite storage of serialized events, with one helper per database file: getInstance opens
 * the main event database and getCrashInstance opens the crash database. Each file holds both the
 * event and temp_event tables. Every method takes the table name, so callers choose the queue.
 * Rows are read back oldest first in batches of at most 1000 and trimmed from the oldest end by
 * count, so a caller can read a batch and then delete that many rows. Write methods are
 * synchronized on the helper instance; reads are not.
 */
package com.calnotro.tessar.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnotro.tessar.AppUtil;
import com.calnotro.tessar.log.LogPrint;
import com.calnotro.tessar.model.RecordItemElem;

import java.util.ArrayList;
import java.util.Collection;

public class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = "DbHelper";

    private static DbHelper instance;
    private static DbHelper crashInstance;
    /**
     * Caps how many rows one getAllEvents call returns.
     */
    private static final long MAX_UPLOAD_COUNT = 1000;

    private DbHelper(Context context) {
        super(context, DbConstants.DATABASE_NAME, null, DbConstants.DATABASE_VERSION);
    }

    private DbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public static DbHelper getInstance() {
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null) {
                    // Uses the application context from AppUtil, which must be available before
                    // the first call.
                    instance = new DbHelper(AppUtil.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static DbHelper getCrashInstance() {
        if (crashInstance == null) {
            synchronized (DbHelper.class) {
                if (crashInstance == null) {
                    crashInstance = new DbHelper(AppUtil.getApplicationContext(), DbConstants.DATABASE_CRASH_NAME,
                            DbConstants.DATABASE_CRASH_VERSION);
                }
            }
        }
        return crashInstance;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbConstants.CREATE_EVENT_TABLE_SQL);
        db.execSQL(DbConstants.CREATE_TEMP_EVENT_TABLE_SQL);
    }

    /**
     * An upgrade from version 1 creates only the temp table that version 2 added, because the
     * event table already exists. It then falls through to the default branch, which does nothing.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
                db.execSQL(DbConstants.CREATE_TEMP_EVENT_TABLE_SQL);
            default:
                break;
        }
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public synchronized long insertEvent(String tableName, String eventInfo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DbConstants.EVENT_COLUMN_EVENT_INFO, eventInfo);
        return db.insert(tableName, null, cv);
    }

    /**
     * One ContentValues is reused, since each put overwrites event_info. All rows commit together.
     * On an exception the method logs and returns false, and endTransaction without a success mark
     * rolls every insert back. An empty collection commits nothing and returns true.
     */
    public synchronized boolean insertEvents(String tableName, Collection<RecordItemElem> eventInfos) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        db.beginTransaction();
        try {
            for(RecordItemElem item: eventInfos) {
                cv.put(DbConstants.EVENT_COLUMN_EVENT_INFO, item.toJSON(false));
                db.insert(tableName, null, cv);
            }

            db.setTransactionSuccessful();
        }catch (Exception e){
            LogPrint.Error_Print("insertEvents",  "Exception : " + e);
            return false;
        }finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Returns up to 1000 event_info strings ordered by ascending id. On an error it returns
     * whatever was collected before the failure, possibly nothing. The table name is concatenated
     * into the SQL, so it should be one of the DbConstants names.
     */
    public ArrayList<String> getAllEvents(String tableName) {

        String func = "getAllEvents";

        ArrayList<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(tableName);
        sb.append(" order by ");
        sb.append(DbConstants.EVENT_COLUMN_ID);
        sb.append(" LIMIT ");
        sb.append(MAX_UPLOAD_COUNT);
        sb.append(" ;");

        SQLiteDatabase db = getReadableDatabase();
        String sql = sb.toString();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    String eventInfo = c.getString(c
                            .getColumnIndex(DbConstants.EVENT_COLUMN_EVENT_INFO));
                    list.add(eventInfo);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            LogPrint.Error_Print(func,  "Exception : " + e);
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * Deletes the num rows with the smallest ids. For example, after reading a batch of 1000, a
     * call with 1000 removes that batch, and rows inserted since then, which have larger ids,
     * remain. Errors are logged, not thrown.
     */
    public synchronized void deleteOldEvent(String tableName, long num) {

        String func = "deleteOldEvent";

        StringBuilder sb = new StringBuilder();
        sb.append("delete from ");
        sb.append(tableName);
        sb.append(" where ");
        sb.append(DbConstants.EVENT_COLUMN_ID);
        sb.append(" in (select ");
        sb.append(DbConstants.EVENT_COLUMN_ID);
        sb.append(" from ");
        sb.append(tableName);
        sb.append(" order by ");
        sb.append(DbConstants.EVENT_COLUMN_ID);
        sb.append(" LIMIT ");
        sb.append(num);
        sb.append(");");

        SQLiteDatabase db = getWritableDatabase();
        try {
            String sql = sb.toString();
            db.execSQL(sql);
        } catch (Exception e) {
            LogPrint.Error_Print(func,  "deleteOldEvent : " + e);
            e.printStackTrace();
        }
    }

    /**
     * count(*) yields one row, so the loop runs once. The result stays 0 when the query fails.
     */
    public long getCountNum(String tableName) {

        String func = "getCountNum";
        long count = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from ");
        sb.append(tableName);
        sb.append(" ; ");

        SQLiteDatabase db = getReadableDatabase();
        String sql = sb.toString();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    count = c.getLong(0);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            LogPrint.Error_Print(func,  "Exception : " + e);
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }
}
