/*
 * Holds one map search result's coordinates, title, address and city.
 */
package com.quarirex.vbaby.entity;

import com.baidu.mapapi.model.LatLng;

// 地图分类中展示搜索结果model
public class PoiSearchBean {
    public LatLng latlng;
    public String title;
    public String address;
    public String city;
}
