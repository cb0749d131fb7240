/*
 * Shows the user's bound devices in a swipe list and lets the user switch the current device or
 * unbind one, keeping mAck.sn and the shared CurDeviceInfo state in step. Every onResume fetches
 * the device list, refills the list field in place and notifies the adapter built in onCreate.
 * Tapping a row's marker calls cutDevice, which on success changes the current device and
 * broadcasts the change. The swipe-revealed unbind button opens a confirmation dialog that leads
 * to unBindDevice, which removes the device, picks a new current device, or opens the bind screen
 * when none are left.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.database.MsgDBOper;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.DensityUtil;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.quarirex.vbaby.view.swipelistview.SwipeListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监护列表详情
 */
public class DeviceListActivity extends BaseActivity {

	/**
	 * Holds this activity so the anonymous listeners and the adapter can reach it; it is the same
	 * object as this.
	 */
	private Context context = this;
	private Button btnAddDevice;
	private SwipeListView mSwipeListView;
	private TextView tvNoData;

	/**
	 * Shared with the adapter: initData and unBindDevice change this list in place, so the adapter
	 * sees their changes.
	 */
	private List<DeviceInfoBean> list = new ArrayList<DeviceInfoBean>();// 监护列表
	private CommonAdapter<DeviceInfoBean> adapter;
	/**
	 * Set before a list request and cleared in its callback, so a resume while a request is
	 * pending neither starts a second request nor stacks progress dialogs.
	 */
	private boolean isLoading = false; // 是否正在加载列表
	/**
	 * Passed to every list request; with mPageSize 50, page 1 asks for the first 50 devices.
	 */
	private int mCurPage = 1; // 分页当前的页数
	private int mPageSize = 50;// 分页，每页50条数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		initTitleBar();
		mSwipeListView = (SwipeListView) fView(R.id.id_swipelistview);
		// The swipe offset is the screen width minus 90dp, so a swiped row leaves a 90dp-wide
		// strip visible; e.g. a 1080px screen at density 3 gives 1080 - 270 = 810px.
		int width = DensityUtil.dip2px(context, 90);
		int widthPixels = DensityUtil.getScreenWidth(context) - width;
		mSwipeListView.setOffsetLeft(widthPixels); // 设置划开的距离
		tvNoData = (TextView) fView(R.id.id_nodata);
		mSwipeListView.setEmptyView(tvNoData);
		btnAddDevice = (Button) fView(R.id.add_device_btn);
		btnAddDevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, BindDeviceActivity.class));
			}

		});
		setAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, including the return from BindDeviceActivity, so a newly bound
		// device appears in the list.
		initData(mCurPage);
	}

	/**
	 * Builds a new adapter over the same list and attaches it. It is called once from onCreate and
	 * again after a successful unbind to redraw every row.
	 */
	private void setAdapter() {
		adapter = new CommonAdapter<DeviceInfoBean>(context, list, R.layout.item_device_list) {

			@Override
			public void convert(ViewHolder holder, final DeviceInfoBean item) {
				Log.i(TAG, "sex:" + item.getSex());
				// With a head icon path the image loads through the cache manager and the sex
				// default (1 boy, any other value girl) shows only if loading fails; without a
				// path the default is set directly.
				if (!TextUtils.isEmpty(item.getHeadIconPath())) {
					DisplayImageOptions options;
					if (item.getSex() == 1) {
						options = new DisplayImageOptions.Builder().showImageOnFail(context.getResources().getDrawable(R.drawable.ic_boy)).build();
					} else {
						options = new DisplayImageOptions.Builder().showImageOnFail(context.getResources().getDrawable(R.drawable.ic_girl)).build();
					}
					BitmapCacheManager.getInstance(context).displayImage(item.getHeadIconPath(), holder.getImageView(R.id.head_icon_iv), options);
				} else {
					if (1 == item.getSex()) {
						holder.getImageView(R.id.head_icon_iv).setImageResource(R.drawable.ic_boy);
					} else {
						holder.getImageView(R.id.head_icon_iv).setImageResource(R.drawable.ic_girl);
					}
				}
				holder.setTextView(R.id.relation_tv, item.getNickName());
				holder.setTextView(R.id.imei_tv, item.getPhoneNum());
				// Role 0 marks the user as this device's admin, and if it is also the current
				// device the "isAdmin" preference is set to true.
				if (item.getRole() == 0) {// 设备管理员
					if (item.getSn().equals(mAck.sn)) {
						SPUtils.setBooleanValue(context, "isAdmin", true);
					}
					holder.setTextView(R.id.role_tv, "（" + getString(R.string.admin) + "）");
				} else {
					holder.setTextView(R.id.role_tv, "（" + getString(R.string.guardian) + "）");
				}
				Log.i(TAG, "ack.sn" + mAck.sn);
				Log.i(TAG, "item.getSn()" + item.getSn());
				// The current device's row shows the admin marker with no text and its click does
				// nothing; other rows show the switch label and switch through cutDevice, closing
				// this screen on success.
				if (mAck.sn.equals(item.getSn())) {
					holder.getTextView(R.id.mark_tv).setBackgroundResource(R.drawable.ic_gurad_admin);
					holder.setTextView(R.id.mark_tv, null);
				} else {
					holder.getTextView(R.id.mark_tv).setText(R.string.cut);
					holder.getTextView(R.id.mark_tv).setBackgroundResource(R.drawable.btn_guard_unbind);
				}
				holder.getTextView(R.id.mark_tv).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mAck.sn.equals(item.getSn())) {
							cutDevice(true, item);
						}
					}
				});
				holder.getButton(R.id.item_unbind).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Whether the user is this device's admin (role 0) decides the dialog's
						// wording and whether the restore checkbox is shown.
						boolean isAdmin = item.getRole() == 0;
						showUnBindDialog(item, isAdmin);
						mSwipeListView.closeOpenedItems();
					}
				});
			}
		};
		mSwipeListView.setAdapter(adapter);
	}

	/**
	 * 切换设备
	 * 
	 * @param toFinish
	 * @param item
	 * @return void
	 */
	private void cutDevice(final boolean toFinish, final DeviceInfoBean item) {
		// Asks the server to make the item the current device. On retCode "0" it updates mAck.sn
		// and CurDeviceInfo and broadcasts a device-change intent, then a success or failure
		// intent carrying the sn; data.status defaults to true, so a reply without data sends the
		// success intent. Any other retCode shows the server message, and a null reply or bad JSON
		// is dropped without a message.
		NetWorkManager.getInstance().changeDevice(item.getSn(), "0", mAck.userId, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if (jo != null) {
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							JSONObject dataJo = jo.optJSONObject("data");
							boolean status = true;
							if (dataJo != null) {
								status = dataJo.optBoolean("status", true);
							}
							if ("0".equals(retCode)) {
								mAck.sn = item.getSn();
								CurDeviceInfo.getInstance().initData(item);
								sendBroadcast(new Intent("LvMeng_action_change_sn"));
								sendBroadcast(new Intent(status ? "LvMeng_action_device_repair_succ" : "LvMeng_action_device_repair_fail").putExtra("sn", item.getSn()));
								if (toFinish) {
									finish();
								}
							} else {
								ToastUtils.showLong(context, message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 解绑
	 * 
	 * @param item
	 * @param isAdmin
	 * @return void
	 */
	private void showUnBindDialog(final DeviceInfoBean item, final boolean isAdmin) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_unbind, null);
		TextView tvMessage = (TextView) view.findViewById(R.id.dialog_title);
		final CheckBox cbox = (CheckBox) view.findViewById(R.id.cbox);
		Button btnConfir = (Button) view.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
		// Non-admins get the plain text and no checkbox; for admins the checkbox state picks the
		// restore code.
		if (!isAdmin) {
			tvMessage.setText(R.string.unbind_content);
			cbox.setVisibility(View.GONE);
		} else {
			tvMessage.setText(R.string.admin_unbind_content);
			cbox.setVisibility(View.VISIBLE);
		}
		final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		btnConfir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAdmin) {
					// Restore code is "1" when the admin ticks the box and "2" otherwise;
					// non-admins always send "2".
					unBindDevice(item, cbox.isChecked() ? "1" : "2");
				} else {
					unBindDevice(item, "2");
				}
				builder.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * 解绑设备
	 * 
	 * @param item
	 * @param restore
	 * @return void
	 */
	private void unBindDevice(final DeviceInfoBean item, String restore) {
		// Sends the user id, sn, a fixed "1", the item's role and the restore code. On success it
		// deletes locally stored messages for this sn, removes the item from the list and from
		// CurDeviceInfo, and shows a toast.
		NetWorkManager.getInstance().unBindDevice(String.valueOf(mAck.userId), item.getSn(), "1", String.valueOf(item.getRole()), restore, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(new String(data));
						if (obj != null) {
							String retCode = obj.getString("retCode");
							String msg = obj.getString("message");
							if ("0".equals(retCode)) {
								// 删除本地数据
								MsgDBOper.getInstance(context).deleteBySn(mAck.userId, item.getSn());
								mSwipeListView.closeOpenedItems();
								ToastUtils.showLong(context, getString(R.string.unbind_success));
								list.remove(item);
								CurDeviceInfo.getInstance().delDevice(item.getSn());
								// If the removed device was the current one, an empty list clears
								// the current-device fields and opens BindDeviceActivity with
								// FLAG_UN_BIND_DEVICE, returning before the refresh; otherwise the
								// first remaining device becomes current.
								if (mAck.sn.equals(item.getSn())) { // 判断当前删除的SN是否为手表的SN
									sendBroadcast(new Intent("LvMeng_action_device_repair_succ"));
									if (list.size() <= 0) {
										mAck.sn = null;
										CurDeviceInfo.getInstance().setSn(null);
										CurDeviceInfo.getInstance().setHeadIconPath(null);
										CurDeviceInfo.getInstance().setNickName(null);
										Intent it = new Intent(context, BindDeviceActivity.class);
										it.setFlags(Constant.FLAG_UN_BIND_DEVICE);
										startActivity(it);
										finish();
										return;
									} else {
										CurDeviceInfo.getInstance().initData(list.get(0));
										mAck.sn = CurDeviceInfo.getInstance().getSn();
									}
								}
								// Rebuilding the adapter redraws all rows, including which row is
								// marked current under the new mAck.sn.
								setAdapter(); // 刷新数据
								sendBroadcast(new Intent("LvMeng_action_change_sn"));// 发送手表列表更变广播
							} else {
								ToastUtils.showLong(context, msg);
								// After the server message, retCode "4022" also opens
								// GuardianActivity and closes this screen.
								if ("4022".equals(retCode)) {
									Intent it = new Intent(context, GuardianActivity.class);
									startActivity(it);
									finish();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ToastUtils.showLong(context, R.string.unbind_fail);
				}
			}
		});
	}

	/**
	 * 初始化数据
	 * 
	 * @param curPage
	 * @return void
	 */
	private void initData(int curPage) {
		// The progress dialog opens before the request and closes in the callback whatever the
		// outcome. On retCode "0" the parsed list goes to CurDeviceInfo and is copied into list; a
		// null or empty result leaves list empty so the empty view shows. Any other retCode, null
		// data or bad JSON leaves the list unchanged.
		if (!isLoading) { // 判断是否正在加载
			isLoading = true;
			CommonHelper.showProgress(this, getString(R.string.loading_device_list));
			NetWorkManager.getInstance().queryDeviceList(mAck.userId, curPage, mPageSize, new NetResult() {
				@Override
				public void onResult(int callingId, int reNet, byte[] data) {
					CommonHelper.closeProgress();
					// Cleared before parsing, so a failed or malformed reply still lets the next
					// resume load again.
					isLoading = false;
					try {
						if (data != null) {
							JSONObject jo = new JSONObject(new String(data));
							if (jo != null) {
								String retCode = jo.getString("retCode");
								if ("0".equals(retCode)) {
									List<DeviceInfoBean> tempList = HttpResultParser.parseDeviceList(jo.getString("data"));
									CurDeviceInfo.getInstance().setDeviceList(tempList);
									list.clear();
									if (tempList != null && tempList.size() > 0) {
										for (DeviceInfoBean bean : tempList) {
											list.add(bean);
										}
									}
									adapter.notifyDataSetChanged();
									return;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Closes a progress dialog that may still be open if the activity is destroyed while a
		// request is pending.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	/**
	 * Sets the title text and makes the back button finish this screen.
	 */
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.device_list);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

}
