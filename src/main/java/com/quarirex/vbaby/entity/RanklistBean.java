package com.quarirex.vbaby.entity;

/**
 * 排行榜封装实体
 * 
 * 
 */
public class RanklistBean {
    // 主健自增长
    public String id;
    // 设备SN号
    public String sn;
    // 步数
    public String stepNum;
    // 卡路里
    public String calorie;
    // 计步单位
    public String stepMileage;
    // 算步时间
    public String setpTime;
    // 宝贝头像
    public String babyPhoto;
    // 性别
    public String sex;
    // 昵称
    public String nicname;
}
