/*
 * Stores and reads contacts grouped by device SN, user id and a type string, through one shared
 * instance that owns the database helper. Every public method is synchronized, opens the writable
 * database lazily through openDataBase, and works on TABLE_NAME. queryAllbyType closes the
 * database after reading, while insert and delAllBytype leave it open for the next call. getValues
 * writes a contact together with the SN and user id from the UserBean, and
 * parseAddressBookChildBeanList reads contacts back.
 */
package com.quarirex.vbaby.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarirex.vbaby.entity.AddressBookChildBean;
import com.quarirex.vbaby.entity.UserBean;

import java.util.ArrayList;
import java.util.List;

public class AddressBookOpener {

	/** 表名 */
	public static final String TABLE_NAME = "table_address";
	/** 自动编号 */
	public static final String _ID = "_id";
	/** 昵称 */
	public static final String ALIAS = "_alias";
	/** 联系人等级(亲情号码或紧急联系人） */
	public static final String GRADE = "_grade";
	/** 来源(终端:手机) */
	public static final String SOURCE = "_source";
	/** 手机号码 */
	public static final String NUMBER = "_number";
	/** 表中对应SN */
	public static final String SN = "_sn";
	/** customer userId关联的id*/
	public static final String USERID = "_userId";
	/** 0亲情号码列表成员 1 紧急联系人列表成员 */
	public static final String TYPE = "_type";

	private SQLiteDatabase m_db;
	private AddressBookDataBase m_dbhelper;
	/**
	 * Created on the first getInstance call and kept from then on; the Context given in later
	 * calls is ignored.
	 */
	private static AddressBookOpener m_Opener;

	private AddressBookOpener(Context context) {
		m_dbhelper = new AddressBookDataBase(context);
	}

	public static AddressBookOpener getInstance(Context context) {
		if (m_Opener == null) {
			m_Opener = new AddressBookOpener(context);
		}
		return m_Opener;
	}

	private boolean isOpen() {
		if (m_dbhelper != null && m_db != null) {
			return m_db.isOpen();
		}
		return false;
	}

	/**
	 * Reuses an open handle, or else asks the helper for a writable one, which may create or
	 * upgrade the file first. It reports whether a usable handle exists afterwards.
	 */
	private boolean openDataBase() {
		if (!isOpen()) {
			m_db = m_dbhelper.getWritableDatabase();
		}
		return isOpen();
	}

	private void closeDataBase() {
		if (m_db != null && m_db.isOpen()) {
			m_db.close();
		}
	}

	/**
	 * 插入一条联系人记录
	 * 
	 * @param book 联系人
	 * @param ack UserBean
	 * @param typeString 0亲情号码列表成员 1 紧急联系人列表成员
	 * @return 插入的行号，失败为-1
	 */
	public synchronized long insert(AddressBookChildBean book, UserBean ack,String typeString) {
		// -1 is returned both when the database cannot be opened and when the SQLite insert fails.
		long number = -1;
		if (openDataBase()) {
			number = m_db.insert(TABLE_NAME, null,
					getValues(book, ack,typeString));
		}
		return number;
	}

	/**
	 * 联系人转为ContentValues
	 * 
	 * @param book
	 * @param ack
	 * @param type
	 * @return ContentValues
	 */
	private ContentValues getValues(AddressBookChildBean book, UserBean ack,String type) {
		ContentValues values = new ContentValues();
		values.put(NUMBER, book.number);
		values.put(GRADE, book.grade);
		values.put(ALIAS, book.alias);
		values.put(SOURCE, book.source);
		values.put(SN, ack.sn);
		// The user id is stored as text, so the query and the delete compare it with
		// String.valueOf(userId) to match.
		values.put(USERID, String.valueOf(ack.userId));
		values.put(TYPE, type);
		return values;
	}
	/**
	 * 
	 * @param ack UserBean
	 * @param type 0亲情号码列表成员 1 紧急联系人列表成员
	 * @return
	 */
	public synchronized List<AddressBookChildBean> queryAllbyType(UserBean ack,String type) {
		Cursor cursor = null;
		List<AddressBookChildBean> books = new ArrayList<AddressBookChildBean>();
		if (openDataBase()){
			// All three filters are bound as arguments. type must equal the string that insert
			// stored, for example "0" or "1".
			cursor = m_db.query(TABLE_NAME, null, SN + " = ? and " + USERID + " = ? and " + TYPE + " = ?", new String[] { ack.sn,String.valueOf(ack.userId), type },null, null, null);
			parseAddressBookChildBeanList(books, cursor);
			if (cursor != null) {
				cursor.close();
			}
			closeDataBase();
		}
		return books;
	}
	/**
	 * 删除该sn和userid下的所有联系人
	 * @param ack
	 */
	public synchronized void delAllBytype(UserBean ack) {
		if (openDataBase()){
			m_db.delete(TABLE_NAME, SN + " = ? and " + USERID + " = ?",new String[] { ack.sn, String.valueOf(ack.userId) });
		}
	}
	/**
	 * 获取联系人对象
	 * 
	 * @param books
	 * @param cursor
	 */
	private void parseAddressBookChildBeanList(List<AddressBookChildBean> books,
			Cursor cursor) {
		// Only alias, grade and number are read back; source and the other stored columns stay at
		// the bean's defaults.
		while (cursor.moveToNext()) {
			AddressBookChildBean book = new AddressBookChildBean();
			book.alias = cursor.getString(cursor.getColumnIndex(ALIAS));
			book.grade = cursor.getInt(cursor.getColumnIndex(GRADE));
			book.number = cursor.getString(cursor.getColumnIndex(NUMBER));
			books.add(book);
		}
	}

	
}
