// Stand-in for Baidu Map SDK's SuggestionSearchOption: the keyword (and city) to suggest places for.
package com.baidu.mapapi.search.sug;

public class SuggestionSearchOption {
    String mKeyword;

    public SuggestionSearchOption keyword(String keyword) {
        mKeyword = keyword;
        return this;
    }

    // 城市只是提示，建议不限于该城市
    public SuggestionSearchOption city(String city) {
        return this;
    }
}
