package com.quarirex.vbaby.entity;

/**
 * 省电模式开关
 * 
 * 
 */
public class PowerModeBean {
    // 用户ID 校验
    public int userid;
    // 设备sn
    public String sn;
    // 创建时间
    public String createtime;
    // 是否开启 1是 0 否
    public int switchon;
    // 睡觉时间，精确秒
    public String begintime;
    // 起床时间，精确秒
    public String endtime;
}
