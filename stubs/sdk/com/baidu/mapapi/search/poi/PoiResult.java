// Stand-in for Baidu Map SDK's PoiResult: the code only keeps one in PoiResultInfos; no POI search is made.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiResult extends SearchResult {
}
