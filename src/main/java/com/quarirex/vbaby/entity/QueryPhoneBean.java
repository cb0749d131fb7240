/*
 * Holds one call or text record for a device: ids, number, upload status, timestamps and message
 * contents. The constants 1 and 2 name received and sent texts.
 */
package com.quarirex.vbaby.entity;

/**
 * 查询电话记录
 * <p>
 * 
 */
public class QueryPhoneBean {
    /** 接收短信 **/
    public static final int RECEIVER_TEXT = 1;
    /** 发送短信 **/
    public static final int SEND_TEXT = 2;

    public String sn;
    public int id;
    public int type;
    public String phonenum;
    public String userid;
    public int uploadstatus;
    public String updatetime;
    public String createtime;
    public int rowId;
    public String pushcontent;
    public String receivecontent;
    // 短信类型
    public int text_type;
    // 电话短信操做时间
    public String time;
}
