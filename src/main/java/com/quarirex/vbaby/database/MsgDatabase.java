/*
 * Opens the message database file and defines its one table from MsgDBOper's column names.
 * onCreate builds the full current table for a new install. onUpgrade adds the server id and SN
 * columns only when the stored version is 3, and does nothing for any other older version.
 */
package com.quarirex.vbaby.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MsgDatabase extends SQLiteOpenHelper {

	/**
	 * 数据名称
	 */
	public static final String DB_NAME = "msg_db";

	/**
	 * 数据版本
	 */
	public static int DB_VERSION = 4;

	public Context context;
	
	public MsgDatabase(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DB_NAME, factory, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建table
		StringBuilder msgTableBuilder = new StringBuilder();
		// 建消息表
		msgTableBuilder.append("CREATE TABLE IF NOT EXISTS ")
				.append(MsgDBOper.TABLE_NAME).append(" (")
				.append(MsgDBOper.ID + " INTEGER PRIMARY KEY,")// 自动编号
				.append(MsgDBOper.USERID + " TEXT,")//customer userId
				.append(MsgDBOper.TYPE + " TEXT,")//当前用户类型、用于不同界面请求
				.append(MsgDBOper.TIME + " TEXT,")// 时间
				.append(MsgDBOper.LOCALMILLIS + " long,")// 当地毫秒时间
				.append(MsgDBOper.MSGTYPE + " TEXT,")// 消息类型
				.append(MsgDBOper.MSGCONTENT + " TEXT,")// 消息内容
				.append(MsgDBOper.LAT + " TEXT,")//纬度
				.append(MsgDBOper.LNG + " TEXT,")//经度
				.append(MsgDBOper.ADDRESS + " TEXT,")// 地址
				.append(MsgDBOper.ISREAD + " INTEGER,")// 是否已读 0未读 1 已读
				.append(MsgDBOper.SERVICE_ID + " TEXT,")// 服务器给的Id
				.append(MsgDBOper.SN + " TEXT)");// 终端sn

		db.execSQL(msgTableBuilder.toString());

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) {

		// Version 3 tables lack the last two columns. ALTER TABLE adds them and leaves existing
		// rows with a null server id and SN, so those rows fail the SN filters in MsgDBOper's
		// queries.
		case 3:
			String dDBAddColumnServiceId = "ALTER TABLE " + MsgDBOper.TABLE_NAME +" ADD COLUMN "+ MsgDBOper.SERVICE_ID + " TEXT";
			db.execSQL(dDBAddColumnServiceId);
			String dDBAddColumnSn = "ALTER TABLE " + MsgDBOper.TABLE_NAME +" ADD COLUMN "+ MsgDBOper.SN + " TEXT";
			db.execSQL(dDBAddColumnSn);
			
		// Case 3 falls through into default, which does nothing.
		default:
		}

	}

}
