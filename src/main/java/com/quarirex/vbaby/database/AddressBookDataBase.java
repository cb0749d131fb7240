/*
 * Opens the SQLite file behind the contact table used by AddressBookOpener and creates that table
 * from AddressBookOpener's column names. onCreate builds the table for a new database. onUpgrade
 * runs when the stored version is below DB_VERSION, and it drops and rebuilds the table only when
 * coming from version 1.
 */
package com.quarirex.vbaby.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AddressBookDataBase extends SQLiteOpenHelper {

	/**
	 * 数据版本
	 */
	public static final int DB_VERSION = 2;

	/**
	 * 数据名称
	 */
	public static final String DB_NAME = "addressbookk_db";

	public AddressBookDataBase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建table
		createTable(db, AddressBookOpener.TABLE_NAME);

	}

	/**
	 * The statement uses "if not exists", so running it against an existing table leaves that
	 * table unchanged. TYPE is a text column, so callers store and compare it as a string.
	 */
	private void createTable(SQLiteDatabase db, String tableName) {
		StringBuilder builder = new StringBuilder();
		// 建数据表
		builder.append("create table if not exists ").append(tableName)
				.append("(")
				.append(AddressBookOpener._ID+" integer primary key, ")// 自动编号
				.append(AddressBookOpener.ALIAS+" text, ")// 昵称 
				.append(AddressBookOpener.GRADE+" integer, ")// 联系人等级(亲情号码或紧急联系人）
				.append(AddressBookOpener.SOURCE+" text, ")// 来源(终端:手机)
				.append(AddressBookOpener.NUMBER+" text, ")// 手机号码
				.append(AddressBookOpener.SN + " text, ")// 绑定的SN
				.append(AddressBookOpener.USERID + " text, ")//customer userId关联的id
				.append(AddressBookOpener.TYPE + " text"+")");//0亲情号码列表成员 1 紧急联系人列表成员		
		db.execSQL(builder.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only oldVersion 1 is handled; any other older version keeps its table as it is.
		switch(oldVersion){
		case 1:
			// Dropping the table deletes every stored contact before onCreate recreates it empty.
			db.execSQL("DROP TABLE " + AddressBookOpener.TABLE_NAME);
			onCreate(db);
			break;
		default:
		}
		
	}

}
