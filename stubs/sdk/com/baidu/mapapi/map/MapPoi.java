// Stand-in for Baidu Map SDK's MapPoi: a place label tapped on the map. Nothing draws labels here,
// so the code only meets it as the type of OnMapClickListener.onMapPoiClick.
package com.baidu.mapapi.map;

public class MapPoi {
}
