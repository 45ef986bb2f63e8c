/*
 * Opens the frequency SQLite database and defines its single table. Any schema version change,
 * upward or downward, drops the table and recreates it empty, so stored rows do not survive a
 * version change; resetDatabase does the same on demand.
 */
package com.velrilio.sdk.strategy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class FrequencyDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "wm_frequency.db";
    public static final String TABLE_NAME = "table_frequency";
    public static final int DB_VERSION = 2;

    public FrequencyDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * 重置数据库
     */
    public void resetDatabase() {
        recreateTable(getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns: an autoincrement id, the channel id as an integer, two placement ids as text,
        // month, day and hour as integers and a timestamp integer, all named through
        // FrequencyColumns.
        StringBuffer createTable = new StringBuffer();
        createTable.append("create table " + TABLE_NAME + " (");
        createTable.append("_id integer primary key autoincrement,");
        createTable.append(FrequencyColumns.CHANNEL_ID + " integer,");
        createTable.append(FrequencyColumns.TB_PLACEMENT_ID + " text,");
        createTable.append(FrequencyColumns.PLACEMENT_ID + " text,");
        createTable.append(FrequencyColumns.MONTH + " integer,");
        createTable.append(FrequencyColumns.DAY + " integer,");
        createTable.append(FrequencyColumns.HOUR + " integer,");
        createTable.append(FrequencyColumns.TIME_STAMP + " integer)");
        db.execSQL(createTable.toString());
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(FrequencyDbHelper.class.getName(), "onDowngrade database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        recreateTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(FrequencyDbHelper.class.getName(), "onUpgrade database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        recreateTable(db);
    }

    private void recreateTable(SQLiteDatabase db) {
        // Dropping first lets the plain create statement in onCreate run without failing on an
        // existing table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Column names used by the schema; BaseColumns supplies the _id name that matches the primary
     * key.
     */
    public class FrequencyColumns implements BaseColumns {
        public static final String CHANNEL_ID = "channelId";
        public static final String TB_PLACEMENT_ID = "tbPlacementId";
        public static final String PLACEMENT_ID = "placementId";
        public static final String MONTH = "month";
        public static final String DAY = "day";
        public static final String HOUR = "hour";
        public static final String TIME_STAMP = "tameStamp";
    }
}
