/*
 * Frequency-control record stamped with the time it was created. The constructor reads a single
 * Calendar instance in the default time zone, so the timestamp, month, day and hour all describe
 * the same moment.
 */
package com.velrilio.sdk.models;

import java.util.Calendar;

/**
 * 频控记录：一次广告展示的渠道、聚合广告位、渠道广告位和时间
 */
public class FreEntity {

    private final int channelId;
    private final String tbPlacementId;
    private final String placementId;
    private final int month;
    private final int day;
    private final int hour;
    private final long timeStamp;

    public FreEntity(int channelId, String tbPlacementId, String placementId) {
        this.channelId = channelId;
        this.tbPlacementId = tbPlacementId;
        this.placementId = placementId;
        Calendar calendar = Calendar.getInstance();
        this.timeStamp = calendar.getTimeInMillis();
        // Calendar months start at 0, so adding 1 gives a range of 1 to 12; for example, March is
        // stored as 3.
        this.month = calendar.get(Calendar.MONTH) + 1;
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY uses the 24-hour clock, from 0 to 23.
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getChannelId() {
        return channelId;
    }

    public String getTbPlacementId() {
        return tbPlacementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
