/*
 * Stores and reads phone-query records in one SQLite table through a single shared instance that
 * wraps QueryPhoneDataBase. Each data method first calls openDatabase, which reuses the current
 * connection or obtains a writable one. Delete, update and queryAll close the connection when they
 * finish, while insertQueryPhone leaves it open for the next call. Writes map bean fields to
 * columns through getContentValues, and reads map them back through parseQueryPhoneBean; both rely
 * on the column-name constants. The insert, delete, update and query methods are synchronized, so
 * they do not interleave on the shared connection.
 */
package com.quarirex.vbaby.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarirex.vbaby.entity.QueryPhoneBean;
import com.quarirex.vbaby.entity.UserBean;

import java.util.ArrayList;
import java.util.List;

public class QueryPhoneDBOpener {
    /**
     * Current connection. It is null until openDatabase first succeeds and may later be closed by
     * closeDataBase, which is why isOpen checks both null and open state.
     */
    private SQLiteDatabase m_db;
    private QueryPhoneDataBase m_dbOpenHelper;
    public static final String TABLE_NAME = "_queryphone_table";
    /**
     * Shared instance, created by the first getInstance call with that call's Context; Contexts
     * passed to later calls are ignored.
     */
    private static QueryPhoneDBOpener dbOpner;
    
    public final static String ID = "_id";
    public final static String CREATETIME = "_createtime";
    public final static String SERVICE_ID = "_service_id";
    public final static String PHONENUM = "_phonenum";
    public final static String PUSHCONTENT = "_pushcontent";
    public final static String RECEIVECONTENT = "_receivecontent";
    public final static String SN = "_sn";
    public final static String TEXT_TYPE = "_text_type";
    public final static String TIME = "_time";
    public final static String TYPE = "_type";
    public final static String UPDATETIME = "_updatetime";
    public final static String USERID = "_userid";
    public final static String UPLOADSTATUS = "_uploadstatus";
    
    private QueryPhoneDBOpener(Context context) {
        m_dbOpenHelper = new QueryPhoneDataBase(context);
    }

    public static QueryPhoneDBOpener getInstance(Context context){
        if(dbOpner ==null) dbOpner = new QueryPhoneDBOpener(context);
        return dbOpner;
    }
    
    public synchronized boolean openDatabase() {
        // A new writable connection is requested only when none is open, so repeated calls reuse
        // one handle.
        if(!isOpen()) m_db = m_dbOpenHelper.getWritableDatabase();
        return isOpen();
    }

    public boolean isOpen() {
        return m_dbOpenHelper != null && m_db != null ? m_db.isOpen() : false;
    }
    
    /**
     *添加新的QueryPhoneBean
     * @param bean
     */
    public synchronized int insertQueryPhone(QueryPhoneBean bean){
        // The result stays -1 when nothing was attempted, because the database would not open or
        // bean was null. Otherwise it holds the row id returned by SQLiteDatabase.insert, cast to
        // int, and that call itself returns -1 on failure.
        int i=-1;
        if(openDatabase()&&m_db!=null&&bean!=null){
           i= (int) m_db.insert(TABLE_NAME, null, getContentValues(bean));
        }
        return i;
    }
    /**
     *删除 QueryPhoneBean
     * @param bean
     * @return
     */
    public synchronized int deleteQueryBean(QueryPhoneBean bean){
        int i=-1;//受影响的行数
        if(bean!=null&&openDatabase()){
            // Matches on the local row id that parseQueryPhoneBean copies from _id into rowId, not
            // on the server id, so the bean must have been read from this table.
            i=m_db.delete(TABLE_NAME, ID+" = "+bean.rowId, null);
            closeDataBase();
        }
        
        return i;
    }
    
    /**
     *更新数据库中的QueryPhoneBean
     * @param id
     * @param status
     */
    public synchronized int updateQueryBean(int id,int status){
       int i=-1;//受影响的行数
        if(openDatabase()){
            ContentValues values = new ContentValues();
            values.put(UPLOADSTATUS, status);
            // Once the database is open, the result is the number of rows whose _id equals id, so
            // 0 means no row matched.
            i=0;//受影响的行数
            if(values.size()>0) i= m_db.update(TABLE_NAME, values, ID + " = " + id, null);
            closeDataBase();
        }
        return i;
    }
    
    /**
     *查询所有
     * @param ack
     * @return
     */
    public synchronized List<QueryPhoneBean> queryAll(UserBean ack){
        List<QueryPhoneBean> list = new ArrayList<QueryPhoneBean>();
        if(openDatabase()){
         // Selects only rows with this user id and sn, oldest _time first. ack must not be null,
         // because its fields are read to build the arguments.
         Cursor cursor = m_db.query(TABLE_NAME, null, USERID+" =? and "+" "+SN+" = ?", new String[] {String.valueOf(ack.userId),ack.sn}, null, null,TIME+" ASC");  
         parseQueryPhoneBean(cursor,list);
         if(cursor!=null) cursor.close();
         closeDataBase();
        }
        return list;
     }
    
    private void closeDataBase() {
        if (m_db != null && m_db.isOpen())
            m_db.close();
    }

    /**
     *解析返回的结果
     * @param cursor
     * @param list
     */
    private void parseQueryPhoneBean(Cursor cursor,List<QueryPhoneBean> list) {
        // Each row becomes one bean, appended to list in cursor order, and the cursor is closed
        // here after the last row.
        if(cursor!=null){
            while (cursor.moveToNext()) {
                QueryPhoneBean bean = new QueryPhoneBean();
                bean.createtime = cursor.getString(cursor.getColumnIndex(CREATETIME));
                // The server id column fills bean.id, while the local _id goes into rowId further
                // down.
                bean.id = cursor.getInt(cursor.getColumnIndex(SERVICE_ID));
                bean.phonenum = cursor.getString(cursor.getColumnIndex(PHONENUM));
                bean.pushcontent = cursor.getString(cursor.getColumnIndex(PUSHCONTENT));
                bean.receivecontent = cursor.getString(cursor.getColumnIndex(RECEIVECONTENT));
                bean.sn = cursor.getString(cursor.getColumnIndex(SN));
                bean.text_type = cursor.getInt(cursor.getColumnIndex(TEXT_TYPE));
                bean.time = cursor.getString(cursor.getColumnIndex(TIME));
                bean.type = cursor.getInt(cursor.getColumnIndex(TYPE));
                bean.updatetime = cursor.getString(cursor.getColumnIndex(UPDATETIME));
                bean.uploadstatus = cursor.getInt(cursor.getColumnIndex(UPLOADSTATUS));
                bean.userid = cursor.getString(cursor.getColumnIndex(USERID));
                bean.rowId = cursor.getInt(cursor.getColumnIndex(ID));
                list.add(bean);
            }
            cursor.close();
        }
    }
    /**
     *拼接数据
     * @param bean
     * @return
     */
    private ContentValues getContentValues(QueryPhoneBean bean) {
        // _id and _createtime are not put, so a new row's values for those columns come from the
        // table rather than from the bean.
        ContentValues values= new ContentValues();
        values.put(PHONENUM, bean.phonenum);
        values.put(PUSHCONTENT, bean.pushcontent);
        values.put(RECEIVECONTENT,bean.receivecontent);
        values.put(SERVICE_ID, bean.id);
        values.put(SN, bean.sn);
        values.put(TEXT_TYPE, bean.text_type);
        values.put(TIME, bean.time);
        values.put(TYPE, bean.type);
        values.put(UPDATETIME, bean.updatetime);
        values.put(UPLOADSTATUS, bean.uploadstatus);
        values.put(USERID, bean.userid);
        return values;
    }
}
