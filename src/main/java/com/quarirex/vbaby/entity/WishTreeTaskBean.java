/*
 * Holds a wish tree's task list with two time strings. Each TaskBean carries ids, type, status,
 * content, voice url, creation time, award points and a playback flag.
 */
package com.quarirex.vbaby.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 许愿树任务对象
 * 
 * 
 */
public class WishTreeTaskBean {
    public String currentTime;
    public String time;

    /**语音任务*/
    public final static int TASK_TYPE_VOICE = 2;
    /**文字任务*/
    public final static int TASK_TYPE_TEXT = 1;

    /**草稿*/
    public final static int TASK_STATUS_DRAFT = 1;
    /**发出许愿*/
    public final static int TASK_STATUS_ISSUED = 2;
    /**报告 未实现*/
    public final static int TASK_STATUS_UNFINISHED = 3;
    /**已经实现*/
    public final static int TASK_STATUS_FINISHED = 4;
    
    
    /**
     * Starts empty, so tasks can be appended without a null check.
     */
    public List<TaskBean> taskList = new ArrayList<TaskBean>();

    /**
     * type matches TASK_TYPE_TEXT 1 or TASK_TYPE_VOICE 2. status follows the constants in order: 1
     * draft, 2 issued, 3 unfinished, 4 finished.
     */
    public static class TaskBean {
        public boolean voicePlayStatus = false;
        /** 唯一标识 */
        public String id;
        /** 设备SN */
        public String sn;
        /** 许愿树ID */
        public String wishingTreeId;
        /** 任务类型(1文字，2语音) */
        public int type;
        /** 任务状态（1草稿，2发出许愿，3报告未实现，4已经实现） */
        public int status;
        /** 任务内容 */
        public String content;
        /** 录音地址 */
        public String voiceUrl;
        /** 创建时间 */
        public String createtime;
        /** 奖励积分 */
        public int awardCount;
        /** userID */
        public String userId;
    }
}
