/*
 * Carries one page of a driving-track reply: the cursor for the next request, status and GPS
 * points.
 */
package com.quarirex.vbaby.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 行车轨迹点请求应答封装实体
 * 
 * 
 */
public class DrivingTrackPointsAck {
    // 返回当前页码
    public String curPage;
    // 返回当前查询到哪一个rowkey相当于下次请求开始时间
    public String curRowkey;
    /** 错误消息 **/
    public String mMsg;
    /** 返回码 **/
    public int resultCode = -1;
    /** GPS信息 **/
    public List<GpsPointInfo> driveTrackPoints;

    /**
     * Starts the point list empty rather than null.
     */
    public DrivingTrackPointsAck() {
        driveTrackPoints = new ArrayList<GpsPointInfo>();
    }
}
