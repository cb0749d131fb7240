package com.quarirex.vbaby.entity;

/**
 * 祝福语
 * 
 * 
 */
public class WishBean {
    /**唯一标识*/
    public String id;
    /**设备SN*/
    public String sn;
    /**许愿树ID*/
    public String wishingTreeId;
    /**祝福语录音地址*/
    public String voiceUrl;
    /**创建时间*/
    public String createTime;
    /**未读已读状态 0未读 ，1已读*/
    public int status;
    /**
     * Playback flag starts false. status tracks read state separately.
     */
    public boolean voicePlayStatus = false;

}
