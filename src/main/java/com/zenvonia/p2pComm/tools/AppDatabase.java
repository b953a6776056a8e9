/*
 * A single SQLite helper per application object stores cameras, media records, alarm records and
 * key/value settings in four tables created on first open. Each save method copies a bean's
 * getters into ContentValues. Each load method hands the cursor row to the bean's own reader, so
 * table columns and bean readers must agree. The cached static instance is shared by the whole
 * process. The no-argument getInstance gives null until getInstance(Context) has run.
 * queryMediaRecs is the only method that returns an open cursor; the caller must close it.
 */
package com.zenvonia.p2pComm.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.bean.BeanSysCfg;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: cameras, media records (pictures, recordings, SD-card downloads), alarm
 * records and key/value settings. Column names are the ones the beans' Read...FromDB methods read.
 */
public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Shared by both getInstance overloads. It is replaced, not reused, when a different
     * application object asks for it.
     */
    private static AppDatabase instance = null;
    private final Context appContext;

    AppDatabase(Context context) {
        super(context, "p2pcam.db", null, 1);
        appContext = context;
    }

    /**
     * One database per application; a new application (a new process) opens its own.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        // Compares application objects by identity. A second Application gets a new helper, and
        // the old helper's context is not carried over.
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new AppDatabase(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has been called at least once. Tests call it only
     * after the app has started.
     */
    public static AppDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids start at 1. That is why saveCam can treat an id of 0 as "not stored
        // yet".
        db.execSQL("CREATE TABLE cams (camid INTEGER PRIMARY KEY AUTOINCREMENT, cam_name TEXT, cam_uid TEXT,"
                + " cam_user TEXT, cam_pwd TEXT, cam_type INTEGER, cam_imgpath TEXT, cam_param TEXT, cam_status INTEGER)");
        db.execSQL("CREATE TABLE mediarec (mdid INTEGER PRIMARY KEY AUTOINCREMENT, camid INTEGER, cam_name TEXT,"
                + " rec_path TEXT, rec_time TEXT, rec_type INTEGER, format_type INTEGER, rec_status INTEGER,"
                + " rec_phid INTEGER, rec_sevid INTEGER)");
        db.execSQL("CREATE TABLE alarmrec (almid INTEGER PRIMARY KEY AUTOINCREMENT, camid INTEGER, alm_recid INTEGER,"
                + " alm_sevid INTEGER, alm_type INTEGER, alm_time INTEGER)");
        // The UNIQUE key is what makes saveSysCfg's CONFLICT_REPLACE overwrite an existing setting
        // instead of adding a second row for the same key.
        db.execSQL("CREATE TABLE syscfg (cfgid INTEGER PRIMARY KEY AUTOINCREMENT, cfg_key TEXT UNIQUE, cfg_value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database, creating its tables on the first run.
     */
    public void init() {
        getWritableDatabase();
    }

    /**
     * Never null: a key that was never saved gives a setting with an empty value and id 0.
     */
    public BeanSysCfg getSysCfg(String key) {
        // The key is bound as a parameter, so quotes in it need no escaping.
        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM syscfg WHERE cfg_key = ?", new String[]{key});
        BeanSysCfg cfg;
        if (cur.moveToFirst()) {
            cfg = BeanSysCfg.ReadSysConfigFromDB(cur);
        } else {
            cfg = new BeanSysCfg();
            cfg.m_strKey = key;
        }
        cur.close();
        return cfg;
    }

    public void saveSysCfg(BeanSysCfg cfg) {
        ContentValues values = new ContentValues();
        values.put("cfg_key", cfg.m_strKey);
        values.put("cfg_value", cfg.m_strValue);
        // REPLACE deletes the old row and inserts a new one. With AUTOINCREMENT, the id stored
        // back into the bean therefore changes on every save of an existing key. It becomes -1 if
        // the insert fails.
        cfg.m_nCfgID = (int) getWritableDatabase().insertWithOnConflict("syscfg", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<BeanCam> loadCams() {
        List<BeanCam> cams = new ArrayList<>();
        // Ordering by camid returns cameras in the order they were first saved.
        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM cams ORDER BY camid", null);
        while (cur.moveToNext())
            cams.add(BeanCam.ReadCamFromDB(cur));
        cur.close();
        return cams;
    }

    /**
     * Inserts a camera with id 0 and gives it its new id; updates any other.
     */
    public void saveCam(BeanCam cam) {
        ContentValues values = new ContentValues();
        values.put("cam_name", cam.getName());
        values.put("cam_uid", cam.getUID());
        values.put("cam_user", cam.getUser());
        values.put("cam_pwd", cam.getPwd());
        values.put("cam_type", cam.getCamType());
        values.put("cam_imgpath", cam.getImagePath());
        values.put("cam_param", cam.getParams());
        values.put("cam_status", cam.getStatus());
        // insert returns the new rowid, or -1 on failure. That value is narrowed to int and
        // written back to the bean, so a later save of the same bean becomes an update.
        if (cam.getID() == 0)
            cam.setID((int) getWritableDatabase().insert("cams", null, values));
        else
            getWritableDatabase().update("cams", values, "camid = ?", new String[]{String.valueOf(cam.getID())});
    }

    public void deleteCam(int camId) {
        String[] args = new String[]{String.valueOf(camId)};
        getWritableDatabase().delete("cams", "camid = ?", args);
        // Alarm records tied to the same camid are removed along with the camera.
        getWritableDatabase().delete("alarmrec", "camid = ?", args);
    }

    /**
     * Used by both insert and update, so the two always write the same nine columns.
     */
    ContentValues mediaValues(BeanMediaRec rec) {
        ContentValues values = new ContentValues();
        values.put("camid", rec.getCamID());
        values.put("cam_name", rec.getCamName());
        values.put("rec_path", rec.getMediaPath());
        values.put("rec_time", rec.getMediaTime());
        values.put("rec_type", rec.getMediaType());
        values.put("format_type", rec.getMediaFormat());
        values.put("rec_status", rec.getStatus());
        values.put("rec_phid", rec.getPHID());
        values.put("rec_sevid", rec.getSevID());
        return values;
    }

    /**
     * Returns the new record's id.
     */
    public long insertMediaRec(BeanMediaRec rec) {
        return getWritableDatabase().insert("mediarec", null, mediaValues(rec));
    }

    public void updateMediaRec(BeanMediaRec rec) {
        // Matches on the bean's mdid, so the record must already have been inserted and its id set
        // on the bean.
        getWritableDatabase().update("mediarec", mediaValues(rec), "mdid = ?", new String[]{String.valueOf(rec.getMDID())});
    }

    public void deleteMediaRec(int mdid) {
        getWritableDatabase().delete("mediarec", "mdid = ?", new String[]{String.valueOf(mdid)});
    }

    public Cursor queryMediaRecs(int recType, int camId, int status) {
        // A row is returned only when all three values match exactly. The caller owns the returned
        // cursor and must close it.
        return getReadableDatabase().rawQuery("SELECT * FROM mediarec WHERE rec_type = ? AND camid = ? AND rec_status = ? ORDER BY mdid",
                new String[]{String.valueOf(recType), String.valueOf(camId), String.valueOf(status)});
    }

    public void insertAlarmRec(BeanAlamRec rec) {
        ContentValues values = new ContentValues();
        values.put("camid", rec.getCamID());
        values.put("alm_recid", rec.getRECID());
        values.put("alm_sevid", rec.getSevID());
        values.put("alm_type", rec.getAlarmType());
        values.put("alm_time", rec.getAlarmTime());
        // The rowid is narrowed to int and stored as the record's id. It is -1 if the insert
        // failed.
        rec.setAlmID((int) getWritableDatabase().insert("alarmrec", null, values));
    }

    /**
     * The camera's alarm record with the highest message id, or null when it has none.
     */
    public BeanAlamRec getLastAlarmRec(int camId) {
        // Sorting on alm_recid rather than the row id picks the highest message id, even when
        // records were inserted out of order. LIMIT 1 keeps only that row.
        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM alarmrec WHERE camid = ? ORDER BY alm_recid DESC LIMIT 1",
                new String[]{String.valueOf(camId)});
        BeanAlamRec rec = cur.moveToFirst() ? BeanAlamRec.ReadAlarmRecFromDB(cur) : null;
        cur.close();
        return rec;
    }
}
