package com.quarirex.vbaby.entity;

import java.io.Serializable;

/**
 * 电子围栏基础信息数据封装实体
 * 
 * 
 */
public class FenceBaseInfo implements Serializable {
    /**
     * Fixed serialVersionUID keeps older serialized fences readable only while field changes stay
     * compatible. Dates and times are strings and are not parsed here.
     */
    private static final long serialVersionUID = 7502926166941971047L;
    // 地址
    public String baidu_address;
    /**
     * A second address string, kept alongside baidu_address.
     */
    public String google_address;
    // 围栏创建时间
    public String createtime;
    // 描叙信息
    public String desc;
    // 设备ID
    public String deviceId;
    // 围栏结束日期
    public String endDate;
    // 围栏结束时间
    public String endTime;
    // 地图类型
    public int mapType;
    // 围栏ID
    public int fenceId;
    // 围栏类型:1为圆形;2为多边形
    public int fenceType;
    // 查看围栏的孩子和老人的唯一标识
    public String fenceUserType;
    // #不是必填（是否为TMMN产品发过来的围栏数据），1,是；0，不是
    public String frombussys;
    // 纬度
    public double lat;
    // 经度
    public double lon;
    // 一圈半径(m)
    public int radius;
    // 围栏0为安全围栏 1为危险围栏
    public int source;
    // 围栏开始日期
    public String startDate;
    // 围栏开始时间
    public String startTime;
    // 围栏状态，1为可用 0为不可用
    public int status;
    // 围栏的时间类型，0一次1连续
    public int timeType;
    // 围栏生效的星期
    public String weekParam;
    // 设备类型
    public int deviceType;
    // 围栏模式：0为自动围栏；1为loc_based; 2为chargers; 3为poi;
    public int mindType;
    // 围栏点集合
    public String points;
    // gsmsn
    public String gsmsn;
}
