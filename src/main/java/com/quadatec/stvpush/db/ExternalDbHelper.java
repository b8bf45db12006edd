/*
 * Opens one SQLite database file in the directory returned by StorageUtils.getDbDir and makes sure
 * its four tables exist. getDatabase builds the single helper on first call. The helper's
 * constructor creates the file if it is absent, opens it, runs checkUpdate against the stored
 * schema version, writes the current version, and then issues CREATE TABLE IF NOT EXISTS for each
 * table. The open handle and the file are kept in static fields that every caller shares. If the
 * constructor's IOException path leaves the handle null, getDatabase reopens the database from the
 * file path. The KEY_ and TABLE_ constants are the names callers use to build queries against
 * these tables.
 */
package com.quadatec.stvpush.db;

import android.database.sqlite.SQLiteDatabase;

import com.quadatec.stvpush.util.LogUtils;
import com.quadatec.stvpush.util.StorageUtils;

import java.io.File;
import java.io.IOException;

/**
 * Opens the push database file located in the directory given by
 * {@link StorageUtils#getDbDir()} and creates its tables on first use.
 */
public class ExternalDbHelper {

    /**
     * Set once by getDatabase and never cleared. Its only job is to make sure the constructor runs
     * a single time.
     */
    private static ExternalDbHelper sInstance;

    /**
     * A shared handle returned to every caller. The constructor assigns it, and getDatabase also
     * assigns it as a fallback when it is still null.
     */
    private static SQLiteDatabase database;
    private static File dbFile;
    private final static String DB_NAME = "Push.db";
    private final static int DB_VERSION = 5;

    public static final String TABLE_PUSH_MSG = "PushMsg";

    public static final String TABLE_REGISTER_MSG = "RegisterInfo";

    public static final String TABLE_FORWARD_APP = "ForwardAppInfo";

    public static final String TABLE_HB_DATA = "HbData";

    public static final String KEY_ID = "id";

    public static final String KEY_MSG_ID = "msg_id";

    public static final String KEY_REG_ID = "reg_id";

    public static final String KEY_PKG = "pkg";

    public static final String KEY_CONTENT = "content";

    public static final String KEY_TRY_COUNT = "try_count";

    public static final String KEY_APP_ID = "app_id";

    public static final String KEY_APP_KEY = "app_key";

    public static final String KEY_TOKEN = "token";

    public static final String KEY_SDK_VERSION = "sdk_version";

    public static final String KEY_REG_STATUS = "reg_status";

    public static final String KEY_SERVICE_ID = "serviceid";

    public static final String KEY_NETWORK_TYPE = "network_type";

    public static final String KEY_HB_INTERVAL = "hb_interval";

    public static final String KEY_STATUS = "status";

    public static final String KEY_EXPIRE = "expire";

    public static final String KEY_TIMESTAMP = "timestamp";

    public static final String KEY_MSG_TYPE = "msg_type";

    public static final String KEY_LAST_SEND = "last_send";

    /**
     * The file is created if it does not exist yet, then opened, upgraded and given the tables it
     * lacks, so a file left by an older version or an interrupted first launch is completed too.
     */
    private ExternalDbHelper() {
        String dbDir = StorageUtils.getDbDir();
        // No separator is inserted here, so the directory string must already end with one. For
        // example, "/data/x/db/" gives "/data/x/db/Push.db".
        String dbPath = dbDir + DB_NAME;
        LogUtils.i("db path:" + dbPath);

        dbFile = new File(dbPath);
        try {
            if (!dbFile.exists()) {
                dbFile.createNewFile();
            }
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            // checkUpdate must run before setVersion because it reads the old version. Called
            // after setVersion, it would always see 5 and skip its work.
            checkUpdate();
            // A brand-new file reports version 0 until this line runs, so checkUpdate treats it as
            // an old file.
            database.setVersion(DB_VERSION);
            // Because every statement uses IF NOT EXISTS, these calls do nothing on a file that
            // already has the tables. That is why they can run on every construction.
            createPushMsgTable(database);
            createRegisterInfoTable(database);
            createForwardTable(database);
            createHbTable(database);
        } catch (IOException e) {
            LogUtils.e(e);
        }
    }

    /**
     * create pushMsg table
     */
    public void createPushMsgTable(SQLiteDatabase db) {
        // create table PushMsg
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_PUSH_MSG);
        sb.append(" (id integer primary key AUTOINCREMENT,");
        sb.append("msg_id INT4,");
        sb.append("msg_type INT4,");
        sb.append("reg_id TEXT,");
        sb.append("pkg TEXT,");
        sb.append("content TEXT,");
        sb.append("try_count INTEGER,");
        sb.append("status INTEGER,");
        sb.append("expire INT4,");
        sb.append("timestamp timestamp,");
        sb.append("last_send INT4)");
        db.execSQL(sb.toString());
    }

    /**
     * create Register table
     */
    public void createRegisterInfoTable(SQLiteDatabase db) {
        // create table RegisterInfo
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_REGISTER_MSG);
        sb.append(" (");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT,");
        // The UNIQUE constraints on app_id and pkg mean each app id and each package can occupy at
        // most one row. An insert that repeats one of them hits a constraint conflict.
        sb.append("app_id TEXT UNIQUE, app_key TEXT, ");
        sb.append("token TEXT, pkg TEXT UNIQUE, sdk_version INTEGER,");
        sb.append("timestamp LONG,");
        // Rows inserted without a registration status or message id get 0 for these columns
        // instead of null.
        sb.append("reg_status INTEGER NOT NULL DEFAULT 0,");
        sb.append("reg_id TEXT,");
        sb.append("msg_id INTEGER NOT NULL DEFAULT 0)");
        db.execSQL(sb.toString());
    }

    /**
     * create forward table
     */
    public void createForwardTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_FORWARD_APP);
        sb.append(" (");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT,");
        // Both pkg and serviceid are unique, so each package and each service id maps to at most
        // one forward row.
        sb.append("pkg TEXT UNIQUE,");
        sb.append("sdk_version INTEGER,");
        sb.append("serviceid TEXT UNIQUE)");
        db.execSQL(sb.toString());
    }

    /**
     * create hb_data table
     */
    public void createHbTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_HB_DATA);
        sb.append(" (");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT,");
        // network_type is unique, so each network type holds a single heartbeat row.
        sb.append("network_type TEXT UNIQUE,");
        sb.append("hb_interval INTEGER,");
        sb.append("timestamp LONG)");
        db.execSQL(sb.toString());
    }

    /**
     * Runs its body only when the stored version is below 2, which includes a new file at 0. The
     * constructor creates the same tables again afterwards, which is harmless because of IF NOT
     * EXISTS.
     */
    private void checkUpdate() {
        int oldVer = database.getVersion();
        if (oldVer < 2) {
            createForwardTable(database);
            createHbTable(database);
        }
    }

    /**
     * Synchronized, so concurrent first calls build only one helper. The first call pays for file
     * creation and table setup.
     */
    public synchronized static SQLiteDatabase getDatabase() {
        if (null == sInstance) {
            sInstance = new ExternalDbHelper();
        }
        if (null == database) {
            if (null == dbFile) {
                String dbDir = StorageUtils.getDbDir();
                String dbPath = dbDir + DB_NAME;
                dbFile = new File(dbPath);
            }
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        }
        return database;
    }
}
