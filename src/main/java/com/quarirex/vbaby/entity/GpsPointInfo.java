package com.quarirex.vbaby.entity;

/**
 * GPS信息封装实体类
 * 
 */
public class GpsPointInfo {
    /**
     * Speed, elevation and direction arrive as strings. locationType defaults to 0, meaning GPS.
     */
    public String rowKey;
    // 纬度
    public double lat;
    // 经度
    public double lng;
    // 设备时间
    public String devtime;
    // 速度
    public String speed;
    // GPS时间
    public String gpstime;
    // 海拔高度
    public String elevation;
    // 方向
    public String direction;
    // 是否在电子围栏上
    public boolean flag;
    // 应答信息
    public String msg;
    // 返回码
    public int resultCode;
    // 定位类型: 0 - gps定位 1 - wifi定位 2 - 基站定位
    public int locationType = 0;
}
