/*
 * Has only public fields and no behavior; callers set and read them directly.
 */
package com.torteren.datacenter.msgdistribute;

/**
 * description:推送消息(类型,时间,内容)
 */
public class MsgInfo {
	public int type;
	public String time;
	public String content;
}
