/*
 * Wraps one writable SQLite database, opened through DatabaseHelper in the constructor, and maps
 * four tables to data objects: CertInfo, LogInfo (LogoutData), BusinessLog and SystemInfo. Every
 * insert helper and updateBusinessLog run inside a transaction and catch every exception, so a
 * failed write returns normally with nothing committed. The plain update and delete calls have no
 * such wrapping. The shared SQLiteQueryBuilder has its table set before each query that uses it.
 * closeDB must come last, since every method reuses the same handle.
 */
package com.dalretro.miyaobao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.dalretro.miyaobao.data.BusinessLog;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.data.LogoutData;
import com.dalretro.miyaobao.data.SystemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库管理类，提供数据库操作相关的方法
 */
public class DBManager {
	/**
	 * 操作数据库的类
	 */
	private DatabaseHelper helper;
	/**
	 * 数据库
	 */
	private SQLiteDatabase db;

	/**
	 * sql创建者
	 */
	private SQLiteQueryBuilder qb;

	/**
	 * 初始化这个类
	 * 
	 * @param context
	 */
	public DBManager(Context context) {

		// Opened once here; every method below reuses this handle until closeDB.
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		qb = new SQLiteQueryBuilder();

	}

	// /////////////////////////////////////////////////CertInfo///////////////////////////////////////////

	/**
	 * 插入一条证书信息
	 * 
	 * @param certInfo
	 */
	public void addCertInfo(CertInfo certInfo) {
		// 开始事务
		db.beginTransaction();
		try {
			// Values bind by position. The leading null fills the first column, and the four
			// values must line up with the certsn, certtype, certalg and idcard columns that
			// queryCertInfo reads by name.
			String sql = "INSERT INTO CertInfo VALUES(null, ?, ?,?, ?)";
			db.execSQL(sql, new Object[] { certInfo.getCertSN(),
					certInfo.getCertType(), certInfo.getCertAlg(),
					certInfo.getIdCard() });
			// Without this mark, endTransaction rolls back, which is what happens when execSQL
			// throws.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * 修改证书标识
	 * 
	 * @param certSN
	 *            新的证书标识
	 * @param oldCertSN
	 *            替换前的证书标识
	 */
	public void updateCertInfo(String certSN, String oldCertSN) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("certsn", certSN);
		// Renames the serial on every row carrying oldCertSN; if no row matches, the table is left
		// unchanged.
		db.update("CertInfo", contentValues, "certsn =?",
				new String[] { oldCertSN });

	}

	/**
	 * 刪除 certSn
	 * 
	 * @param certSN
	 */
	public void deleteByCertSn(String certSN) {
		// Removes every row with this serial; no other column is checked.
		db.delete("CertInfo", "certsn =?", new String[] { certSN });
	}

	/**
	 * 为证书添加 idCard
	 * 
	 * @param certSN
	 *            证书标识
	 * @param idCard
	 *            用户ID
	 */
	public void updateCertInfoAddIdCard(String certSN, String idCard) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("idcard", idCard);
		// Sets idcard on every row with this serial. queryCertInfoByIdCard finds a certificate
		// only after this call, or after an insert that carried the idCard.
		db.update("CertInfo", contentValues, "certsn =?",
				new String[] { certSN });

	}

	// ////////////////////////////////////////////////登录信息/////////////////////////////////////////

	/**
	 * 插入数据
	 * 
	 * @param logoutData
	 */
	public void add(LogoutData logoutData) {
		// 开始事务
		db.beginTransaction();
		try {
			// Positional like addCertInfo, in the order url, checkurl, systime, sysinfo: the same
			// names that query reads back.
			String sql = "INSERT INTO LogInfo VALUES(null, ?, ?, ?, ?)";
			db.execSQL(sql, new Object[] { logoutData.getLogout_url(),
					logoutData.getLogout_checkUrl(), logoutData.getSystime(),
					logoutData.getSystem_info() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 通过url 清除
	 * 
	 * @param logoutData
	 */
	public void deleteOldData(LogoutData logoutData) {
		// String.valueOf turns a null URL into the text "null", so then only rows holding that
		// literal match.
		db.delete("LogInfo", "url = ?",
				new String[] { String.valueOf(logoutData.getLogout_url()) });

	}

	/**
	 * 查询全部登录信息
	 * 
	 * @return List<LogoutData>
	 */
	public List<LogoutData> query() {
		ArrayList<LogoutData> logoutDatas = new ArrayList<LogoutData>();
		// A failed raw query yields a null cursor, and an empty list is returned.
		Cursor c = queryTheCursor("LogInfo");
		if (c != null) {
			while (c.moveToNext()) {
				LogoutData logoutData = new LogoutData();
				logoutData.setLogout_url(c.getString(c
						.getColumnIndex("url")));
				logoutData.setLogout_checkUrl(c.getString(c
						.getColumnIndex("checkurl")));
				logoutData.setSystime(c.getString(c
						.getColumnIndex("systime")));
				logoutData
						.setSystem_info(c.getString(c
								.getColumnIndex("sysinfo")));
				logoutDatas.add(logoutData);
			}
			c.close();
		}
		return logoutDatas;
	}

	public List<CertInfo> queryCertInfoByIdCard(String idCard) {
		ArrayList<CertInfo> certInfos = new ArrayList<CertInfo>();
		Cursor c = null;
		try {
			// Only serial, type and algorithm are selected, so each result keeps the empty idCard
			// default.
			c = db.query("CertInfo", new String[] {
					"certsn",
					"certtype",
					"certalg" },
					"idcard = ? ",
					new String[] { idCard }, null, null, null, null);
		} catch (Exception e) {
			e.getMessage();
		}
		// A query that threw leaves c null, so the list stays empty.
		if (c != null) {
			while (c.moveToNext()) {
				CertInfo certInfo = new CertInfo();
				certInfo.setCertSN(c.getString(c
						.getColumnIndex("certsn")));
				certInfo.setCertType(c.getString(c
						.getColumnIndex("certtype")));
				certInfo.setCertAlg(c.getString(c
						.getColumnIndex("certalg")));
				certInfos.add(certInfo);
			}
			c.close();
		}

		return certInfos;
	}

	public List<CertInfo> queryCertInfo() {
		ArrayList<CertInfo> certInfos = new ArrayList<CertInfo>();
		Cursor c = queryTheCursor("CertInfo");
		if (c != null) {
			while (c.moveToNext()) {
				CertInfo certInfo = new CertInfo();
				certInfo.setCertSN(c.getString(c
						.getColumnIndex("certsn")));
				certInfo.setCertType(c.getString(c
						.getColumnIndex("certtype")));
				certInfo.setCertAlg(c.getString(c
						.getColumnIndex("certalg")));
				// Unlike queryCertInfoByIdCard, this reads idcard too, from a SELECT * over the
				// whole table.
				certInfo.setIdCard(c.getString(c
						.getColumnIndex("idcard")));
				certInfos.add(certInfo);
			}
			c.close();
		}
		return certInfos;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////通用方法///////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 查询表中全部数据, return cursor
	 * 
	 * @return Cursor
	 */

	public Cursor queryTheCursor(String table) {
		Cursor c = null;
		try {
			// The table name is concatenated into the SQL, and the callers shown pass only fixed
			// table names. The caller owns the returned cursor and must close it; null means the
			// query failed.
			c = db.rawQuery("SELECT * FROM " + table, null);
		} catch (Exception e) {
			e.getMessage();
		}

		return c;
	}

	/**
	 * close database
	 */

	public void closeDB() {
		// Later calls on this instance then fail, because they all use the closed db directly.
		db.close();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////有关日志的方法///////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	public int queryBusinessLogCount() {
		int count = 0;
		try {
			// count(*) returns exactly one row, so moveToFirst succeeds; any exception leaves the
			// result at 0.
			Cursor cursor = db.rawQuery("select count(*) from BusinessLog", null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();

		} catch (Exception e) {
			e.getMessage();
		}
		return count;
	}

	public void addBusinessLog(BusinessLog businessLog) {
		// 开始事务
		db.beginTransaction();
		try {

			ContentValues contentValues = new ContentValues();
			// The caller supplies _id. If a table constraint rejects the row, insert returns -1
			// rather than throwing, so the row is skipped while the transaction still commits.
			contentValues.put("_id", businessLog.getId());
			contentValues.put("certsn", businessLog.getCertSn());
			contentValues.put("sysname", businessLog.getSystemFlag());
			contentValues.put("optname", businessLog.getOperatationName());
			contentValues.put("busdes", businessLog.getBusDes());
			contentValues.put("opttype", businessLog.getOptType());
			contentValues.put("opttime", businessLog.getOptTime());
			contentValues.put("isup", businessLog.getIsUp());
			db.insert("BusinessLog", null, contentValues);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();
		} finally {
			db.endTransaction();

		}

	}

	public void updateBusinessLog(BusinessLog businessLog) {
		// 开始事务
		db.beginTransaction();
		try {

			ContentValues contentValues = new ContentValues();
			contentValues.put("_id", businessLog.getId());
			contentValues.put("certsn", businessLog.getCertSn());
			contentValues.put("sysname", businessLog.getSystemFlag());
			contentValues.put("optname", businessLog.getOperatationName());
			contentValues.put("busdes", businessLog.getBusDes());
			contentValues.put("opttype", businessLog.getOptType());
			contentValues.put("opttime", businessLog.getOptTime());
			contentValues.put("isup", businessLog.getIsUp());

			// Matches on _id and rewrites every column, including _id with the same value, so
			// every field of businessLog must hold its current value.
			db.update("BusinessLog", contentValues, "_id = ?",
					new String[] { businessLog.getId() });

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();
		} finally {
			db.endTransaction();
		}
	}

	public List<BusinessLog> queryBusinessLog() {
		List<BusinessLog> businessLogs = new ArrayList<BusinessLog>();
		qb.setTables("BusinessLog");
		// Takes at most 100 rows not yet uploaded (isup 0), in ascending opttime order. Further
		// rows appear on later calls once earlier ones no longer have isup 0.
		Cursor c = qb.query(db, null, "isup = ?",
				new String[] { String.valueOf(0) }, null, null, "opttime",
				"100");
		if (c != null) {
			while (c.moveToNext()) {
				BusinessLog businessLog = new BusinessLog();
				businessLog
						.setId(c.getString(c.getColumnIndex("_id")));
				businessLog.setCertSn(c.getString(c
						.getColumnIndex("certsn")));
				businessLog.setSystemFlag(c.getString(c
						.getColumnIndex("sysname")));
				businessLog.setOperatationName(c.getString(c
						.getColumnIndex("optname")));
				businessLog.setBusDes(c.getString(c
						.getColumnIndex("busdes")));
				businessLog.setOptType(c.getString(c
						.getColumnIndex("opttype")));
				businessLog.setOptTime(c.getString(c
						.getColumnIndex("opttime")));
				businessLog.setIsUp(c
						.getString(c.getColumnIndex("isup")));
				businessLogs.add(businessLog);
			}
			c.close();
		}

		return businessLogs;
	}

	/**
	 * 删除 isup 为 1（已上传）的操作日志
	 */
	public void deleteBusinessLog() {
		// Only rows already marked isup 1 are removed; rows still at 0 stay for queryBusinessLog.
		db.delete("BusinessLog", "isup = ?",
				new String[] { String.valueOf(1) });
	}

	public int querySystemInfoCount() {
		int count = 0;
		try {
			// Same pattern as queryBusinessLogCount: 0 on any failure.
			Cursor cursor = db.rawQuery("select count(*) from SystemInfo", null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();

		} catch (Exception e) {
			e.getMessage();
		}
		return count;
	}

	public void addSystemInfo(SystemInfo systemInfo) {
		// 开始事务
		db.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			// sysflag is the key that querySystemInfo filters on.
			contentValues.put("sysflag", systemInfo.getSystemFlag());
			contentValues.put("sysname", systemInfo.getSystemName());
			db.insert("SystemInfo", null, contentValues);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();
		} finally {
			db.endTransaction();

		}
	}

	/**
	 * 通过系统标识查找系统名称
	 * 
	 * @param systemFlag
	 * @return
	 */
	public SystemInfo querySystemInfo(String systemFlag) {

		List<SystemInfo> systemInfos = new ArrayList<SystemInfo>();
		qb.setTables("SystemInfo");
		Cursor c = qb.query(db, null, "sysflag = ?",
				new String[] { systemFlag }, null, null, null, null);
		// Returned even when nothing matches, so callers get an object with default fields rather
		// than null.
		SystemInfo systemInfo = new SystemInfo();
		if (c != null) {
			// If several rows share a flag, only the first one read is used.
			if (c.moveToFirst()) {
				systemInfo.setSystemFlag(c.getString(c
						.getColumnIndex("sysflag")));
				systemInfo.setSystemName(c.getString(c
						.getColumnIndex("sysname")));
			}
			c.close();
		}

		return systemInfo;
	}

	/**
	 * 清空 SystemInfo表
	 */
	public void deleteSystemInfo() {
		// A null where clause deletes every row.
		db.delete("SystemInfo", null, null);
	}

}
