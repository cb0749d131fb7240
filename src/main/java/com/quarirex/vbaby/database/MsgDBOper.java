/*
 * Keeps the app's messages in one SQLite table keyed by user id and device SN, through a single
 * shared instance over MsgDatabase. Public methods are synchronized and follow one pattern:
 * openDataBase lazily gets a writable handle, the query or change runs, and most methods then
 * close the handle so the next call reopens it. getContentValues writes rows, always marking them
 * unread. parseMsgInfo reads full messages back, and parseGroupInfo reads per-message-type
 * summaries. insertMsgs first calls queryAllMsg so it can skip messages whose server id is already
 * stored.
 */
package com.quarirex.vbaby.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quarirex.vbaby.entity.MsgGroupInfo;
import com.quarirex.vbaby.entity.MsgInfoDetail;
import com.quarirex.vbaby.entity.UserBean;

import java.util.ArrayList;
import java.util.List;

public class MsgDBOper{

	private MsgDatabase m_dbHelper;
	private SQLiteDatabase m_db;
	
	private static MsgDBOper dbOper = null;
	
	private Context m_context;
	
	public static final String TABLE_NAME = "_msg_table";
	
	public static final String ID = "_id";
	public static final String USERID = "_userid";
	//用于区分消息界面和 消息中心
	public static final String TYPE = "_type";
	public static final String TIME = "_time";
	public static final String LOCALMILLIS = "_localmillis";
	public static final String MSGTYPE = "_msgtype";
	public static final String MSGCONTENT = "_msgcontent";
	public static final String LAT = "_lat";
	public static final String LNG = "_lng";
	public static final String ADDRESS = "_address";
	public static final String ISREAD = "_isread";
	//服务器信息
	public static final String SERVICE_ID = "_serviceId";
	public static final String SN = "_sn";
	
	/**
	 * Projection for the unread summary, read by position in parseGroupInfo type 2. It holds the
	 * message type, the row count per group, and the content and local time from one row that
	 * SQLite picks from each group.
	 */
	private final String[] column_msgtype = {MSGTYPE,"count(_msgtype)" ,MSGCONTENT,LOCALMILLIS};
	/**
	 * 初始化 Database
	 * @param context
	 */
	private MsgDBOper(Context context)
	{
		m_context = context;
		m_dbHelper = new MsgDatabase(m_context, null);
	}
	
	/**
	 * Created on the first call and kept from then on; later Contexts are ignored.
	 */
	public static MsgDBOper getInstance(Context context)
	{
		if(null == dbOper)
		{
			dbOper = new MsgDBOper(context);
		}
		
		return dbOper;
	}
	
	/**
	 * 判断数据库是否已经打开
	 * @return
	 */
	public boolean isOpen()
	{
		if (m_dbHelper != null && m_db != null)
		{
			return m_db.isOpen();
		}
		return false;
	}
	
	/**
	 * 打开数据库
	 * @return
	 */
	synchronized public boolean openDataBase()
	{
		if (!isOpen())
		{
			m_db = m_dbHelper.getWritableDatabase();
		}
		return isOpen();
	}

	/**
	 * 关闭数据库
	 */
	public void closeDataBase()
	{
		if (m_db != null && m_db.isOpen())
		{
			m_db.close();
		}
	}
	
	/**
	 * 查询所有消息————消息聊天界面
	 * @param ack
	 * @return
	 */
	synchronized public ArrayList<MsgInfoDetail> queryAllMsg(UserBean ack){
		Cursor cursor = null;
		ArrayList<MsgInfoDetail> msgInfos = new ArrayList<MsgInfoDetail>();
		if (openDataBase()){
			// The user id is matched against its string form. Results come newest first by the
			// TIME text, which sorts as a string.
			cursor = m_db.query(TABLE_NAME, null, USERID + " =? and " + SN + " =?", new String[] { String.valueOf(ack.userId),ack.sn },null, null,
					TIME + " desc");
			parseMsgInfo(cursor, msgInfos);
			if (cursor != null) {
				cursor.close();
			}
			closeDataBase();
		}
		return msgInfos;
	}
	/**
	 * 查询所有消息————按照消息类型获取消息—消息中心接口
	 * @param ack
	 * @param msgType 消息类型 字符串类型 后台接口查询类型时，将参数写入字符串中（多参数时，用逗号分隔）
	 * @return
	 */
	synchronized public ArrayList<MsgInfoDetail> queryMsgByType(UserBean ack, String msgType){
		Cursor cursor = null;
		ArrayList<MsgInfoDetail> msgInfos = new ArrayList<MsgInfoDetail>();
		if (openDataBase()){
			
			// msgType is inserted into the SQL text as an IN list rather than bound as an
			// argument, so it must already be a comma-separated list such as "1,2".
			cursor = m_db.query(TABLE_NAME, null, USERID + " =? and " + SN + " =? and "+ MSGTYPE + " in (" + msgType+ ")", new String[] { String.valueOf(ack.userId),ack.sn },null, null,TIME + " desc");
			parseMsgInfo(cursor, msgInfos);
			if (cursor != null) {
				cursor.close();
			}
			closeDataBase();
		}
		return msgInfos;
	}

	/**
	 *  使用数据库中不同消息类型进行分组排列, 用于消息列表界面
	 * @param userid
	 * @return
	 */
	synchronized public ArrayList<MsgGroupInfo> queryMsgGroupbyMsgType(String userid)
	{
		ArrayList<MsgGroupInfo> msgGroupInfos = new ArrayList<MsgGroupInfo>();
		Cursor cursor = null;
		
		if(openDataBase())
		{
			String[] column = {MSGTYPE,MSGCONTENT,LOCALMILLIS};
			// Groups rows by message type and orders the groups by TIME. The content and local
			// time for each group come from one row SQLite chooses, which is not guaranteed to be
			// the latest one.
			cursor = m_db.query(TABLE_NAME, column, TYPE + "=? and " + USERID + "=?", 
					new String[]{"2",userid}, MSGTYPE, null, TIME);
			
			parseGroupInfo(cursor, msgGroupInfos, 1);
			if(cursor != null){
				cursor.close();
			}
			
			closeDataBase();
		}
		
		return msgGroupInfos;
	}
	
	/**
	 * 使用数据库中不同消息类型进行分组排列, 筛选未读消息, 用于消息中心主界面
	 * @param userid
	 * @return
	 */
	synchronized public ArrayList<MsgGroupInfo> queryGroupbyMsgTypeOfNoreadMsg(String userid)
	{
		ArrayList<MsgGroupInfo> msgGroupInfos = new ArrayList<MsgGroupInfo>();
		Cursor cursor = null;
		
		if(openDataBase())
		{
			// Takes only unread rows (ISREAD "0") of TYPE "2" for this user. SN is not filtered
			// here, unlike in the detail queries, so counts span every device of the user.
			cursor = m_db.query(TABLE_NAME,column_msgtype ,ISREAD + "=? and " + USERID + "=? and " + TYPE + "=?", new String[]{"0",userid,"2"}, MSGTYPE, null, null);
			
			parseGroupInfo(cursor, msgGroupInfos, 2);
			if(cursor != null){
				cursor.close();
			}
			
			closeDataBase();
		}
		
		return msgGroupInfos;
	}
	
	
	/**
	 * 信息分组处理
	 * @param cursor
	 * @param msgGroupInfos
	 * @param type，1为消息列表界面，2为主界面
	 */
	private void parseGroupInfo(Cursor cursor,ArrayList<MsgGroupInfo> msgGroupInfos,int type){
		// type picks the column layout by position: 1 reads the three-column projection of
		// queryMsgGroupbyMsgType, and any other value reads the four columns of column_msgtype.
		// Groups with a null or empty message type are dropped.
		if(cursor != null && msgGroupInfos != null){
			while(cursor.moveToNext()){
				MsgGroupInfo msgInfo = new MsgGroupInfo();
				if(type == 1){
					// 0：msgType   1:lastMsg  2:time
					msgInfo.msgType =   cursor.getString(0);
					msgInfo.lastMsg = cursor.getString(1);
					msgInfo.timeMillis = cursor.getLong(2);
				}else{
					// 0：msgType   1:count 2:lastMsg  3:time
					msgInfo.msgType =   cursor.getString(0);
					msgInfo.msgCount = cursor.getInt(1);
					msgInfo.lastMsg = cursor.getString(2);
					msgInfo.timeMillis = cursor.getLong(3);
				}
				if(TextUtils.isEmpty(msgInfo.msgType)){
					continue;
				}
				msgGroupInfos.add(msgInfo);
			}
			cursor.close();
		}
	}

	/**
	 * 装填游标数据
	 * @param cursor
	 * @param msgInfos
	 */
	private void parseMsgInfo(Cursor cursor, ArrayList<MsgInfoDetail> msgInfos) {
		if (cursor != null && msgInfos != null) {
			while (cursor.moveToNext()) {
				MsgInfoDetail msgInfo = new MsgInfoDetail();
				// Columns are looked up by name, so this needs the full-row projection (null
				// columns) that queryAllMsg and queryMsgByType use.
				msgInfo.id = cursor.getInt(cursor.getColumnIndex(ID));
				msgInfo.time = cursor.getString(cursor.getColumnIndex(TIME));
				msgInfo.msgType = cursor.getString(cursor.getColumnIndex(MSGTYPE));
				msgInfo.msgContent = cursor.getString(cursor.getColumnIndex(MSGCONTENT));
				msgInfo.lat = cursor.getString(cursor.getColumnIndex(LAT));
				msgInfo.lng = cursor.getString(cursor.getColumnIndex(LNG));
				msgInfo.address =cursor.getString(cursor.getColumnIndex(ADDRESS));
				msgInfo.locaTimeMillis = cursor.getLong(cursor.getColumnIndex(LOCALMILLIS));
				msgInfo.isRead = cursor.getInt(cursor.getColumnIndex(ISREAD));
				msgInfo.serviceId = cursor.getString(cursor.getColumnIndex(SERVICE_ID));
				msgInfos.add(msgInfo);
			}
			cursor.close();
		}
	}

	/**
	 * 向数据库中添加一条记录
	 * @param ack
	 * @param info
	 * @return
	 */
	synchronized public int insertMsg(UserBean ack, MsgInfoDetail info) {
		// Returns -1 if the database cannot be opened or the message has no server id; otherwise
		// returns SQLite's row id cast to int. Unlike insertMsgs, this method does not look for an
		// existing row with the same server id.
		if (!openDataBase() || m_db == null) {
			return -1;
		}
		if(info == null || TextUtils.isEmpty(info.serviceId)){
			return -1;
		}
		return (int)m_db.insert(TABLE_NAME, null, getContentValues(ack,info));
		
	}
	
	/**
	 * 向数据库中添加多条记录
	 * @param ack
	 * @param infos
	 * @return
	 */
	public synchronized long insertMsgs(UserBean ack, List<MsgInfoDetail> infos){
		long number = 0;
		// Loads every stored message for this user and SN first. queryAllMsg closes the database,
		// so it is reopened just below.
		ArrayList<MsgInfoDetail> msgInfoList = queryAllMsg(ack);
		if (!openDataBase()){
			return -1;
		}else {
			try {
				m_db.beginTransaction();
				// A null infos throws inside the try. The catch prints it, endTransaction rolls
				// back because the transaction was never marked successful, and the method returns
				// 0.
				for(MsgInfoDetail msg: infos){
					if(TextUtils.isEmpty(msg.serviceId)){
						continue;
					}
					// With nothing stored, every message that has a server id is inserted,
					// including repeats within infos itself, since msgInfoList is never updated.
					if(msgInfoList.size() == 0){
						number = m_db.insert(TABLE_NAME, null, getContentValues(ack,msg));
						continue;
					}
					// A match breaks out without inserting; reaching the last stored message
					// without a match inserts once. For example, with stored ids A and B and
					// incoming C: i=0 has no match, and i=1 is the last index, so C is inserted.
					for(int i = 0; i < msgInfoList.size(); i++){
						//防止添加重复服务器端元素 
						if(msg.serviceId.equals(msgInfoList.get(i).serviceId)){
							break;
						}
						if(i == msgInfoList.size()-1){
							number = m_db.insert(TABLE_NAME, null, getContentValues(ack,msg));
						}
					}
				}
				m_db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				m_db.endTransaction();
			}
		}
		// Holds the row id of the last insert, 0 if nothing was inserted, or -1 if that last
		// insert failed; it is not a count of rows.
		return number;
	}
	/**
	 * 将bean中对象装入ContentValues中，
	 * @param ack
	 * @param info
	 * @return
	 */
	private ContentValues getContentValues(UserBean ack,MsgInfoDetail info){
		ContentValues values = new ContentValues();
		values.put(TIME, info.time);
		values.put(MSGTYPE, info.msgType);
		values.put(MSGCONTENT, info.msgContent);
		values.put(LAT, info.lat);
		values.put(LNG, info.lng);
		values.put(ADDRESS, info.address);
		values.put(LOCALMILLIS, info.locaTimeMillis);
		// USERID has TEXT affinity, so a numeric userId is stored as text and matches the
		// String.valueOf comparisons in the queries.
		values.put(USERID, ack.userId);
		// New rows always start unread; updataMsg changes the flag later.
		values.put(ISREAD,0);
		values.put(SERVICE_ID, info.serviceId);
		values.put(SN,ack.sn);
		return values;
	}

	synchronized public int updataMsg(int id, int isRead) {
		int number = -1;
		if (openDataBase()) {
			ContentValues values = new ContentValues();
			values.put(ISREAD,isRead);
			number = 0;
			// values always holds one entry here, so the update always runs. number becomes the
			// count of rows changed, which is 0 if no row has this id.
			if (values.size() > 0) {
				number = m_db.update(TABLE_NAME, values, ID + " = " + id,
						null);
			}
			closeDataBase();
		}

		return number;
	}

	synchronized public int updataAddress(int id, String addr) {
		int number = -1;
		if (openDataBase()) {
			ContentValues values = new ContentValues();
			values.put(ADDRESS, addr);
			number = 0;
			if (values.size() > 0) {
				number = m_db.update(TABLE_NAME, values, ID + " = " + id,
						null);
			}
			closeDataBase();
		}
		return number;

	}

	synchronized public int deleteByID(int id) {
		int number = -1;
		if (openDataBase()) {
			// Returns the number of rows removed: 0 or 1, because _id is the primary key.
			number = m_db.delete(TABLE_NAME, ID + " = " + id, null);
			closeDataBase();
		}
		return number;
	}
	
	synchronized public int deleteByType(String msgType){
		int number = -1;
		if (openDataBase()) {
			// Removes the matching types for all users and SNs. msgType uses the same
			// comma-separated form as in queryMsgByType.
			number = m_db.delete(TABLE_NAME, MSGTYPE + " in (" + msgType+")", null);
			closeDataBase();
		}
		return number;
		
	}
	
	/**
	 * 删除指定宝贝的信息记录
	 * @param userId
	 * @param sn
	 * @return
	 */
	synchronized public int deleteBySn(int userId,String sn){
		int number = -1;
		if (openDataBase()) {
			number = m_db.delete(TABLE_NAME, USERID + " =? and " + SN + " =?", new String[]{String.valueOf(userId),sn});
			closeDataBase();
		}
		return number;
	}
	
	/**
	 * Returns -1 when there is nothing to delete. Otherwise it returns the count removed for the
	 * last id only, not the total. The database is left open.
	 */
	synchronized public int delete(List<MsgInfoDetail> list){
		int number = -1;
		if (!openDataBase() || m_db == null || list == null || list.size() <= 0) {
			return number;
		}
		m_db.beginTransaction();
		for(MsgInfoDetail msg : list){
			number = m_db.delete(TABLE_NAME, ID + " = " + msg.id, null);
		}
		m_db.setTransactionSuccessful();
		m_db.endTransaction();
		return number;
	}
	
}
