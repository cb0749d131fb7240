/*
 * Shows the device's stealth-time entries in a swipe list loaded from the server by serial number,
 * and lets admins add, edit, delete or switch them. initData fills the shared mList that the
 * adapter renders. Edits happen in EditStealthTimeActivity, and a RESULT_OK return triggers a
 * fresh initData. Delete and toggle each broadcast the stealth-time echo command before their
 * network request, then change mList or an entry's flag according to the reply. The admin flag
 * read in onCreate decides whether the add button shows and whether row actions act or only show a
 * toast.
 */
package com.quarirex.vbaby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.StealthTimeBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.DensityUtil;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.swipelistview.SwipeListView;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 隐身时间设置
 * 
 */
public class StealthTimeSetActivity extends BaseActivity implements OnClickListener {
	/**
	 * Values of a bean's openflag: "1" means on and "2" means off. Any value other than "1" is
	 * drawn as off, and a toggle turns it into "1".
	 */
	private static final String FLAG_CLOSE = "2";
	private static final String FLAG_OPEN = "1";
	private boolean isAdmin = false;
	/**
	 * Backing list shared with mAdapter. initData replaces its contents and delStealthTime removes
	 * entries from it.
	 */
	private List<StealthTimeBean> mList = new ArrayList<StealthTimeBean>();
	private CommonAdapter<StealthTimeBean> mAdapter;
	/**
	 * Seven day names from R.array.week_array, indexed by getWeekName.
	 */
	private String[] weekOfDays;
	private SwipeListView mSwipeListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stealth_time_set);
		initTitleBar();
		// Read before initView, because it decides both the add button and the empty view.
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
		weekOfDays = getResources().getStringArray(R.array.week_array);
		initView();
		initData();
	}

	private void initView() {
		Button btnAddItem = fView(R.id.right_btn);
		btnAddItem.setBackgroundResource(R.drawable.ic_right_add);
		btnAddItem.setOnClickListener(this);
		
		TextView tvNoData = fView(R.id.no_data_tv);
		mSwipeListView = (SwipeListView) findViewById(R.id.id_swipelistview);
		// Left offset is screen width minus 90 dp. For example, a 1080 px wide screen at density 3
		// gives 1080 - 270 = 810.
		int dx = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90);
		mSwipeListView.setOffsetLeft(dx);
		
		// Admins get the add button made visible. Only non-admins get the no-data text as the
		// list's empty view.
		if(isAdmin){
			btnAddItem.setVisibility(View.VISIBLE);
		}else{
			mSwipeListView.setEmptyView(tvNoData);
		}
		
		// The adapter must exist before setAdapter. It wraps mList, so later list changes only
		// need a notify.
		initAdapter();
		mSwipeListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn:// 点击添加一项
			// A null bean tells the editor to create a new entry.
			jumpToEditStealthTime(null);
			break;

		default:
			break;
		}
	}

	private void initAdapter() {
		mAdapter = new CommonAdapter<StealthTimeBean>(this, mList, R.layout.item_stealth_time_set) {

			@Override
			public void convert(ViewHolder holder, final StealthTimeBean item) {
				// Time text is begintime, a dash, then endtime.
				holder.setTextView(R.id.time_tv, new StringBuilder(String.valueOf(item.getBegintime())).append("-").append(item.getEndtime()).toString());
				holder.setTextView(R.id.week_tv, getWeekName(item.getWeeks()));
				holder.setImageView(R.id.switch_iv,(FLAG_OPEN.equals(item.getOpenflag())? R.drawable.ic_stealth_time_open:R.drawable.ic_stealth_time_close));
				
				holder.getButton(R.id.del_btn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Non-admins only get a toast; nothing is sent.
						if(isAdmin){
							delStealthTime(item);
						}else{
							ToastUtils.showLong(StealthTimeSetActivity.this, R.string.non_admin_cannot_edit);
						}
					}
				});
				
				holder.getImageView(R.id.switch_iv).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isAdmin){
							// Flips the flag on the bean itself before the request. cutStealthTime
							// sends the new value and flips it back if the server rejects it.
							if(FLAG_OPEN.equals(item.getOpenflag())){
								item.setOpenflag(FLAG_CLOSE);
								cutStealthTime(item);
							}else{
								item.setOpenflag(FLAG_OPEN);
								cutStealthTime(item);
							}
						}else{
							ToastUtils.showLong(StealthTimeSetActivity.this, R.string.non_admin_cannot_edit);
						}
					}
				});
				
				holder.getView(R.id.item_layout).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Non-admin taps on the row body do nothing and show no toast.
						if(isAdmin){
							jumpToEditStealthTime(item);
						}
					}
				});
			}
		};

	}

	/**
	 * 删除隐身时间
	 * @param bean
	 */
	private void delStealthTime(final StealthTimeBean bean) {
		// Announces the stealth-time echo command by broadcast before the delete request goes out.
		sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command",
				Command.COMMAND_WATCH_STEALTH_TIME.getEchoCommand()));
		// Deletes by entry id for this device and user. The reply is JSON with retCode and
		// message, where "0" means success.
		NetWorkManager.getInstance().deleteStealthSet(bean.getId(), mAck.sn, mAck.userId, new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								String retCode = jo.getString("retCode");
								String message = jo.getString("message");
								if ("0".equals(retCode)) {
									// Removes the same bean object from mList, then re-attaches
									// the adapter so the list redraws.
									mList.remove(bean);
									mSwipeListView.setAdapter(mAdapter);
								} else {
									// The server message wins, and the local delete_fail text is
									// the fallback when the message is empty.
									if(TextUtils.isEmpty(message)){
										ToastUtils.showLong(StealthTimeSetActivity.this, R.string.delete_fail);
									}else{
										ToastUtils.showLong(StealthTimeSetActivity.this, message);
									}
									CommonHelper.closeProgress();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								CommonHelper.closeProgress();
							}
						}else{
							CommonHelper.closeProgress();
						}
					}
				});
	}

	/**
	 * 启用、禁用此项
	 * @param bean
	 */
	private void cutStealthTime(final StealthTimeBean bean) {
		// Sends every field of the entry, not only openflag, so the server gets the whole record
		// with the already-flipped flag.
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("openflag", bean.getOpenflag()));
		params.add(new HttpParam("weeks", bean.getWeeks()));
		params.add(new HttpParam("source", "1"));
		params.add(new HttpParam("begintime", bean.getBegintime()));
		params.add(new HttpParam("endtime", bean.getEndtime()));
		params.add(new HttpParam("id", bean.getId()));
		sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command",
				Command.COMMAND_WATCH_STEALTH_TIME.getEchoCommand()));
		NetWorkManager.getInstance().updStealthSet(params, new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								String retCode = jo.getString("retCode");
								String message = jo.getString("message");
								if ("0".equals(retCode)) {
									// On success the bean already holds the new flag, so a notify
									// redraws its switch icon.
									mAdapter.notifyDataSetChanged();
								}else{
									if(!TextUtils.isEmpty(message)){
										ToastUtils.showLong(StealthTimeSetActivity.this, message);
									}else{
										ToastUtils.showLong(StealthTimeSetActivity.this, getString(R.string.update_fail));
									}
									bean.setOpenflag(FLAG_OPEN.equals(bean.getOpenflag()) ? FLAG_CLOSE : FLAG_OPEN);// 恢复原状态
									CommonHelper.closeProgress();
								}
							} catch (Exception e) {
								e.printStackTrace();
								bean.setOpenflag(FLAG_OPEN.equals(bean.getOpenflag()) ? FLAG_CLOSE : FLAG_OPEN);// 恢复原状态
								CommonHelper.closeProgress();
							}
						}else{
							// No reply body counts as failure: show a toast, roll the flag back
							// and close the progress.
							ToastUtils.showLong(StealthTimeSetActivity.this, getString(R.string.update_fail));
							bean.setOpenflag(FLAG_OPEN.equals(bean.getOpenflag()) ? FLAG_CLOSE : FLAG_OPEN);// 恢复原状态
							CommonHelper.closeProgress();
						}
					}
				});
	}
	

	/**
	 * 添加或编辑一项
	 * @param bean 如果不为空表示编辑,否则表示添加
	 */
	private void jumpToEditStealthTime(StealthTimeBean bean) {
		// Request code 1. onActivityResult ignores the code and reloads on any RESULT_OK.
		Intent intent = new Intent(this, EditStealthTimeActivity.class);
		intent.putExtra("bean", bean);
		startActivityForResult(intent, 1);
	}

	/**
	 * Turns a seven-character mask into day names, where '0' marks a selected day. Positions 1 to
	 * 6 map to weekOfDays[0..5] and position 0 maps to weekOfDays[6]. For example, in "1010111"
	 * positions 1 and 3 are '0', giving weekOfDays[0] + "," + weekOfDays[2].
	 */
	public String getWeekName(String week) {
		String weekName;
		// All zeros means every day is selected.
		if ("0000000".equals(week)) {
			weekName = getString(R.string.everyday);
		} else if ("1000001".equals(week)) {
			weekName = new StringBuilder(String.valueOf(weekOfDays[0])).append(',').append(weekOfDays[1]).append(',').append(weekOfDays[2]).append(',').append(
					weekOfDays[3]).append(',').append(weekOfDays[4]).toString();
		} else if ("0111110".equals(week)) {
			weekName = new StringBuilder(String.valueOf(weekOfDays[5])).append(',').append(weekOfDays[6]).toString();
		} else if ("1111111".equals(week) || "".equals(week) || week == null) {
			weekName = getString(R.string.never);
		} else {
			// This branch needs at least seven characters and at least one '0'; otherwise charAt
			// or the final substring throws.
			StringBuilder sb = new StringBuilder();
			if (week.charAt(1) == '0') {
				sb.append(weekOfDays[0]);
				sb.append(",");
			}
			if (week.charAt(2) == '0') {
				sb.append(weekOfDays[1]);
				sb.append(",");
			}
			if (week.charAt(3) == '0') {
				sb.append(weekOfDays[2]);
				sb.append(",");
			}
			if (week.charAt(4) == '0') {
				sb.append(weekOfDays[3]);
				sb.append(",");
			}
			if (week.charAt(5) == '0') {
				sb.append(weekOfDays[4]);
				sb.append(",");
			}
			if (week.charAt(6) == '0') {
				sb.append(weekOfDays[5]);
				sb.append(",");
			}
			// Position 0 is checked last, so its name, weekOfDays[6], ends the list.
			if (week.charAt(0) == '0') {
				sb.append(weekOfDays[6]);
				sb.append(",");
			}
			// Drops the trailing comma left after the last appended name.
			weekName = sb.substring(0, sb.length() - 1);
		}
		return weekName;
	}

	private void initData() {
		// The callback closes this progress first, whatever the outcome.
		CommonHelper.showProgress(this, getString(R.string.loading_stealth_time));
		NetWorkManager.getInstance().queryStealthTime(mAck.sn, new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						CommonHelper.closeProgress();
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								if (jo != null) {
									String retCode = jo.getString("retCode");
									String message = jo.getString("message");
									if ("0".equals(retCode)) {
										List<StealthTimeBean> tempList = HttpResultParser
												.parseStealthTime(jo.getString("data"));
										// A null or empty parsed list keeps mList as it was, so
										// entries from an earlier load stay on screen.
										if (tempList != null && tempList.size() > 0) {
											mList.clear();
											mList.addAll(tempList);
										}
										mAdapter.notifyDataSetChanged();
									}else if(!TextUtils.isEmpty(message)){
										ToastUtils.showLong(StealthTimeSetActivity.this, message);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any successful return from the editor reloads the whole list from the server.
		if (resultCode == RESULT_OK) {
			initData();
		}
	}
	@Override
	protected void onDestroy() {
		// Closes any progress still shown by a pending request before the activity goes away.
		CommonHelper.closeProgress();
		super.onDestroy();
	}
	
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.hid_time_set);
		findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
