package com.quarirex.vbaby.entity;

/**
 * 消息通知的实体
 * 
 * 
 */
public class MsgInfoDetail {
    // 数据库id
    public int id;
    // 消息
    public String msgContent;
    // 消息类型
    // 1.在校 2.离校 3.离家 4.到家 5.低电 6.换卡 7.拆机 8.关机 9.移动 10.低电源 11.低环温 12.高环温 13.低电池温 14.垂直异动
    // 15.关机 16.开机 17.进入围栏 18.划入围栏 19.离开围栏 20.进出围栏 21.语音监听 22.SOS 23.软关机 24.昼模式 25.夜模式
    public String msgType;
    // 坐标
    public String lat;
    /**
     * Coordinates are strings here, unlike the double fields in GpsPointInfo.
     */
    public String lng;
    // 经纬度翻译的位置
    public String address;
    // 是否已读 0：未读 1：已读
    public int isRead;
    // 收到消息的时间
    public long locaTimeMillis;
    // 传输过来的设备时间
    public String locTime;
    // 展示的方式
    public String time;
    // 时间戳
    public String date;
    // 消息ID
    public String serviceId;
    // 1:开机展示 0:关机情况不展示
    public int flag;
    // 0：代表不展示线路 “每日报告”中的参数
    public int lineFlag;

    /**
     * Leaves out locTime, date, flag and lineFlag, so log output will not show them.
     */
    @Override
    public String toString() {
        return "MsgInfoDetail [id=" + id + ", msgContent=" + msgContent + ", msgType=" + msgType + ", lat=" + lat
                + ", lng=" + lng + ", address=" + address + ", isRead=" + isRead + ", locaTimeMillis=" + locaTimeMillis
                + ", time=" + time + ", serviceId=" + serviceId + "]";
    }
}
