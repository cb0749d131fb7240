// Stand-in for Baidu Map SDK's MapStatusUpdate: a change of centre and/or zoom, applied by BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    // 缩放级别范围
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;

    private final LatLng mTarget;
    private final float mZoom;
    private final float mZoomBy;

    /** target 为 null 时不移动；zoom 为 NaN 时按 zoomBy 改变级别 */
    MapStatusUpdate(LatLng target, float zoom, float zoomBy) {
        mTarget = target;
        mZoom = zoom;
        mZoomBy = zoomBy;
    }

    MapStatus applyTo(MapStatus status) {
        float zoom = Float.isNaN(mZoom) ? status.zoom + mZoomBy : mZoom;
        return new MapStatus(mTarget != null ? mTarget : status.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }
}
