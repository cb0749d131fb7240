// Stand-in for Baidu Map SDK's SuggestionSearch: answers, later on the main thread, with the places of
// stubs/sdk/places.txt whose name contains the keyword (none for an empty keyword).
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private OnGetSuggestionResultListener mListener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        mListener = listener;
    }

    /**
     * Returns nothing, unlike Baidu's, which returns whether the request was sent.
     */
    public void requestSuggestion(SuggestionSearchOption option) {
        List<SuggestionResult.SuggestionInfo> list = new ArrayList<SuggestionResult.SuggestionInfo>();
        for (String[] p : Places.all()) {
            if (option.mKeyword.length() > 0 && p[0].contains(option.mKeyword)) {
                SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                info.key = p[0];
                info.city = p[1];
                info.district = p[2];
                info.pt = new LatLng(Double.parseDouble(p[3]), Double.parseDouble(p[4]));
                list.add(info);
            }
        }
        final SuggestionResult result = new SuggestionResult(list.isEmpty() ? null : list);
        if (list.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetSuggestionResult(result);
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
    }
}
