/*
 * Defines string key constants for the selected city and its coordinates, the POI name, address
 * and search radius, weather already shown, and the route start and end points.
 */
package com.quarirex.vbaby.entity;

public class ConstantDefind {
    /** 当前选中城市 */
    public static final String CITY = "city";
    /** 当前选中城市纬度 */
    public static final String LAT = "lat";
    /** 当前选中城市经度 */
    public static final String LON = "lon";
    /** poi名称 */
    public static final String NAME = "name";
    /** poi地址 */
    public static final String ADDRESS = "address";
    /** poi搜索 范围 */
    public static final String RADIUS = "radius";
    /** 目前已经展示过的天气情况 */
    public static final String WEATHER_INFO_S = "weather_info_s";
    
    /** 导航路径规划  起点为我的位置时起点的相关信息 */
    public static final String ROUTE_START_POI_NAME = "navigation_start_poi_name";
    /**
     * The start-point keys share the navigation_start_poi_ prefix, and readers and writers must
     * use these same constants to find each other's values.
     */
    public static final String ROUTE_START_POI_ADDRESS = "navigation_start_poi_address";
    public static final String ROUTE_START_POI_LAT = "navigation_start_poi_lat";
    public static final String ROUTE_START_POI_LON = "navigation_start_poi_lon";
    
    /** 导航路径规划的终点信息 */
    public static final String ROUTE_END_POI_ADDRESS = "navigation_end_poi_address";
    /**
     * The end-point keys mirror the start-point set, so each route endpoint is kept as name,
     * address, latitude and longitude.
     */
    public static final String ROUTE_END_POI_NAME = "navigation_end_poi_name";
    public static final String ROUTE_END_POI_LON = "navigation_end_poi_lon";
    public static final String ROUTE_END_POI_LAT = "navigation_end_poi_lat";
}
