/*
 * Shares one Baidu POI search result and its query text across classes through a single, lazily
 * created instance.
 */
package com.quarirex.vbaby.entity;

import com.baidu.mapapi.search.poi.PoiResult;

/**数据模型单例类，用作在多个类中传递使用，用于 展示列表使用
 */
public class PoiResultInfos {
    private static PoiResultInfos infos;
    public PoiResult result;
    public String query;

    public static PoiResultInfos getInstance() {
        if (infos == null) {
            infos = new PoiResultInfos();
        }
        return infos;
    }

    private PoiResultInfos() {
    }
}
