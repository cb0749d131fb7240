/*
 * Holds one call recording record: ids, status, phone and name, coordinates, call time, address
 * and creation time.
 */
package com.quarirex.vbaby.entity;

/**
 * 电话录音数据实体类
 * 
 */
public class CallRecordsBean {
    public int id;
    public int ownerPhoneId;
    public int status;
    public String phone;
    public String name;
    public double lat;
    public double lng;
    public int callTime;
    public String address;
    public String createTime;
}
