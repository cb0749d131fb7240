package com.quarirex.vbaby.entity;

/**
 * 手机当前定位信息
 * 
 */
public class LocationInfo {
    // 城市
    public String city;
    // 地址
    public String addr;
    // 定位精度(米)
    public float radius;
    // 纬度
    public double lat;
    // 经度
    public double lon;
}
