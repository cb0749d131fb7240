/*
 * Shows the alert messages of the bound watch, held in a local database and refreshed from the
 * network. Each refresh, from onResume or from a new-message broadcast while the fragment is
 * visible, fetches new alerts, stores them and reports their service ids back to the server. It
 * then reloads through initDatas, which queries the database by curMsgType, interleaves date
 * header items via getGroupDatas and notifies the list adapter. typeIds always starts with 0,
 * meaning all types, and the type list and popup grid choose among its entries. Tapping an item
 * with coordinates opens its detail, and a long press offers deleting one message or every shown
 * message.
 */
package com.quarirex.vbaby.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarirex.vbaby.BaseFragment;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.activity.MsgDetailActivity;
import com.quarirex.vbaby.adapter.MsgGridViewAdapter;
import com.quarirex.vbaby.adapter.MsgTypeAdapter;
import com.quarirex.vbaby.adapter.MsgsAdapter;
import com.quarirex.vbaby.database.MsgDBOper;
import com.quarirex.vbaby.entity.MsgInfoDetail;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.entity.WearnSetsInfo;
import com.quarirex.vbaby.entity.WearnSetsInfo.ItemInfo;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.DensityUtil;
import com.txtws.lvmeng.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment implements
		OnItemClickListener, OnItemLongClickListener {
	private static final String TAG = "MessageFragment";
	private View mView;
	MainActivity activity;
	/**
	 * Filled with the user singleton in onActivityCreated and null before that, which is why the
	 * receiver, onResume and initDatas check it.
	 */
	UserBean ack;
	TextView no_msg;
	LayoutInflater inflater;

	ListView listview;
	/**
	 * Shared by reference with adapter and mutated in place, never replaced. After getGroupDatas
	 * it holds date header items (flag 0) mixed with message items (flag 1), so list positions do
	 * not map one-to-one to stored messages.
	 */
	List<MsgInfoDetail> datas = new ArrayList<MsgInfoDetail>();

	private MsgsAdapter adapter;

	/**
	 * 消息类型布局
	 */
	private TextView tvTitle;
	View vMsgType;
	ListView lvMsgType;
	/**
	 * 消息类型适配器
	 */
	MsgTypeAdapter typeAdapter;
	/**
	 * 所绑定手表的消息类型集合
	 */
	private List<Integer> typeIds = new ArrayList<Integer>();

	/**
	 * 当前查询的消息类型
	 */
	private int curMsgType = 0;

	/**
	 * 时间格式化
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Parses the stored time strings in getTime and getDate, which reformat them with timeFormat
	 * or dateFormat; for example a time part of 08:05:30 yields a locTime of 08:05.
	 */
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Category items shown in the popup grid, rebuilt together with typeIds in getWarnType so that
	 * grid item i matches typeIds entry i + 1; the grid has no entry for all because btn_all
	 * covers it.
	 */
	private List<ItemInfo> mItemInfoList = new ArrayList<ItemInfo>();
	private MsgGridViewAdapter msgGridViewAdapter;
	private GridView gridView;
	private Button btn_all;
	private ImageView iv_exit;
	private PopupWindow mPopupWindow;
	private View contentView;

	/**
	 * 广播接收者
	 */
	private MsgReceiver receiver = new MsgReceiver();

	/**
	 * Reacts only to the new-message action and only while the fragment is not hidden: it cancels
	 * the status bar notification and pulls new alerts, which ends in a list reload.
	 */
	class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("LvMeng_action_has_new_msg".equals(action)) {
				if (!MessageFragment.this.isHidden()) {
					Log.d(TAG, "MsgReceiver--------ack = " + (ack == null));
					hideNotification();
					if (ack != null) {
						qryDeviceAlertUserList(ack);
					}
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes MainActivity the only host this fragment accepts; any other activity
		// throws ClassCastException here.
		this.activity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root element's layout_* attributes are not applied.
		mView = inflater.inflate(R.layout.fragment_message, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ack = UserBean.getInstance();
		no_msg = (TextView) mView.findViewById(R.id.no_msg);
		inflater = getActivity().getLayoutInflater();
		tvTitle = (TextView) mView.findViewById(R.id.tv_title);
		listview = (ListView) mView.findViewById(R.id.listview);
		listview.setEmptyView(no_msg);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);

		// A 20dp blank footer as spacing at the list end; it occupies position datas.size(), which
		// is why both click handlers check position < datas.size().
		View v = new View(getActivity());
		android.widget.AbsListView.LayoutParams params = new android.widget.AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(), 20));
		v.setLayoutParams(params);
		listview.addFooterView(v);

		adapter = new MsgsAdapter(getActivity(), datas);
		listview.setAdapter(adapter);

		vMsgType = mView.findViewById(R.id.msg_type_layout);
		// Tapping the type overlay's background closes it without changing the filter.
		vMsgType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vMsgType.setVisibility(View.GONE);
			}
		});

		// The popup and its grid adapter are built once here, so getWarnType can notify
		// msgGridViewAdapter whenever its response arrives later.
		initPopupWindown();// 初始化popupwindown
		lvMsgType = (ListView) mView.findViewById(R.id.msg_type_listview);
		typeAdapter = new MsgTypeAdapter(getActivity(), typeIds);
		lvMsgType.setAdapter(typeAdapter);
		mView.findViewById(R.id.msg_type_iv).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showPopUpWindow();// 显示popunwindown
					}
				});
		lvMsgType.setOnItemClickListener(typeItemClick);

		// Seeds the all entry so that onResume's size check (<= 1) means no categories loaded yet;
		// getWarnType is then retried on each resume until the server returns at least one.
		typeIds.add(0);// 添加【全部】项

		// Registered on the activity here and unregistered in onDestroy, so the receiver lives as
		// long as the fragment.
		initReceiver();
	}

	private void initPopupWindown() {
		contentView = getActivity().getLayoutInflater().inflate(
				R.layout.popup_msgtype, null);
		gridView = (GridView) contentView.findViewById(R.id.gv_msgtype);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去除gridview选中背景
		msgGridViewAdapter = new MsgGridViewAdapter(this, mItemInfoList);// 数据适配器
		gridView.setAdapter(msgGridViewAdapter);

		btn_all = (Button) contentView.findViewById(R.id.btn_all);// 全部
		iv_exit = (ImageView) contentView.findViewById(R.id.iv_exit);// 关闭按钮
		// Full width and only as tall as its content.
		mPopupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		iv_exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		btn_all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 0 makes initDatas query every message.
				initDatas(0);
				mPopupWindow.dismiss();
			}
		});
	}

	public void closePopupWindow() {
		// The null check lets this be called before initPopupWindown has run.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	/**
	 * 显示PopuWindow到屏幕顶部
	 */
	protected void showPopUpWindow() {
		// The background drawable together with setOutsideTouchable lets a touch outside the popup
		// dismiss it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		// The title view only supplies the window token; the popup sits at the top centre with no
		// offset.
		mPopupWindow.showAtLocation(tvTitle, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);// 设置PopupWindow显示的位置

	}

	@Override
	public void onResume() {
		super.onResume();
		if (null != ack) {
			// Only the seeded 0 entry means categories have not been loaded yet.
			if (typeIds.size() <= 1) {// 如果手表类型未获取到，则获取
				getWarnType(ack.sn);
			}
			// Messages are refreshed on every resume, whether or not categories were loaded.
			qryDeviceAlertUserList(ack);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the fragment only clears the notification; the list is not reloaded here.
		if (!hidden) {// 显示
			hideNotification();
		}
	}

	/**
	 * 获取所绑定手表报警状态类型
	 * 
	 * @param dId
	 */
	private void getWarnType(String dId) {
		// Both adapters are notified in every case, but the lists are replaced only when the
		// response parses to a non-empty category list; otherwise the previous entries stay. For
		// categories with typeIds 3 and 7 the result is typeIds [0, 3, 7] and mItemInfoList [item
		// 3, item 7].
		NetWorkManager.getInstance().queryWearningCatagory(dId,
				new NetResult() {

					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (null != data) {
							Log.d("taxi", "获得的告警类型为:" + new String(data));
							WearnSetsInfo categoryInfo = HttpResultParser
									.paserWearningCategory(new String(data));
							if (categoryInfo != null
									&& categoryInfo.data.size() > 0) {
								typeIds.clear();
								mItemInfoList.clear();
								typeIds.add(0);
								for (int i = 0; i < categoryInfo.data.size(); i++) {
									// Narrows the category's typeId to int to store it in typeIds.
									typeIds.add((int) categoryInfo.data.get(i).typeId);
									mItemInfoList.add(categoryInfo.data.get(i));
								}

							}
						}
						msgGridViewAdapter.notifyDataSetChanged();
						typeAdapter.notifyDataSetChanged();
					}
				});

	}

	/**
	 * The parameter shadows the field. The list is reloaded from the database with curMsgType in
	 * every outcome, including a null response, a non-zero retCode or a JSON error, so stored
	 * messages still show when the request fails.
	 */
	private void qryDeviceAlertUserList(final UserBean ack) {
		NetWorkManager.getInstance().qryDeviceAlertUserList(ack.sn,
				ack.userId, new NetResult() {

					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								// getString throws when retCode or data is missing; the catch
								// below still lets the reload run.
								String retCode = jo.getString("retCode");
								if ("0".equals(retCode)) {
									List<MsgInfoDetail> tempList = HttpResultParser
											.paserMsgInfoDetails(jo
													.getString("data"));
									if (tempList != null && tempList.size() > 0) {
										// New messages are stored before their service ids are
										// reported, so the reload at the end already includes
										// them.
										MsgDBOper.getInstance(getActivity())
												.insertMsgs(ack, tempList);
										updDeviceAlertUser(tempList);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						MessageFragment.this.initDatas(curMsgType);
					}
				});

	}

	/**
	 * 更新告警信息 上传报警服务iId
	 * 
	 * @param infos
	 */
	private void updDeviceAlertUser(List<MsgInfoDetail> infos) {
		// Joins the service ids with commas, adding the separator before every id but the first:
		// ids 11, 12 and 15 give "11,12,15". The caller only passes a non-empty list.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < infos.size(); i++) {
			if (i == 0) {
				sb.append(infos.get(i).serviceId);
			} else {
				sb.append(",");
				sb.append(infos.get(i).serviceId);
			}
		}
		// The outcome is only logged; a failed update is neither retried nor undone in the
		// database.
		NetWorkManager.getInstance().updDeviceAlertUser(sb.toString(),
				new NetResult() {

					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								String retCode = jo.getString("retCode");
								if ("0".equals(retCode)) {
									Log.d(TAG, "告警消息状态更新成功");
								} else {
									Log.d(TAG, "告警消息状态更新失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * item点击处理
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The notification is cleared on any tap, including on date headers and the footer.
		hideNotification();
		if (position < datas.size()) {
			MsgInfoDetail item = datas.get(position);
			// Items lacking either coordinate do nothing when tapped.
			if (!TextUtils.isEmpty(item.lat) && !TextUtils.isEmpty(item.lng)) {
				Intent intent = new Intent(getActivity(),
						MsgDetailActivity.class);
				intent.putExtra("id", item.id);
				intent.putExtra("type", item.msgType);
				intent.putExtra("lat", item.lat);
				intent.putExtra("lng", item.lng);
				intent.putExtra("time", item.time);
				intent.putExtra("content", item.msgContent);
				intent.putExtra("address", item.address);
				// onActivityResult reloads the list on RESULT_OK whatever the request code.
				startActivityForResult(intent, 0);
			}
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// the footer view sits past the end of datas
		if (position < datas.size()) {
			showMsgDialog(datas.get(position));
		}
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	/**
	 * 长按删除消息
	 * 
	 * @param item
	 */
	private void showMsgDialog(final MsgInfoDetail item) {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_msg_edit, null);
		TextView tvDelSingle = (TextView) v.findViewById(R.id.single_del_tv);
		TextView tvDelAll = (TextView) v.findViewById(R.id.del_all_tv);
		final AlertDialog builder = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_HOLO_LIGHT).setView(v).create();
		tvDelSingle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int count = MsgDBOper.getInstance(getActivity()).deleteByID(
						item.id);
				// The list is reloaded only when a row was actually deleted.
				if (count > 0) {
					initDatas(curMsgType);
				}
				builder.dismiss();
			}
		});
		tvDelAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the currently shown list, limited to the current type filter and
				// including date header items, then clears it locally without querying the
				// database again.
				int count = MsgDBOper.getInstance(getActivity()).delete(datas);
				if (count > 0) {
					datas.clear();
					adapter.notifyDataSetChanged();
				}
				builder.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {

			initDatas(curMsgType);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the type overlay so it is closed when the fragment comes back.
		vMsgType.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegistReceiver();
	}

	/**
	 * 初始化广播接收者
	 */
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("LvMeng_action_has_new_msg");
		// Uses the activity's context; unRegistReceiver must unregister on the same activity.
		getActivity().registerReceiver(receiver, filter);
	}

	/**
	 * 注销广播接收者
	 */
	private void unRegistReceiver() {
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * 所绑定手表的消息类型OnItemClickListener
	 */
	OnItemClickListener typeItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {

			// The list position indexes typeIds directly, so position 0 gives type 0, which is
			// all.
			initDatas(typeIds.get(position));
			vMsgType.setVisibility(View.GONE);
		}
	};

	/**
	 * 初始化数据
	 * 
	 * @param msgType
	 */
	public void initDatas(long msgType) {
		// Stored before the user check so later refreshes reuse this filter even if this call
		// returns early.
		curMsgType = (int) msgType;
		// Without a user or serial number datas and the adapter are left untouched.
		if (null == ack || TextUtils.isEmpty(ack.sn)) {
			return;
		}
		datas.clear();
		Log.i(TAG, "initDatas MsgType=" + msgType);
		List<MsgInfoDetail> tempList = null;
		// 0 selects every message; any other type is passed to the query as a string.
		if (msgType == 0) {
			tempList = MsgDBOper.getInstance(getActivity()).queryAllMsg(ack);
		} else {
			tempList = MsgDBOper.getInstance(getActivity()).queryMsgByType(ack,
					String.valueOf(msgType));
		}
		if (tempList != null) {
			for (MsgInfoDetail item : getGroupDatas(tempList)) {
				datas.add(item);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 按日期分组：每个日期前插入一个日期项，并设置每条消息的分隔线类型
	 * 
	 * @param tempList
	 * @return
	 */
	private List<MsgInfoDetail> getGroupDatas(List<MsgInfoDetail> tempList) {
		// Sets date and locTime on each queried item in place, then walks them in the order the
		// query returned, so items of one date must be adjacent. A header item is inserted
		// wherever the date changes from the previous item. lineFlag marks an item's place in its
		// date group: 0 first of several, 1 middle, 2 last of several, 3 only item. For dates A,
		// A, B the result is [header A, m1 lineFlag 0, m2 lineFlag 2, header B, m3 lineFlag 3].
		List<MsgInfoDetail> msgList = new ArrayList<MsgInfoDetail>();
		for (MsgInfoDetail item : tempList) {
			item.date = getDate(item.time);
			item.locTime = getTime(item.time);
			msgList.add(item);
		}
		List<MsgInfoDetail> groupList = new ArrayList<MsgInfoDetail>();
		int length = msgList.size();
		// One item needs its own case because the i == 0 branch reads the item at i + 1. An empty
		// input runs the loop zero times and returns an empty list.
		if (length == 1) {// 只有一条数据：显示日期+消息内容
			MsgInfoDetail info = msgList.get(0);
			MsgInfoDetail date = new MsgInfoDetail();
			date.flag = 0;// 日期
			date.date = info.date;
			groupList.add(date);

			info.flag = 1;// 底部下划线
			info.lineFlag = 3;
			groupList.add(info);
		} else {
			for (int i = 0; i < length; i++) {

				if (i == 0) {
					MsgInfoDetail curInfo = msgList.get(i);
					MsgInfoDetail nextInfo = msgList.get(i + 1);
					MsgInfoDetail date = new MsgInfoDetail();
					date.flag = 0;// 日期
					date.date = curInfo.date;
					groupList.add(date);

					curInfo.flag = 1;// 底部下划线
					if (!curInfo.date.equals(nextInfo.date)) {
						curInfo.lineFlag = 3;// 长线
					} else {
						curInfo.lineFlag = 0;// 短线
					}
					groupList.add(curInfo);
				} else if (i + 1 < length) {
					MsgInfoDetail lastInfo = msgList.get(i - 1);
					MsgInfoDetail curInfo = msgList.get(i);
					MsgInfoDetail nextInfo = msgList.get(i + 1);
					if (!lastInfo.date.equals(curInfo.date)) {
						MsgInfoDetail date = new MsgInfoDetail();
						date.flag = 0;// 日期
						date.date = curInfo.date;
						groupList.add(date);// 设置日期

						curInfo.flag = 1;// 底部下划线
						if (!curInfo.date.equals(nextInfo.date)) {
							curInfo.lineFlag = 3;// 长线
						} else {
							curInfo.lineFlag = 0;// 短线
						}
						groupList.add(curInfo);
					} else {
						curInfo.flag = 1;// 底部下划线
						if (curInfo.date.equals(nextInfo.date)) {
							curInfo.lineFlag = 1;// 中线
						} else {
							curInfo.lineFlag = 2;// 短线
						}
						groupList.add(curInfo);
					}

				} else {
					MsgInfoDetail lastInfo = msgList.get(i - 1);
					MsgInfoDetail curInfo = msgList.get(i);
					if (!lastInfo.date.equals(curInfo.date)) {
						MsgInfoDetail date = new MsgInfoDetail();
						date.flag = 0;// 日期
						date.date = curInfo.date;
						groupList.add(date);

						curInfo.flag = 1;// 底部下划线
						curInfo.lineFlag = 3;// 长线
						groupList.add(curInfo);
					} else {
						curInfo.flag = 1;// 底部下划线
						curInfo.lineFlag = 2;// 短线
						groupList.add(curInfo);
					}
				}

			}
		}
		return groupList;
	}

	/**
	 * Any exception, including one from a null or malformed string, is caught and yields "", so
	 * such an item shows a blank time.
	 */
	private String getTime(String time) {
		String timeStr = "";
		try {
			Date date = simpleDateFormat.parse(time);
			timeStr = timeFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeStr;
	}

	/**
	 * On failure the date is "", so every unparseable item falls into a single "" date group in
	 * getGroupDatas.
	 */
	private String getDate(String time) {
		String dateStr = "";
		try {
			Date date = simpleDateFormat.parse(time);
			dateStr = dateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateStr;
	}

	/**
	 * 隐藏通知栏消息
	 */
	private void hideNotification() {
		// Needs an attached activity; cancels only the notification whose id is
		// Constant.TYPE_MSG_CENTER.
		NotificationManager nm = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(Constant.TYPE_MSG_CENTER);
	}
}
