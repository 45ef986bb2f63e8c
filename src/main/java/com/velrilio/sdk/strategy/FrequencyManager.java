/*
 * Stores one SQLite row per ad show and answers frequency questions from those rows. Counts cover
 * the current calendar month and day, optionally narrowed to the current hour; last-show queries
 * take the largest stored timestamp. Rows are matched in one of two ways: by channel id plus
 * channel placement id, or by aggregate placement id. Each public query chooses one of these
 * selections, and count or lastTime then appends its own conditions. The single instance opens its
 * database helper lazily on first use, with the context from ClientMetadata, so that context must
 * exist before the first add or query. Database errors are logged and read as zero.
 */
package com.velrilio.sdk.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.strategy.FrequencyDbHelper.FrequencyColumns;

import java.util.Calendar;

/**
 * 频次控制：记录每次展示，按渠道广告位和聚合广告位统计当天、当小时的展示次数
 */
public class FrequencyManager {

    private static volatile FrequencyManager instance;
    private FrequencyDbHelper dbHelper;

    private FrequencyManager() {
    }

    public static FrequencyManager getInstance() {
        if (instance == null) {
            synchronized (FrequencyManager.class) {
                if (instance == null) {
                    instance = new FrequencyManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the helper on the first call only; later calls reuse it and return its writable
     * database.
     */
    private SQLiteDatabase getDatabase() {
        if (dbHelper == null) {
            dbHelper = new FrequencyDbHelper(ClientMetadata.getInstance().getContext());
        }
        return dbHelper.getWritableDatabase();
    }

    /**
     * 记录一次展示
     */
    public synchronized void add(FreEntity entity) {
        // A null entity records nothing.
        if (entity == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(FrequencyColumns.CHANNEL_ID, entity.getChannelId());
            // Null placement ids are stored as empty strings. The queries also map null to empty,
            // so these rows still match their "=?" selections, which a SQL NULL never would.
            values.put(FrequencyColumns.TB_PLACEMENT_ID, nullToEmpty(entity.getTbPlacementId()));
            values.put(FrequencyColumns.PLACEMENT_ID, nullToEmpty(entity.getPlacementId()));
            values.put(FrequencyColumns.MONTH, entity.getMonth());
            values.put(FrequencyColumns.DAY, entity.getDay());
            values.put(FrequencyColumns.HOUR, entity.getHour());
            values.put(FrequencyColumns.TIME_STAMP, entity.getTimeStamp());
            getDatabase().insert(FrequencyDbHelper.TABLE_NAME, null, values);
        } catch (Throwable e) {
            WMLogUtil.e("FrequencyManager add error: " + e.getMessage());
        }
    }

    /**
     * 渠道广告位当天的展示次数
     */
    public int getDayCount(int channelId, String unitId) {
        // Selects by channel id and channel placement id; false makes the count span the whole
        // current day instead of the current hour.
        return count(unitSelection(), unitArgs(channelId, unitId), false);
    }

    /**
     * 渠道广告位当前小时的展示次数
     */
    public int getHourCount(int channelId, String unitId) {
        return count(unitSelection(), unitArgs(channelId, unitId), true);
    }

    /**
     * 渠道广告位最近一次展示的时间（毫秒），没有为0
     */
    public long getLastShowTime(int channelId, String unitId) {
        // Unlike count, no month or day condition is added, so this looks at every stored show of
        // the unit.
        return lastTime(unitSelection(), unitArgs(channelId, unitId));
    }

    /**
     * 聚合广告位当天的展示次数
     */
    public int getPlacementDayCount(String placementId) {
        // Matches on the aggregate placement id only, so shows from every channel under it are
        // counted together.
        return count(FrequencyColumns.TB_PLACEMENT_ID + "=?", new String[]{nullToEmpty(placementId)}, false);
    }

    /**
     * 聚合广告位当前小时的展示次数
     */
    public int getPlacementHourCount(String placementId) {
        return count(FrequencyColumns.TB_PLACEMENT_ID + "=?", new String[]{nullToEmpty(placementId)}, true);
    }

    /**
     * 聚合广告位最近一次展示的时间（毫秒），没有为0
     */
    public long getPlacementLastShowTime(String placementId) {
        return lastTime(FrequencyColumns.TB_PLACEMENT_ID + "=?", new String[]{nullToEmpty(placementId)});
    }

    private static String unitSelection() {
        return FrequencyColumns.CHANNEL_ID + "=? and " + FrequencyColumns.PLACEMENT_ID + "=?";
    }

    private static String[] unitArgs(int channelId, String unitId) {
        // rawQuery binds every argument as text, so channel 3 and unit "u1" become {"3", "u1"}, in
        // the same order as the placeholders in unitSelection.
        return new String[]{String.valueOf(channelId), nullToEmpty(unitId)};
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Appends month and day conditions, plus hour when currentHour is true, to the given
     * selection. It grows the argument array to match, so the placeholders and the arguments stay
     * aligned in order.
     */
    private synchronized int count(String selection, String[] args, boolean currentHour) {
        Calendar calendar = Calendar.getInstance();
        String where = selection + " and " + FrequencyColumns.MONTH + "=? and " + FrequencyColumns.DAY + "=?";
        // Two extra slots hold month and day, and a third holds the hour; with the two unit
        // arguments, an hourly query binds five values.
        int extra = currentHour ? 3 : 2;
        String[] whereArgs = new String[args.length + extra];
        System.arraycopy(args, 0, whereArgs, 0, args.length);
        // Calendar.MONTH is zero based, so one is added: in March it returns 2 and "3" is bound.
        whereArgs[args.length] = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        whereArgs[args.length + 1] = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (currentHour) {
            where += " and " + FrequencyColumns.HOUR + "=?";
            // HOUR_OF_DAY runs from 0 to 23, so 2:30 pm binds "14".
            whereArgs[args.length + 2] = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        }
        Cursor cursor = null;
        try {
            // count(*) always yields exactly one row, so moveToFirst fails only if the query
            // itself fails.
            cursor = getDatabase().rawQuery("select count(*) from " + FrequencyDbHelper.TABLE_NAME + " where " + where, whereArgs);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            WMLogUtil.e("FrequencyManager count error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only after a logged failure.
        return 0;
    }

    private synchronized long lastTime(String selection, String[] args) {
        Cursor cursor = null;
        try {
            // Uses the selection and arguments exactly as given, with no date narrowing.
            cursor = getDatabase().rawQuery("select max(" + FrequencyColumns.TIME_STAMP + ") from " + FrequencyDbHelper.TABLE_NAME + " where " + selection, args);
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Throwable e) {
            WMLogUtil.e("FrequencyManager lastTime error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }
}
