/*
 * Reply to a fence query: return code, message and fence list.
 */
package com.quarirex.vbaby.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 电子围栏信息请求应答类
 * 
 * 
 */
public class FenceAck {
    public int retCode;
    public String message;
    // 返回的数据集
    public List<FenceInfo> data;

    /**
     * The list starts empty, not null.
     */
    public FenceAck() {
        data = new ArrayList<FenceInfo>();
    }
}
