/*
 * Loads the watch's call log from the server once on creation and lists it, and the empty view
 * shows while there are no rows. initData refills mList in place and notifies the adapter, so the
 * list object given to CommonAdapter never changes. Each row shows the contact name or falls back
 * to the number, and adds a call-time line chosen by call status.
 */
package com.quarirex.vbaby.activity;

import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.CallRecordsBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手表的通话记录
 */
public class CallRecordsActivity extends BaseActivity {

	/**
	 * Shared with mAdapter; it is only cleared and refilled, never reassigned.
	 */
	private List<CallRecordsBean> mList = new ArrayList<CallRecordsBean>();
	private CommonAdapter<CallRecordsBean> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_records);
		initTitleBar();
		ListView listView = (ListView) fView(R.id.listview);
		listView.setEmptyView(fView(R.id.empty_tv));
		mAdapter = new CommonAdapter<CallRecordsBean>(this, mList, R.layout.item_call_record) {
			@Override
			public void convert(ViewHolder holder, CallRecordsBean item) {
				// An empty or null name falls back to the phone number, so the row is never left
				// without a title.
				holder.setTextView(R.id.name_tv, TextUtils.isEmpty(item.name) ? item.phone : item.name);
				holder.setTextView(R.id.phone_tv, item.phone);
				holder.setTextView(R.id.time_tv, item.createTime);
				holder.setTextView(R.id.address_tv, item.address);
				// 通话类型同系统通话记录：1呼入 2呼出 3未接
				switch (item.status) {
				case CallLog.Calls.INCOMING_TYPE:
					holder.setTextView(R.id.call_time_tv, getString(R.string.call_in, item.callTime));
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					holder.setTextView(R.id.call_time_tv, getString(R.string.call_out, item.callTime));
					break;
				// Any status other than incoming or outgoing, including unknown values, shows as a
				// missed call without a duration.
				default:
					holder.setTextView(R.id.call_time_tv, R.string.call_missed);
					break;
				}
			}
		};
		listView.setAdapter(mAdapter);
		initData();
	}

	private void initData() {
		CommonHelper.showProgress(this, R.string.pulling_data);
		NetWorkManager.getInstance().queryCallLog(mAck.sn, mAck.userId, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						if ("0".equals(retCode)) {
							List<CallRecordsBean> temp = HttpResultParser.queryCallLog(jo.getString("data"));
							// The clear runs before the null check, so a null parse result leaves
							// the list empty and the empty view shows.
							mList.clear();
							if (temp != null) {
								mList.addAll(temp);
							}
							mAdapter.notifyDataSetChanged();
						} else {
							// With a non-zero retCode, the server message is shown and the list
							// keeps its previous rows.
							ToastUtils.showLong(CallRecordsActivity.this, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(CallRecordsActivity.this, R.string.load_fail);
					}
				} else {
					ToastUtils.showLong(CallRecordsActivity.this, R.string.load_fail);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closes the progress dialog in case the request is still pending.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	private void initTitleBar() {
		((TextView) fView(R.id.title_tv)).setText(R.string.call_records);
		fView(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
