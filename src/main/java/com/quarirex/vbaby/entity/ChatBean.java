/*
 * Serializable value object for one voice or text talk message. It holds the local and server ids,
 * timing, sender details, a display status and playback state behind plain getters and setters.
 * The tag field is transient, so it is left out of serialization and is null after
 * deserialization.
 */
package com.quarirex.vbaby.entity;

import java.io.Serializable;

/**
 * 对讲消息(语音或文字)
 * 
 */
public class ChatBean implements Serializable {
    /**
     * A fixed id means deserialization does not rely on the id Java would otherwise compute from
     * the class shape.
     */
    private static final long serialVersionUID = 1L;
    // 本地数据库主键
    private String id;
    // 服务器的id
    private String serviceId;
    // 日期(用于时间显示)
    private String date;
    // 消息时间(毫秒)
    private long msgTime;
    // 指令
    private String command;
    // 语音时长
    private int duration;
    // 语音文件地址
    private String url;
    // 手表sn
    private String sn;
    // 用户id
    private String userId;
    // 发送者id
    private String senderId;
    // 头像地址
    private String headPath;
    // 用于标识 红点、绿点、圆圈
    private int status;
    // 发送者身份：1代表家庭成员
    private int type;
    // 上传状态
    private int uploadstatus;
    // 文字内容
    private String text;
    // 发送者昵称
    private String nickname;
    // 消息类型
    private int infoType;
    // 是否正在播放
    private boolean playing;
    // 消息所在的view
    private transient Object tag;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Stored as milliseconds in a long, while date holds separate display text; nothing in this
     * class keeps the two in step.
     */
    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getHeadPath() {
        return headPath;
    }

    public void setHeadPath(String headPath) {
        this.headPath = headPath;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUploadstatus() {
        return uploadstatus;
    }

    public void setUploadstatus(int uploadstatus) {
        this.uploadstatus = uploadstatus;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getInfoType() {
        return infoType;
    }

    public void setInfoType(int infoType) {
        this.infoType = infoType;
    }

    public boolean isPlaying() {
        return playing;
    }

    public Object getTag() {
        return tag;
    }
}
