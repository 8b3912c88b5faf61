/*
 * Names the two SQLite database files, their schema versions and the event tables used by
 * DbHelper. Both tables share one shape: an integer primary key id and a text event_info column
 * holding one serialized event.
 */
package com.calnotro.tessar.database;

public interface DbConstants {

    public final static String DATABASE_NAME = "tessar_info_new.db";
    /**
     * Version 2 matches onUpgrade, which adds the temp table when upgrading from version 1.
     */
    public final static int DATABASE_VERSION = 2;

    public final static String DATABASE_CRASH_NAME = "crash_info.db";
    public final static int DATABASE_CRASH_VERSION = 1;

    /**
     * Also used as the table name inside the crash database, which gets the same schema.
     */
    public final static String TABLE_NAME_EVENT = "event";
    public final static String EVENT_COLUMN_ID = "id";
    public final static String EVENT_COLUMN_EVENT_INFO = "event_info";

    public final static String TABLE_TEMP_NAME_EVENT = "temp_event";

    public final static String CREATE_EVENT_TABLE_SQL =
                    "CREATE TABLE " + TABLE_NAME_EVENT + " (" +
                            EVENT_COLUMN_ID +  " INTEGER PRIMARY KEY," +
                            EVENT_COLUMN_EVENT_INFO + " TEXT" + ");";
    //可以合并的日志，先放到临时表里
    public final static String CREATE_TEMP_EVENT_TABLE_SQL =
                    "CREATE TABLE " + TABLE_TEMP_NAME_EVENT + " (" +
                            EVENT_COLUMN_ID +  " INTEGER PRIMARY KEY," +
                            EVENT_COLUMN_EVENT_INFO + " TEXT" + ");";
}
