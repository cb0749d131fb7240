package com.quarirex.vbaby.entity;

/**
 * 录音信息
 * 
 */
public class SoundRecordInfo {
    private String id;
    // 创建时间
    private String createTime;
    // 备注
    private String remark;
    private String altasname;
    // 昵称
    private String nickname;
    // 录音开始时间
    private String starttime;
    // 录音位置
    private String lat;
    /**
     * Stored as text alongside lat, with no format check.
     */
    private String lon;
    // 文件大小
    private String filesize;
    // 录音时长
    private String soundtime;
    // 收听次数
    private int count;
    // 录音文件地址
    private String url;

    public void setId(String id) {
        this.id = id;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAltasname(String altasname) {
        this.altasname = altasname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public void setSoundtime(String soundtime) {
        this.soundtime = soundtime;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStarttime() {
        return starttime;
    }

    /**
     * Returns the duration string unchanged. Any unit or format comes from whoever set it.
     */
    public String getSoundtime() {
        return soundtime;
    }

    public String getUrl() {
        return url;
    }
}
