/*
 * Summarizes one message category: type, name, latest message, count and timestamp.
 */
package com.quarirex.vbaby.entity;

/**
 * 分组的消息通知
 * 
 */
public class MsgGroupInfo {
    public String msgType;
    public String categoryName;
    public String lastMsg;
    public int msgCount;
    public long timeMillis;
}
