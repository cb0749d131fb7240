/*
 * Holds a city's weather query: city name, current temperature, query date and a list of daily
 * entries, each with temperatures, conditions, index tips, weekday and icon.
 */
package com.quarirex.vbaby.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 天气 */
public class WeatherBean implements Serializable {
    public static final long serialVersionUID = 1L;
    /** 天气集合 */
    public List<WeatherDeatil> weatherDataList;
    /** 城市名 */
    public String cityName;
    /** 今日气温 */
    public String currTemp;
    /** 查询日期 */
    public String forecastDate;

    /**
     * The list starts empty, so entries can be added directly.
     */
    public WeatherBean() {
        weatherDataList = new ArrayList<WeatherDeatil>();
    }

    /**
     * Nested and serializable, so a WeatherBean can be serialized whole together with its entries.
     */
    public static class WeatherDeatil implements Serializable {
        public static final long serialVersionUID = 1L;
        /** 低温 */
        public String low;
        /** 高温 */
        public String high;
        /** 天气 */
        public String weather;
        /** 穿衣指数 */
        public String clean;
        /**明日预告*/
        public String future;
        /**洗车指数*/
        public String cleanCarTips;
        /**预报日期*/
        public String dayOfWeek;
        /**天气情况图*/
        public String icon;
        
    }
}
