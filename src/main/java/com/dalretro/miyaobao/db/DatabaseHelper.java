/*
 * Creates and migrates the app's SQLite file MIYAOBAODB.db with six tables: login URLs,
 * certificate info, a token, system info, a business log and a certificate list. SQLiteOpenHelper
 * calls onCreate when the file does not exist yet, and onUpgrade when the stored version is below
 * the requested one. onCreate already builds the latest schema, so the upgradeToVersionTo methods
 * only run on files made by older versions. The table-name constants are public so code outside
 * the class can refer to the same names.
 */
package com.dalretro.miyaobao.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String LOGIN_TABLE = "LogInfo";
    public static final String CERT_TABLE = "CertInfo";
    public static final String TOKEN_TABLE = "TokenInfo";
    public static final String SYSTEM_TABLE = "SystemInfo";
	public static final String LOG_TABLE = "BusinessLog";
	public static final String CERTLIST_TABLE = "CertList";
    private static final String DATABASE_NAME = "MIYAOBAODB.db";
    /**
     * Must match the highest upgrade step: raising it to 5 needs a case 4 in onUpgrade and the
     * same change in onCreate, since a fresh install never runs the upgrade steps.
     */
    private static final int DATABASE_VERSION = 4;

    //构造函数，调用父类SQLiteOpenHelper的构造函数
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
       super(context, name, factory, version, errorHandler);
    }
    /**
     * These two constructors let the caller pick the file name and version instead of the fixed
     * MIYAOBAODB.db and 4, so the onUpgrade steps follow whatever version is passed.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //该函数是在第一次创建的时候执行，实际上是第一次得到SQLiteDatabase对象的时候才调用
    @Override
    public void onCreate(SQLiteDatabase db) {
       StringBuffer loginBuffer = new StringBuffer();
       loginBuffer.append("CREATE TABLE ")
              .append("[" + LOGIN_TABLE + "] (")
              .append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
              .append("[url] TEXT,")
              .append("[checkurl] TEXT,")
              .append("[systime] TEXT,")
              .append("[sysinfo] TEXT)");

        StringBuffer certInfoBuffer = new StringBuffer();
        certInfoBuffer.append("CREATE TABLE ")
                .append("[" + CERT_TABLE + "] (")
                .append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
                .append("[certsn] TEXT,")
                .append("[certtype] TEXT,")
                .append("[certalg] TEXT,")
                .append("[idcard] TEXT)");

        StringBuffer tokenBuffer = new StringBuffer();
        // BaseColumns._ID is the same "_id" name the other tables use, but here without
        // AUTOINCREMENT, so SQLite may reuse the id of a deleted row.
        tokenBuffer.append("CREATE TABLE " + TOKEN_TABLE + " (")
            .append(BaseColumns._ID + " INTEGER PRIMARY KEY,")
            .append("token TEXT);");

        StringBuffer systemInfoBuffer = new StringBuffer();
        systemInfoBuffer.append("CREATE TABLE ")
                         .append("[" + SYSTEM_TABLE + "] (")
                         .append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
                         .append("[sysflag] TEXT,")
                         .append("[sysname] TEXT)");

		// BusinessLog's _id is plain TEXT with no key constraint, so the schema neither generates
		// nor enforces unique ids for these rows.
		StringBuffer logInfoBuffer = new StringBuffer();
		logInfoBuffer.append("CREATE TABLE ")
				.append("[" + LOG_TABLE + "] (")
				.append("[_id] TEXT,")
				.append("[certsn] TEXT,")
				.append("[sysname] TEXT,")
				.append("[optname] TEXT,")
				.append("[busdes] TEXT,")
				.append("[opttype] TEXT,")
				.append("[opttime] TEXT,")
				.append("[isup] TEXT)");

		StringBuffer certListInfoBuffer = new StringBuffer();
		certListInfoBuffer.append("CREATE TABLE ")
				.append("[" + CERTLIST_TABLE + "] (")
				.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
				.append("[certSN] TEXT,")
				.append("[certCN] TEXT,")
				.append("[notBefore] TEXT,")
				.append("[notAfter] TEXT)");

       // The six statements run in order inside one try, so if one fails the tables after it are
       // not created and the exception is not passed on.
       try {
           //执行建表语句
           db.execSQL(loginBuffer.toString());
           db.execSQL(certInfoBuffer.toString());
           db.execSQL(tokenBuffer.toString());
           db.execSQL(systemInfoBuffer.toString());
		   db.execSQL(logInfoBuffer.toString());
		   db.execSQL(certListInfoBuffer.toString());
       } catch (Exception e) {
          e.getMessage();
       }
    }

    //数据库版本升高时调用，逐个版本执行升级，出错即停止
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each pass i moves the schema from version i to i+1; for example oldVersion 2 and
        // newVersion 4 run case 2 (system, log and list tables) and then case 3 (idcard column).
        for (int i = oldVersion; i < newVersion; i++) {
            try {
                switch (i) {
                    case 1:
                        upgradeToVersionTo2(db);
                        break;
                    case 2:
                        upgradeToVersionTo3(db);
                        break;
                    case 3:
                        upgradeToVersionTo4(db);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.getMessage();
                return;
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Version 2 added the token table, with the same statement onCreate uses.
     */
    public void upgradeToVersionTo2(SQLiteDatabase db) {
        StringBuffer tokenBuffer = new StringBuffer();
        tokenBuffer.append("CREATE TABLE " + TOKEN_TABLE + " (")
                .append(BaseColumns._ID + " INTEGER PRIMARY KEY,")
                .append("token TEXT);");
        db.execSQL(tokenBuffer.toString());
    }

    /**
     * Each of the three execSQL calls runs on its own, so an exception in a later one leaves the
     * earlier tables in place and onUpgrade stops.
     */
    public void upgradeToVersionTo3(SQLiteDatabase db) {
        StringBuffer systemInfoBuffer = new StringBuffer();
        systemInfoBuffer.append("CREATE TABLE ")
                .append("[" + SYSTEM_TABLE + "] (")
                .append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
                .append("[sysflag] TEXT,")
                .append("[sysname] TEXT)");

        db.execSQL(systemInfoBuffer.toString());

        StringBuffer logInfoBuffer = new StringBuffer();
        logInfoBuffer.append("CREATE TABLE ")
                .append("[" + LOG_TABLE + "] (")
                .append("[_id] TEXT,")
				.append("[certsn] TEXT,")
                .append("[sysname] TEXT,")
                .append("[optname] TEXT,")
                .append("[busdes] TEXT,")
                .append("[opttype] TEXT,")
                .append("[opttime] TEXT,")
                .append("[isup] TEXT)");

        db.execSQL(logInfoBuffer.toString());

		StringBuffer certListInfoBuffer = new StringBuffer();
		certListInfoBuffer.append("CREATE TABLE ")
				.append("[" + CERTLIST_TABLE + "] (")
				.append("[_id] TEXT,")
				.append("[certSN] TEXT,")
				.append("[certCN] TEXT,")
				.append("[notBefore] TEXT,")
				.append("[notAfter] TEXT)");
		db.execSQL(certListInfoBuffer.toString());
    }

    /**
     * Existing rows get NULL in the new idcard column; onCreate already declares this column,
     * which is why this step only runs for older files.
     */
    public void upgradeToVersionTo4(SQLiteDatabase db) {
        StringBuffer certInfoBuffer = new StringBuffer();
        certInfoBuffer.append("ALTER TABLE " + CERT_TABLE + " ")
                .append("ADD COLUMN " + "idcard TEXT");
        db.execSQL(certInfoBuffer.toString());
    }
}
