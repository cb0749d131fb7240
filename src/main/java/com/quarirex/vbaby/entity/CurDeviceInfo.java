/*
 * Keeps one shared record of the currently selected device, plus the list of devices bound to the
 * user. getInstance creates the record lazily. initData copies only sn, nickname, head icon, sex
 * and phone number from another bean, so fields such as imei or role keep their earlier values.
 * The list belongs to this instance: setDeviceList copies entries into it, and delDevice removes
 * entries by sn.
 */
package com.quarirex.vbaby.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 当前选中的设备信息(单例)，同时保存用户绑定的设备列表
 * 
 */
public class CurDeviceInfo extends DeviceInfoBean {
    private static CurDeviceInfo curDeviceInfo;
    // 绑定的设备列表
    private List<DeviceInfoBean> deviceList = new ArrayList<DeviceInfoBean>();

    private CurDeviceInfo() {

    }

    /**
     * The record is created on the first call. The null check has no synchronization.
     */
    public static CurDeviceInfo getInstance() {
        if (curDeviceInfo == null) {
            curDeviceInfo = new CurDeviceInfo();
        }
        return curDeviceInfo;
    }

    /**
     * 切换为当前设备
     * 
     * @param bean
     */
    public void initData(DeviceInfoBean bean) {
        setSn(bean.getSn());
        setNickName(bean.getNickName());
        setHeadIconPath(bean.getHeadIconPath());
        setSex(bean.getSex());
        setPhoneNum(bean.getPhoneNum());
    }

    public List<DeviceInfoBean> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<DeviceInfoBean> list) {
        // The list is cleared before copying, so passing null leaves an empty list rather than the
        // old entries.
        deviceList.clear();
        if (list != null) {
            deviceList.addAll(list);
        }
    }

    /**
     * 从设备列表中删除设备
     * 
     * @param sn
     */
    public void delDevice(String sn) {
        Iterator<DeviceInfoBean> it = deviceList.iterator();
        while (it.hasNext()) {
            // Removal goes through the iterator, so the loop can change the list while walking it.
            // Every entry whose sn equals the argument is removed, not only the first. An entry
            // with a null sn throws NullPointerException here.
            if (it.next().getSn().equals(sn)) {
                it.remove();
            }
        }
    }
}
