/*
 * Holds one stealth-time schedule and is Serializable, so it can pass through Java serialization
 * as a whole. Every field is a string. openflag uses "1" and "2" as the field comment gives, and
 * weeks holds one character per day for seven days. Begin and end times are stored without parsing
 * or range checks. source and createtime can be set but not read through this class.
 */
package com.quarirex.vbaby.entity;

import java.io.Serializable;

/**
 * 隐身时间
 * 
 */
public class StealthTimeBean implements Serializable {
    /**
     * Fixed at 1. Changing it makes earlier serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    // id
    private String id;
    // 开关 1开 2关
    private String openflag;
    // 星期(七位，每位一天)
    private String weeks;
    // 来源
    private String source;
    // 开始时间
    private String begintime;
    // 结束时间
    private String endtime;
    // 创建时间
    private String createtime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOpenflag() {
        return openflag;
    }

    public void setOpenflag(String openflag) {
        this.openflag = openflag;
    }

    public String getWeeks() {
        return weeks;
    }

    public void setWeeks(String weeks) {
        this.weeks = weeks;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getBegintime() {
        return begintime;
    }

    public void setBegintime(String begintime) {
        this.begintime = begintime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
}
