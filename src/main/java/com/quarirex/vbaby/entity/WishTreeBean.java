/*
 * Holds a wish tree's data: ids, level, wish and task counts, voice url, name, times, a next-step
 * code using the constants 0 to 3, and a playback flag.
 */
package com.quarirex.vbaby.entity;

import java.io.Serializable;

/**
 * 许愿树基本信息
 * 
 * 
 */
public class WishTreeBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * nextStep defaults to 0, which equals DEFAULT until it is set.
	 */
	public static final int DEFAULT = 0;
	/** 新建许愿树 */
	public static final int CREATE_WISH_TREE = 1;
	/** 提醒祝福 */
	public static final int REMIND_WISH = 2;
	/** 已经祝福了 */
	public static final int HANDLER_WISH = 3;
	/** 许愿树ID */
	public String id;
	/** 设备SN */
	public String sn;
	/** 许愿树等级 */
	public int level;
	/** 单次许愿次数 */
	public int wishCount;
	/** 许愿成功人数 */
	public int finishTaskNumber;
	/** 任务总量（能够成功许愿的总量） */
	public int taskNumber;
	/** 录音地址 */
	public String voiceUrl;
	/** 许愿树名称 */
	public String name;
	/** 创建时间 */
	public String createTime;
	/** 用户ID */
	public String userId;
	/** 完成任务时间 */
	public String finishTime;
	/**下一标记*/
	public int nextStep;
	public boolean voicePlayStatus=false;
}
