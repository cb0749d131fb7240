/*
 * Searches places by keyword, typed or spoken, within the city passed in the intent, and returns
 * the chosen place's coordinates to the caller. Every text change sends a Baidu suggestion
 * request, and its answer replaces mList, which the adapter shows as title and district rows.
 * Picking a row that has coordinates ends the screen with RESULT_OK and the latitude and longitude
 * as extras. onDestroy releases the suggestion search and the speech helper.
 */
package com.quarirex.vbaby.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.PoiSearchBean;
import com.quarirex.vbaby.utils.SpeechUtils;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

public class PoiSearchActivity extends BaseActivity implements View.OnClickListener,
		OnGetSuggestionResultListener, AdapterView.OnItemClickListener {
	private Context context = this;

	private EditText edtSearch;
	private ImageView ivClear, ivSearch;

	private ListView listView;

	private CommonAdapter<PoiSearchBean> mAdapter;

	private List<PoiSearchBean> mList = new ArrayList<PoiSearchBean>();

	private SuggestionSearch mSuggestionSearch;

	/**
	 * Without a city, no suggestion request is ever sent, so the list stays empty.
	 */
	private String city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poi_search);

		city = getIntent().getStringExtra("city");

		fView(R.id.left_back_btn).setOnClickListener(this);
		edtSearch = fView(R.id.search_et);
		ivClear = fView(R.id.clear_iv);
		ivSearch = fView(R.id.search_iv);

		ivSearch.setOnClickListener(this);
		ivClear.setOnClickListener(this);

		// The watcher uses mAdapter and mSuggestionSearch, which are created further down in
		// onCreate, so both must be set before the user can type.
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && s.length()>0) {
					ivClear.setVisibility(View.VISIBLE);
					ivSearch.setVisibility(View.INVISIBLE);
				} else {
					ivClear.setVisibility(View.INVISIBLE);
					ivSearch.setVisibility(View.VISIBLE);
					// An emptied field also empties the result list at once.
					mList.clear();
					mAdapter.notifyDataSetChanged();
				}
				if (!TextUtils.isEmpty(city)) {
					mSuggestionSearch
							.requestSuggestion((new SuggestionSearchOption())
									.keyword(s.toString()).city(city));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		listView = fView(R.id.listview);
		listView.setOnItemClickListener(this);
		initAdapter();
		listView.setAdapter(mAdapter);

		mSuggestionSearch = SuggestionSearch.newInstance();
		mSuggestionSearch.setOnGetSuggestionResultListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_back_btn:
			finish();
			break;
		case R.id.search_iv:
			voiceSearch();
			break;
		case R.id.clear_iv:
			// Setting null text fires the watcher, which already empties the list and swaps the
			// icons. The clear icon is then fully hidden rather than just invisible.
			edtSearch.setText(null);
			ivClear.setVisibility(View.GONE);
			ivSearch.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private SpeechUtils speech;
	private void voiceSearch() {
		// The helper is kept in a field so that onDestroy can release it. A recognised phrase is
		// written into the search field, which fires the watcher and starts a new search.
		speech = SpeechUtils.getInstance(this);
		speech.startSpeech(new SpeechUtils.RecognizeLisener() {
			
			@Override
			public void onResult(String res) {
				if (!TextUtils.isEmpty(res)) {
					edtSearch.setText(res);
				}
			}
			
			@Override
			public void onError(String error) {
				
			}
		});
	}

	private void initAdapter() {
		mAdapter = new CommonAdapter<PoiSearchBean>(context, mList,
				R.layout.item_poi_search) {
			@Override
			public void convert(ViewHolder holder, PoiSearchBean item) {
				holder.setTextView(R.id.title_tv, item.title);
				holder.setTextView(R.id.address_tv, item.address);
			}
		};
	}

	@Override
	public void onGetSuggestionResult(SuggestionResult result) {
		// A missing answer keeps the current rows.
		if (result == null || result.getAllSuggestions() == null) {
			return;
		}

		mList.clear();
		for (SuggestionResult.SuggestionInfo info : result.getAllSuggestions()) {
			// Suggestions without a key are skipped, so row positions match mList rather than the
			// raw result.
			if (!TextUtils.isEmpty(info.key)) {
				PoiSearchBean bean = new PoiSearchBean();
				bean.title = info.key;
				bean.address = info.district;
				bean.city = info.city;
				bean.latlng = info.pt;
				mList.add(bean);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSuggestionSearch.destroy();
		// speech is only set once voice search has been used.
		if (speech != null) {
			speech.releaseSpeech();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PoiSearchBean bean = mList.get(position);
		// Tapping a row without a coordinate does nothing, and the screen stays open.
		if (null == bean.latlng) {
			return;
		}
		Intent data = new Intent();
		// Latitude and longitude go back as doubles under the keys lat and lng.
		data.putExtra("lat", bean.latlng.latitude);
		data.putExtra("lng", bean.latlng.longitude);
		setResult(RESULT_OK,data);
		finish();
	}
}
