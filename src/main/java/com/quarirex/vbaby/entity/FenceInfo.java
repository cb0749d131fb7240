/*
 * Pairs a fence's base data with its center point and the Baidu map marker and circle drawn for
 * it.
 */
package com.quarirex.vbaby.entity;

import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

/**
 * 电子围栏上覆盖物，用于实现动态更新 边缘识别
 */
public class FenceInfo {
    /** 基础信息 */
    public FenceBaseInfo baseInfo = new FenceBaseInfo();
    /** 中心坐标点 */
    public LatLng ll;
    // 地图上的覆盖物
    public Marker carOverlay;
    public Circle circle;
}
