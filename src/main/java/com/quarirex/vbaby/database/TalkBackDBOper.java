/*
 * Keeps voice and text chat records, grouped by user id and watch sn, in one SQLite table through
 * a single shared instance over TalkBackDBHelper. Every operation calls openDataBase first, which
 * reuses the open connection or opens a writable one, and most operations close it again
 * afterwards. insert and insertList first read the user's existing rows with queryAllInfo, then
 * add, inside a transaction, only items whose service id is not already stored. Reads turn rows
 * into ChatBean objects through parseTalkback. queryByPage and queryPageCount split the same rows
 * into pages of ten, newest first.
 */
package com.quarirex.vbaby.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.entity.UserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 声音对讲数据库操作类
 */
public class TalkBackDBOper {
	private static final String TAG = "TalkBackDBOper";
	private TalkBackDBHelper m_dbHelper;
	private SQLiteDatabase m_db;
	// URL:                   用于显示加载以前未加载过的网络声音(未加载过的声音或为空，未加载过的声音一直显示红点)
	// userId:                用于判断声音是否为该用户或其子女
	// SN:                    用于判断是否是该手表下的任务
	// Date:                  用于时间显示
	// status:                用于标识 红点、绿点、圆圈

	public static String TABLE_NAME = "_talkback_table";
	public static final String ID = "_id";
	public static final String SERVICE_ID = "_service_id";
	public static final String URL = "_url";//string
	public static final String USERID = "_userid";//int
	public static final String SN = "_sn";//string
	public static final String SENDERID = "_senderid";//string
	public static final String DATE = "_date";//string
	public static final String DURATION = "_duration";//int
	public static final String STATUS = "_status";//int
	public static final String HEADPATH = "_headpath";
	public static final String TYPE = "_type";//发送者身份标志 1代表家庭成员*****注意是发送者身份标志！！！
	public static final String INFO_TYPE = "_info_type";//语音的类型：0：文字；1：语音
	public static final String TXT = "_txt";//如果类型是文字，就存储在这里
	public static final String UPLOAD_STATUS = "_uploadstatus";// 0:失败/未上传；1：成功
	

	/**
	 * Shared instance, created by the first getInstance call with that call's Context.
	 */
	private static TalkBackDBOper dbOper;

	public static TalkBackDBOper getInstance(Context context) {
		if (dbOper == null)
			dbOper = new TalkBackDBOper(context);
		return dbOper;
	}

	private TalkBackDBOper(Context context) {
		m_dbHelper = new TalkBackDBHelper(context);
	}

	/**
	 * Returns false whenever either field is null, so openDataBase then asks the helper for a
	 * fresh connection.
	 */
	private boolean isOpen() {
		return m_db != null && m_dbHelper != null ? m_db.isOpen() : false;
	}

	// db开关
	public synchronized boolean openDataBase() {
		if (!isOpen()) {
			m_db = m_dbHelper.getWritableDatabase();
		}
		return isOpen();
	}

	public void closeDataBase() {
		if (m_db != null && m_db.isOpen())
			m_db.close();
	}

	/**
	 * 此函数从数据库中取出该用户该手表下的全部数据，按日期倒序返回List
	 * 
	 * @param userId
	 * @param sn
	 * @return
	 */
	public synchronized ArrayList<ChatBean> queryAllInfo(int userId, String sn) {
		ArrayList<ChatBean> list = new ArrayList<ChatBean>();
		if (openDataBase()) {
			Cursor cursor = m_db.query(TABLE_NAME, null, USERID + " =? and "
					+ " " + SN + " =?", new String[] { userId + "", sn },
					null, null, DATE + " desc");
			parseTalkback(cursor, list);
			if (cursor != null)
				cursor.close();
			closeDataBase();
		}
		return list;
	}

	/**
	 * Paging state held by the shared instance. curPage keeps the last positive page passed to
	 * queryByPage and starts at 1.
	 */
	private int pageSize = 10;// 每页显示的记录
	private int curPage = 1;// 当前页
	private int totlePage;// 总页数
	/**
	 * 分页的查询
	 */
	public synchronized ArrayList<ChatBean> queryByPage(UserBean ack,int page) {
		// A page of 0 or less keeps the previous curPage instead of resetting it.
		if(page>0){
		curPage=page;
		}
		ArrayList<ChatBean> list = new ArrayList<ChatBean>();
		try {
			if (openDataBase()) {
			// sql语句：SELECT * FROM table WHERE colum = 'result' LIMIT pageSize OFFSET (pageNo-1)*pageSize
		String tempSql = "SELECT * FROM " + TABLE_NAME +  " WHERE " + USERID + " = ?" + " AND " +
				SN + " = ?" +
				" ORDER BY " + DATE + " DESC, _id DESC LIMIT " + pageSize + " OFFSET " + (curPage - 1) * pageSize;
		Log.e(TAG, "sql:" + tempSql);
		 	     
				// Rows are sorted newest date first, with _id breaking ties, and LIMIT/OFFSET then
				// selects one page. For page 3, OFFSET is (3-1)*10 = 20, so rows 21 to 30 come
				// back.
				Cursor cursor =m_db.rawQuery(tempSql, new String[] { String.valueOf(ack.userId), String.valueOf(ack.sn) });
				int count = cursor.getCount();
				int countPage = count / 10;// 总页数
				if (count / 10 != 0) {
					countPage = countPage + 1;
				}
				parseTalkback(cursor, list);
				if (cursor != null) cursor.close();
				closeDataBase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * 查询总页数
	 */
	public synchronized int queryPageCount(UserBean ack) {
		int countPage = 0;
		ArrayList<ChatBean> list = new ArrayList<ChatBean>();
		try {
			if (openDataBase()) {
		String tempSql = "SELECT * FROM " + TABLE_NAME +  " WHERE " + USERID + " = ?" + " AND " +
				SN + " = ?";
				Cursor cursor =m_db.rawQuery(tempSql, new String[] { String.valueOf(ack.userId), String.valueOf(ack.sn) });
				int count = cursor.getCount();
				// The page count is the row count divided by ten, rounded up. 25 rows give 2 plus
				// 1 for the remainder, so 3 pages; 20 rows give exactly 2; no rows give 0.
				countPage = count / 10;// 总页数
				if (count % 10 != 0) {
					countPage = countPage + 1;
				}
				parseTalkback(cursor, list);
				if (cursor != null) cursor.close();
				closeDataBase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return countPage;
	}
	private void parseTalkback(Cursor cursor, ArrayList<ChatBean> list) {
		// Both cursor and list must be non-null. Each row becomes one ChatBean, added in cursor
		// order, and the cursor is closed here.
		if (cursor != null && list != null) {
			while (cursor.moveToNext()) {
				ChatBean bean = new ChatBean();
				bean.setId(cursor.getString(cursor.getColumnIndex(ID)));//主键
				bean.setServiceId(cursor.getString(cursor.getColumnIndex(SERVICE_ID)));//数据库主键
				bean.setDate(cursor.getString(cursor.getColumnIndex(DATE)));//日期（用于时间显示）
				bean.setDuration(cursor.getInt(cursor.getColumnIndex(DURATION)));//时长
				bean.setHeadPath(cursor.getString(cursor.getColumnIndex(HEADPATH)));//头像地址
				bean.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));// 用于标识 红点、绿点、圆圈
				bean.setUrl(cursor.getString(cursor.getColumnIndex(URL)));//语音文件地址
				bean.setSn(cursor.getString(cursor.getColumnIndex(SN)));//用于判断是否是该手表下的任务
				bean.setUserId(cursor.getString(cursor.getColumnIndex(USERID)));//用于判断声音是否为该用户或其子女
				bean.setSenderId(cursor.getString(cursor.getColumnIndex(SENDERID)));//发送者Id
				bean.setUploadstatus(cursor.getInt(cursor.getColumnIndex(UPLOAD_STATUS)));//语音是否上传成功
				bean.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));//语音是否为发送者身份标志：1代表家庭成员
				bean.setInfoType(cursor.getInt(cursor.getColumnIndex(INFO_TYPE)));//语音的类型：0：文字；1：语音
				bean.setText(cursor.getString(cursor.getColumnIndex(TXT)));//如果类型是文字，就存储在这里
				Log.e("chatdb", "qure:"+bean.toString());
				list.add(bean);
			}
			cursor.close();
		}
	}

	/**
	 * 此函数为方便服务器返回新消息后批量插入数据库
	 * 
	 * @param userId
	 * @param sn
	 * @param list
	 */
	public synchronized void insertList(int userId, String sn,
			List<ChatBean> list) {
		// Nothing is stored without a positive userId and a non-empty sn, because both are written
		// into every row and both are used to find existing rows.
		if (userId <= 0||TextUtils.isEmpty(sn)) return;
		// Existing rows are read first. queryAllInfo closes the connection, so the openDataBase
		// call below reopens it.
		ArrayList<ChatBean> dbList = queryAllInfo(userId, sn);
		if (openDataBase() && m_db != null&&list!=null) {
			m_db.beginTransaction();
			try {
			for (ChatBean item : list) {
				Log.e("chatdb", "insertList:"+item.toString());
				// When there are no existing rows, every item is inserted here and the loop below
				// does nothing.
				if (dbList.isEmpty()) {
					m_db.insert(TABLE_NAME, null,
							getValues(userId, sn, item));
				}
				// An item is inserted only when the loop reaches the last existing row without a
				// service-id match. With existing ids A and B, item C is inserted at i = 1, while
				// item B breaks at i = 1 without inserting. dbList is read once, so items are
				// compared only with rows stored before this call.
				for (int i = 0; i < dbList.size(); i++) {
					if (item.getServiceId().equals(dbList.get(i).getServiceId())) break;	
					if (i == dbList.size() - 1)
						m_db.insert(TABLE_NAME, null,
								getValues(userId, sn, item));
				}
			}
			// All inserts commit together. An exception skips this line, so endTransaction rolls
			// the inserts back before the exception propagates.
			m_db.setTransactionSuccessful();
			} finally {
			m_db.endTransaction();
			}
		}
	}

	/**
	 * 此函数为单挑数据的插入
	 * 
	 * @param userId
	 * @param sn
	 * @param bean
	 * @return 返回插入数据在数据中的位置
	 */
	public synchronized long insert(int userId, String sn, ChatBean bean) {
		// Stays -1 when userId or sn is invalid, the database does not open, the service id
		// already exists, or an exception is caught before an insert.
		long id = -1;
		if (userId <= 0 || TextUtils.isEmpty(sn))
			return id;
		ArrayList<ChatBean> dbList = queryAllInfo(userId, sn);
		if (openDataBase() && m_db != null) {
			try {
				Log.e("chatdb", "insert:"+bean.toString());
				// Only beans with a service id are checked for duplicates; a bean without one is
				// always inserted.
				if(!TextUtils.isEmpty(bean.getServiceId())){
					if (!dbList.isEmpty()) {
					m_db.beginTransaction();
					try {
					// Uses the same last-row rule as insertList: the bean is inserted only if no
					// existing row shares its service id.
					for (int i = 0; i < dbList.size(); i++) {
						if (bean.getServiceId().equals(dbList.get(i).getServiceId())) break;	
						if (i == dbList.size() - 1)
							id = m_db.insert(TABLE_NAME, null,
									getValues(userId, sn, bean));
					}
					m_db.setTransactionSuccessful();
					} finally {
					m_db.endTransaction();
					}
					}else{
						id = m_db.insert(TABLE_NAME, null, getValues(userId, sn, bean));
					}
				}else{
					id = m_db.insert(TABLE_NAME, null, getValues(userId, sn, bean));
				}
				Log.e("chatdb", "插入:"+id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return id;
	}

	/**
	 * get ContentValues by bean
	 * 
	 * @param uid
	 * @param sn
	 * @param item
	 * @return
	 */
	private ContentValues getValues(int uid, String sn, ChatBean item) {
		// _id is not put, so SQLite assigns it. The user id is stored as text, and sn comes from
		// the parameter rather than from the bean.
		ContentValues values = new ContentValues();
		values.put(DATE, item.getDate());//日期（用于时间显示）
		values.put(DURATION, item.getDuration());//时长
		values.put(HEADPATH, item.getHeadPath());//头像地址
		values.put(STATUS, item.getStatus());// 用于标识 红点、绿点、圆圈
		values.put(URL, item.getUrl());//语音文件地址
		values.put(SN, sn);//用于判断是否是该手表下的任务
		values.put(USERID, String.valueOf(uid));//用于判断声音是否为该用户或其子女
		values.put(SENDERID, item.getSenderId());//发送者Id
		values.put(TYPE, item.getType());//语音是否为发送者身份标志：1代表家庭成员
		values.put(UPLOAD_STATUS, item.getUploadstatus());//语音是否上传成功
		values.put(INFO_TYPE, item.getInfoType());//语音的类型：0：文字；1：语音
		values.put(TXT, item.getText());//如果类型是文字，就存储在这里
		values.put(SERVICE_ID, item.getServiceId());//数据库主键
		return values;
	}

	/**
	 * 删除此条声音对讲记录
	 * 
	 * @param item
	 * @return
	 */
	public synchronized int deleteItem(ChatBean item) {
		int res = -1;
		if (openDataBase()) {
			// A non-empty URL is the key, and every row with that URL is deleted; otherwise the
			// row with the bean's local _id is deleted.
			if (!TextUtils.isEmpty(item.getUrl()))
				res = m_db.delete(TABLE_NAME, URL + " = ?",
						new String[] { item.getUrl() });
			else res = m_db.delete(TABLE_NAME, ID + " = ?",
					new String[] { String.valueOf(item.getId()) });
			closeDataBase();
		}
		return res;
	}
	
	/**
	 * 清空此用户
	 * 
	 * @param userInfo
	 * @return
	 */
	public synchronized int delAll(UserBean userInfo) {
		int res = -1;
		if (openDataBase()) {	
			// Removes every row for this user id and watch sn and returns how many were removed,
			// or -1 if the database would not open.
			res = m_db.delete(TABLE_NAME, USERID + " = ?" + " and " + SN + " = ?",
					new String[] { String.valueOf(userInfo.userId), String.valueOf(userInfo.sn) });
			closeDataBase();
		}
		return res;
	}
	/**
	 * 修改语音为已读
	 * 
	 * @param item
	 * @return
	 */
	public synchronized int updateItem(ChatBean item) {
		int res = 0;
		if (openDataBase()) {
			ContentValues values = new ContentValues();
			// Only _status changes, to 0. Rows are matched by URL when the URL is present,
			// otherwise by local _id, as in deleteItem.
			values.put(STATUS, 0);
			if (!TextUtils.isEmpty(item.getUrl()))
				res = m_db.update(TABLE_NAME, values, URL + " = ?",
						new String[] { item.getUrl() });
			else
				res = m_db.update(TABLE_NAME, values, ID + " = ?",
						new String[] { item.getId() });
			Log.i(TAG, "修改语音状态（受影响的行数）：res =" + res);
			closeDataBase();
		}
		return res;
	}
	
	/**
	 * 修改语音上传状态
	 * 
	 * @param uid
	 * @param sn
	 * @param item
	 */
	public synchronized void updateItemByTalkBackBean(int uid ,String sn ,ChatBean item) {
		Log.e("chatdb", "updateItemByTalkBackBean:"+item.toString());
		if (openDataBase()) {
			// Every column from getValues is overwritten, including user id, sn and service id, on
			// the rows matched by URL or otherwise by _id.
			ContentValues values = getValues(uid, sn, item);
			int res = 0;
			if (!TextUtils.isEmpty(item.getUrl()))
				res = m_db.update(TABLE_NAME, values, URL + " = ?",
						new String[] { item.getUrl() });
			else
				res = m_db.update(TABLE_NAME, values, ID + " = ?",
						new String[] { item.getId() });
			Log.i(TAG, "修改语音状态（受影响的行数）：res =" + res);
			closeDataBase();
		}
	}
}
