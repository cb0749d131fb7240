/*
 * SQLite helper for the database queryphone_db at version 1, whose onCreate builds a single table
 * using column names from QueryPhoneDBOpener. onUpgrade is empty, so a version bump runs no
 * statements.
 */
package com.quarirex.vbaby.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QueryPhoneDataBase extends SQLiteOpenHelper {

	/**
	 * 数据版本
	 */
	public static final int DB_VERSION = 1;

	/**
	 * 数据名称
	 */
	public static final String DB_NAME = "queryphone_db";

	public QueryPhoneDataBase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns are created in the order they are appended. ID is an integer primary key, so
		// SQLite assigns it on insert when no value is given.
		StringBuilder builder = new StringBuilder();
		// 建查询话费流量的短信表
		builder.append("create table if not exists ").append(QueryPhoneDBOpener.TABLE_NAME)
				.append("(")
				.append(QueryPhoneDBOpener.ID + " integer primary key, ")// 自动编号
				.append(QueryPhoneDBOpener.CREATETIME + " text, ")// 创建时间
				.append(QueryPhoneDBOpener.SERVICE_ID + " integer, ")// 服务器给的id
				.append(QueryPhoneDBOpener.PHONENUM + " text, ")// 手机号码
				.append(QueryPhoneDBOpener.PUSHCONTENT + " text, ")// 发送内容
				.append(QueryPhoneDBOpener.RECEIVECONTENT + " text, ")// 接收内容
				.append(QueryPhoneDBOpener.SN + " text, ")// 绑定的SN
				.append(QueryPhoneDBOpener.TEXT_TYPE + " integer, ")// 短信类型
				.append(QueryPhoneDBOpener.TIME + " text, ")// 操作时间
				.append(QueryPhoneDBOpener.TYPE + " integer, ")// 类型
				.append(QueryPhoneDBOpener.UPDATETIME + " text, ")// 更新时间
				.append(QueryPhoneDBOpener.USERID + " text, ")// customer userId
				.append(QueryPhoneDBOpener.UPLOADSTATUS + " integer)");// 上传状态
		// "if not exists" lets the statement run without error when the table is already there.
		db.execSQL(builder.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
