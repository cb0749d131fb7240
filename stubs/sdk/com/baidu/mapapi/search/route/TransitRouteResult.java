// Stand-in for Baidu Map SDK's TransitRouteResult: the code only meets it in OnGetRoutePlanResultListener
// (it searches driving routes only).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class TransitRouteResult extends SearchResult {
}
