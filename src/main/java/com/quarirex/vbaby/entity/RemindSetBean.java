/*
 * Holds one reminder setting for a device: date, minute-precision time, enabled flags, remark and
 * timestamps, all as strings.
 */
package com.quarirex.vbaby.entity;

import java.io.Serializable;

/**
 * 提醒设置实体类
 * 
 */
public class RemindSetBean implements Serializable {

    /**
     * The fixed version id keeps serialized copies readable as long as the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    /** 闹钟编号 */
    public String id;
    /** 提醒日期 */
    public String alertdate;
    /** 1为需要提醒 */
    public String isnormal;
    /** 具体提醒时间.精确到分钟 */
    public String alerttime;
    /** 创建时间 */
    public String createtime;
    /** 设备sn */
    public String sn;
    /** 提醒备注 */
    public String remark;
    /** 是否开启提醒 */
    public String openFlag;
    /**时间戳*/
    public String updatetime;
    public RemindSetBean() {
    }

  
}
