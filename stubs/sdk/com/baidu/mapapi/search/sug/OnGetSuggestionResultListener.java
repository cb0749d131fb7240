// Stand-in for Baidu Map SDK's OnGetSuggestionResultListener: where SuggestionSearch delivers its answers.
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
    void onGetSuggestionResult(SuggestionResult result);
}
