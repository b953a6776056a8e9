package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One alarm message of a camera: the device's message id (RECID), the server id (SevID), the
 * alarm type and its time in seconds since 1970.
 */
public class BeanAlamRec implements Serializable {
    private int almId = 0;
    private int camId = 0;
    private int recId = 0;
    private int sevId = 0;
    private int alarmType = 0;
    private int alarmTime = 0;

    public BeanAlamRec() {
    }

    public BeanAlamRec(int camId, int recId, int sevId, int alarmType, int alarmTime) {
        this.camId = camId;
        this.recId = recId;
        this.sevId = sevId;
        this.alarmType = alarmType;
        this.alarmTime = alarmTime;
    }

    public static BeanAlamRec ReadAlarmRecFromDB(Cursor cur) {
        // These column names must exist in the cursor; getColumnIndex gives -1 for a missing one.
        BeanAlamRec rec = new BeanAlamRec(cur.getInt(cur.getColumnIndex("camid")), cur.getInt(cur.getColumnIndex("alm_recid")),
                cur.getInt(cur.getColumnIndex("alm_sevid")), cur.getInt(cur.getColumnIndex("alm_type")),
                cur.getInt(cur.getColumnIndex("alm_time")));
        // almid is set separately because the constructor takes no row id.
        rec.almId = cur.getInt(cur.getColumnIndex("almid"));
        return rec;
    }

    /**
     * Formats a time in seconds since 1970 as "yyyy-MM-dd HH:mm:ss", in UTC when bUTC is true and
     * in the local time zone otherwise.
     */
    public static String TransCTimeIntToTimeStr(int cTime, boolean bUTC) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (bUTC)
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 1000L makes the product a long. For example, 1,700,000,000 times 1000 would overflow an
        // int.
        return fmt.format(new Date(cTime * 1000L));
    }

    public int getAlmID() {
        return almId;
    }

    public void setAlmID(int almId) {
        this.almId = almId;
    }

    public int getCamID() {
        return camId;
    }

    public int getRECID() {
        return recId;
    }

    public int getSevID() {
        return sevId;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public int getAlarmTime() {
        return alarmTime;
    }
}
