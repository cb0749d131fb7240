/*
 * Creates and upgrades the talkback SQLite database, whose single table is named by
 * TalkBackDBOper.TABLE_NAME. onCreate builds that table from the column list in createTable. When
 * upgrading to version 3, onUpgrade rebuilds the table through a temporary copy, but only when it
 * starts from version 2.
 */
package com.quarirex.vbaby.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quarirex.vbaby.utils.Log;

/**
 * 用于声音对讲数据库
 */
public class TalkBackDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "talkback.db";
	private static final int DATABASE_VERSION = 3;
	private static final String TEMP_TABLE="_temp_table";
	public TalkBackDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * IF NOT EXISTS turns this into a no-op when the table already exists. _id is an INTEGER
	 * PRIMARY KEY, so SQLite supplies its value when an insert leaves it out.
	 */
	private void createTable(SQLiteDatabase db, String TABLE_NAME) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ "(_id INTEGER PRIMARY KEY, _userid TEXT, _senderid TEXT, _url TEXT, _sn TEXT, _date TEXT, _duration INTEGER, _headpath TEXT, _status INTEGER,_type INTEGER,_uploadstatus INTEGER,_info_type INTEGER,_txt TEXT,_service_id TEXT)");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db, TalkBackDBOper.TABLE_NAME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading from version 1 changes nothing; upgrading from version 2 rebuilds the table
		// with the current column list.
		switch (oldVersion) {
		case 1:
			break;
		case 2:
			createAndCopyDBTable(db);
			break;
		}
	}

	/**
	 * 建立临时表更新数据库表
	 * 
	 * @param db
	 */
	private void createAndCopyDBTable(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			createTable(db, TEMP_TABLE); // 建立临时表
			// Old _id values are copied into _service_id, and each copied row gets a fresh _id.
			// _info_type and _txt are not copied, so they are null in the copied rows.
			String sql = "INSERT INTO " + TEMP_TABLE + "(" + TalkBackDBOper.DATE+","
					+ TalkBackDBOper.DURATION + "," + TalkBackDBOper.SENDERID+","
					+ TalkBackDBOper.URL + "," + TalkBackDBOper.STATUS+","
					+ TalkBackDBOper.USERID + "," + TalkBackDBOper.SN+","
					+ TalkBackDBOper.HEADPATH + "," + TalkBackDBOper.TYPE+","
					+ TalkBackDBOper.UPLOAD_STATUS+","+TalkBackDBOper.SERVICE_ID
					+ ") SELECT " + TalkBackDBOper.DATE+","
					+ TalkBackDBOper.DURATION + "," + TalkBackDBOper.SENDERID+","
					+ TalkBackDBOper.URL + "," + TalkBackDBOper.STATUS+","
					+ TalkBackDBOper.USERID + "," + TalkBackDBOper.SN+","
					+ TalkBackDBOper.HEADPATH + "," + TalkBackDBOper.TYPE+","
					+TalkBackDBOper.UPLOAD_STATUS+","+TalkBackDBOper.ID
					+ " FROM " + TalkBackDBOper.TABLE_NAME;
			Log.i("onUpgrade", "复制表"+sql);
			db.execSQL(sql);
			sql = "DROP TABLE " + TalkBackDBOper.TABLE_NAME;
			Log.i("onUpgrade", "删除原始表"+sql);
			db.execSQL(sql);
			Log.i("onUpgrade", "重命名临时表"+sql);
			sql = "ALTER TABLE " + TEMP_TABLE + " RENAME TO "
					+ TalkBackDBOper.TABLE_NAME;
			db.execSQL(sql);
			db.setTransactionSuccessful();// *** 设置事务处理成功，不设置会自动回滚不提交。

		} catch (Exception e) {
			// A failure is only printed here. Because setTransactionSuccessful was not reached,
			// endTransaction rolls back the copy, drop and rename together and leaves the old
			// table in place.
			e.printStackTrace();
		} finally {
			db.endTransaction();// 处理完成
		}
	}
}
