/*
 * Holds the last non-empty alarm category reply in a static field and looks up category names in a
 * reply.
 */
package com.quarirex.vbaby.utils;

import com.quarirex.vbaby.entity.WearnSetsInfo;

/**
 * 消息中心的告警分类
 */
public class MsgUtil {

    // 已取到的告警分类, 为null时需要向服务器查询
    public static WearnSetsInfo categoryInfo;

    /**
     * 按类型id取分类名称, 并记下取到的分类
     */
    public static String getMsgCategoryName(String msgType, WearnSetsInfo info) {
        // Only a non-empty reply replaces categoryInfo, so an empty one keeps the earlier result.
        // typeId is compared as decimal text: 12 matches "12" but not "012". No match returns
        // null.
        if (info.data.size() > 0) {
            categoryInfo = info;
        }
        for (WearnSetsInfo.ItemInfo item : info.data) {
            if (String.valueOf(item.typeId).equals(msgType)) {
                return item.typeName;
            }
        }
        return null;
    }
}
