/*
 * Reply wrapper with a return code, a message and a list of alarm types as ItemInfo. The
 * constructor starts data as an empty list, so a new instance has non-null data unless the field
 * is reassigned.
 */
package com.quarirex.vbaby.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 手表告警类型请求应答类
 * 
 */
public class WearnSetsInfo {
    public int retCode;
    public String message;
    // 告警类型列表
    public List<ItemInfo> data;

    public WearnSetsInfo() {
        data = new ArrayList<ItemInfo>();
    }

    /**
     * 告警类型
     */
    public static class ItemInfo {
        // 类型id
        public long typeId;
        // 类型名称
        public String typeName;
        // 类型描述
        public String typeDesc;
        // 分类名称
        public String categoryName;
    }
}
