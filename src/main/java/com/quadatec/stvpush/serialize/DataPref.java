/*
 * Keeps the push client's device id, registration id, registration expiry and last sync timestamp
 * in the private SharedPreferences file StvPush. A process-wide singleton opens the file and its
 * editor lazily on first use. Every setter writes through one shared editor and commits at once,
 * returning whether the write succeeded.
 */
package com.quadatec.stvpush.serialize;

import android.content.Context;
import android.content.SharedPreferences;

public class DataPref {
    private static final String CACHE_NAME = "StvPush";
    private static DataPref sInstance;
    private SharedPreferences mPref;
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    private static final int DEV_OTHER = 0x00;
    private static final int DEV_PHONE = 0x01;

    private static String DEV_TYPE = "DEV_TYPE";
    private static String SYNC_TIMESTAMP = "SYNC_TIMESTAMP";

    private static final String REG_ID = "REG_ID";
    private static final String REG_ID_EXPIRE = "REG_ID_EXPIRE";
    private static final String DEVICE_ID = "DEVICE_ID";

    private DataPref(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls create one instance; the context from the first
     * call is kept and later contexts are ignored.
     */
    public synchronized static DataPref getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new DataPref(context);
        }

        return sInstance;
    }

    private SharedPreferences getSharedPreferences() {
        if (null == mPref) {
            mPref = mContext.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        }

        return mPref;
    }

    /**
     * One editor is created and reused by all setters; since each setter commits right after its
     * put, no change is left pending between calls.
     */
    private SharedPreferences.Editor getEditor() {
        if (null == mEditor) {
            mEditor = getSharedPreferences().edit();
        }

        return mEditor;
    }

    public String getDeviceId() {
        // Null until setDeviceId has stored a value; getRegId works the same way, and the long
        // getters return 0 when nothing was saved.
        return getSharedPreferences().getString(DEVICE_ID, null);
    }

    public int getDevType() {
        return 10;
    }

    public long getSyncTimeStamp() {
        return getSharedPreferences().getLong(SYNC_TIMESTAMP, 0);
    }

    public boolean setDevType(int dev) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(DEV_TYPE, dev);
        // commit writes to disk synchronously on the calling thread and returns false if the write
        // failed.
        return editor.commit();
    }

    public String getRegId() {
        return getSharedPreferences().getString(REG_ID, null);
    }

    public boolean setDeviceId(String deviceId) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(DEVICE_ID, deviceId);
        return editor.commit();
    }

    public boolean setRegId(String regId) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(REG_ID, regId);
        return editor.commit();
    }

    public long getRegIdExpire() {
        return getSharedPreferences().getLong(REG_ID_EXPIRE, 0);
    }

    public boolean setRegIdExpire(long expire) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(REG_ID_EXPIRE, expire);
        return editor.commit();
    }

    public boolean setSyncTimeStamp(long timestamp) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(SYNC_TIMESTAMP, timestamp);
        return editor.commit();
    }
}
