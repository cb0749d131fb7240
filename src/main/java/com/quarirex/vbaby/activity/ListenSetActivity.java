/*
 * Lets an admin choose who may listen to the device: guardians (OPEN) or the admin only (CLOSE).
 * On start it fetches the current setting by sn and draws the two checkboxes from mListenstatus.
 * Tapping a row, which works only when the stored isAdmin flag is true, sets mListenstatus and
 * sends it to the server. The checkboxes are redrawn after a "0" reply, and non-admins get a toast
 * instead.
 */
package com.quarirex.vbaby.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ListenSetActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These values are sent to the server as the listen status and compared against its
	 * listenstatus field.
	 */
	private final static int OPEN = 0;
	private final static int CLOSE = 1;

	private ImageView ivAdmin, ivGuardian;

	/**
	 * Stays CLOSE until the server answers, and is also used when the server gives no value.
	 */
	private int mListenstatus = CLOSE;
	private boolean isAdmin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listen_set);
		initTitleBar();

		// The admin flag is read once when the activity is created; later changes to the stored
		// value are not seen here.
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);

		ivGuardian = (ImageView) fView(R.id.guardian_listen_iv);
		ivAdmin = (ImageView) fView(R.id.admin_listen_iv);

		fView(R.id.guardian_listen_ll).setOnClickListener(this);
		fView(R.id.admin_listen_ll).setOnClickListener(this);

		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 仅管理员可设置监听权限
		case R.id.guardian_listen_ll:
			if (isAdmin) {
				// The field is updated before the request is sent, but the checkboxes are redrawn
				// only on a "0" reply.
				mListenstatus = OPEN;
				setListenerSetSwitch();
			} else {
				ToastUtils.showLong(this, R.string.non_admin_cannot_edit);// 非管理员不可修改
			}

			break;
		case R.id.admin_listen_ll:
			// 仅管理员可设置监听权限
			if (isAdmin) {
				mListenstatus = CLOSE;
				setListenerSetSwitch();
			} else {
				ToastUtils.showLong(this, R.string.non_admin_cannot_edit);// 非管理员不可修改
			}
			break;
		}
	}

	/**
	 * 获取服务端当前监听设置状态
	 */
	private void initData() {
		CommonHelper.showProgress(this, R.string.pulling_data);// 正在拉取数据..
		NetWorkManager.getInstance().queryDSIBySN(mAck.sn, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject json = new JSONObject(new String(data));
						if (json != null) {
							String retCode = json.getString("retCode");
							// If the reply has no message, the generic request-error text is shown
							// instead.
							String message = json.optString("message", getString(R.string.request_error));

							if ("0".equals(retCode)) {
								json = json.getJSONObject("data");
								// A missing listenstatus falls back to CLOSE, which draws the
								// admin-only state.
								mListenstatus = json.optInt("listenstatus",
										CLOSE);

							} else {
								ToastUtils.showLong(ListenSetActivity.this,
										message);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// This runs on every result, including null data and parse errors, so the
				// checkboxes always show mListenstatus, even when it is only the default.
				setCurStatus();
			}

		});
	}

	/**
	 * 页面显示当前设置状态
	 */
	private void setCurStatus() {
		// Any value other than OPEN draws the admin-only state.
		if (mListenstatus == OPEN) {
			// 仅保护者
			ivAdmin.setImageResource(R.drawable.expel_chkbox_off);
			ivGuardian.setImageResource(R.drawable.expel_chkbox_on);
		} else {
			// 仅管理员
			ivAdmin.setImageResource(R.drawable.expel_chkbox_on);
			ivGuardian.setImageResource(R.drawable.expel_chkbox_off);
		}
	}

	/**
	 * 设置监听
	 */
	private void setListenerSetSwitch() {
		CommonHelper.showProgress(this, R.string.submitting_data);
		NetWorkManager.getInstance().setListenerSetSwitch(mListenstatus,
				mAck.sn, new NetResult() {

					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						CommonHelper.closeProgress();
						try {
							// With null data only the progress dialog is closed, and no toast is
							// shown.
							if (data != null) {
								JSONObject json = new JSONObject(new String(
										data));
								if (json != null) {
									String retCode = json.getString("retCode");
									// optString returns "" for a missing message, so
									// TextUtils.isEmpty then selects the generic issued-command
									// toast.
									String message = json.optString("message");

									if ("0".equals(retCode)) {
										if (TextUtils.isEmpty(message)) {
											ToastUtils
													.showLong(
															ListenSetActivity.this,
															R.string.instruction_has_been_issued);// 命令已下发
										} else {
											ToastUtils
													.showLong(
															ListenSetActivity.this,
															message);
										}

										// 设置成功 显示当前设置状态
										setCurStatus();
									} else {
										// A non-zero retCode shows only the generic error, not the
										// server's message.
										ToastUtils
												.showLong(
														ListenSetActivity.this,
														R.string.request_error);// 请求出错
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.showLong(ListenSetActivity.this, R.string.request_error);// 请求出错
						}
					}

				});
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.listen_set);
		findViewById(R.id.left_back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is closed before destroy so it is not left attached to a finished
		// activity.
		CommonHelper.closeProgress();
		super.onDestroy();
	}
}
