// Stand-in for Baidu Map SDK's GeoCodeResult: the code only meets it in OnGetGeoCoderResultListener
// (it asks for reverse geocoding only).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
