// Stand-in for Baidu Map SDK's WalkingRouteResult: the code only meets it in OnGetRoutePlanResultListener
// (it searches driving routes only).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class WalkingRouteResult extends SearchResult {
}
