package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.zxing.LoginCaptureActivity;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已登录时添加设备：输入或扫描手表IMEI, 查询绑定角色后去验证身份
 */
public class BindDeviceActivity extends BaseActivity implements OnClickListener {

	private EditText edtIMEI;
	private Button btnConfirm;
	private InputMethodManager manager;
	/** 解绑了最后一台手表后进来时为Constant.FLAG_UN_BIND_DEVICE */
	private int flag = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		// The whole flags value of the launch intent is stored, and only an exact match with
		// Constant.FLAG_UN_BIND_DEVICE changes behaviour, so any extra launch flag turns the
		// unbind case off.
		flag = getIntent().getFlags();
		initTitleBar();
		manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		edtIMEI = (EditText) fView(R.id.bind_device_imei_edt);
		btnConfirm = (Button) fView(R.id.confirm_btn);
		fView(R.id.richscan_btn).setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.richscan_btn:// 扫一扫
			// Request code 0 is not checked on return; any RESULT_OK result carrying a "barcode"
			// extra fills the IMEI field.
			startActivityForResult(new Intent(this, LoginCaptureActivity.class), 0);
			break;
		case R.id.confirm_btn:// 关联设备
			String imei = edtIMEI.getText().toString();
			// Only emptiness is checked here; the IMEI format is judged by the server's
			// getBindRole reply.
			if (!TextUtils.isEmpty(imei)) {
				if (getCurrentFocus() != null) {
					manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				getBindRole(imei);
			} else {
				ToastUtils.showLong(this, R.string.please_input_imei);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			edtIMEI.setText(data.getStringExtra("barcode"));
		}
	}

	/**
	 * 查询此设备的绑定角色：没有管理员时自己成为管理员，否则作为监护人向管理员申请
	 */
	private void getBindRole(final String imei) {
		// Disabled until the reply arrives so repeated taps cannot send duplicate getBindRole
		// requests; onResult re-enables it on every outcome.
		btnConfirm.setEnabled(false);
		NetWorkManager.getInstance().getBindRole(imei, mAck.userId, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				btnConfirm.setEnabled(true);
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						if ("0".equals(retCode)) {
							jo = jo.getJSONObject("data");
							// A missing role counts as 1 (guardian), which sends the user down the
							// SMS request path.
							int role = jo.optInt("role", 1);// 设备角色： 0-管理员  1-监护人
							// mobileno, sn and userId are required, and a missing one ends in the
							// JSONException branch; simPhone is optional and becomes an empty
							// string.
							showBindDeviceDialog(role, imei, jo.getString("mobileno"), jo.getString("sn"),
									jo.getString("userId"), jo.optString("simPhone"));
						} else if (!TextUtils.isEmpty(message)) {
							ToastUtils.showLong(BindDeviceActivity.this, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(BindDeviceActivity.this, R.string.request_error);
					}
				} else {
					ToastUtils.showLong(BindDeviceActivity.this, R.string.request_error);
				}
			}
		});
	}

	private void showBindDeviceDialog(final int role, final String imei, final String adminPhone,
			final String sn, final String adminUId, final String devicePhone) {
		final boolean isAdmin = (role == 0);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
		TextView msgTv = (TextView) dialogView.findViewById(R.id.dialog_title);
		Button okBtn = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
		if (isAdmin) {
			msgTv.setText(R.string.admin_bind_device_msg);
			okBtn.setText(R.string.confirm);
		} else {
			msgTv.setText(R.string.guardian_bind_device_msg);
			okBtn.setText(R.string.demand);
		}
		final AlertDialog builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setView(dialogView).create();
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed first because both paths can end in toVerifyIdentity, which finishes
				// this activity.
				builder.dismiss();
				if (isAdmin) {
					toVerifyIdentity(role, imei, adminPhone, sn, adminUId, devicePhone);
				} else {// 家庭成员绑定，需要给管理员发送短信申请
					// The verification screen opens only after the server reports the SMS as sent
					// with retCode "0".
					sendSMS(role, imei, adminPhone, sn, adminUId, devicePhone);
				}
			}
		});
		dialogView.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	private void sendSMS(final int role, final String imei, final String adminPhone, final String sn,
			final String adminUId, final String devicePhone) {
		NetWorkManager.getInstance().sendSMS(adminPhone, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						if ("0".equals(jo.getString("retCode"))) {
							toVerifyIdentity(role, imei, adminPhone, sn, adminUId, devicePhone);
						} else {
							ToastUtils.showLong(BindDeviceActivity.this, R.string.request_error);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(BindDeviceActivity.this, R.string.request_error);
					}
				} else {
					ToastUtils.showLong(BindDeviceActivity.this, R.string.request_error);
				}
			}
		});
	}

	private void toVerifyIdentity(int role, String imei, String adminPhone, String sn, String adminUId,
			String devicePhone) {
		Intent intent = new Intent(this, VerifyIdentityActivity.class);
		intent.putExtra("imei", imei);
		intent.putExtra("role", role);
		intent.putExtra("adminPhone", adminPhone);
		intent.putExtra("devicePhone", devicePhone);
		intent.putExtra("sn", sn);
		intent.putExtra("adminUserId", adminUId);
		// Passed on only in the unbind case so the next screen also knows that no watch is bound.
		if (Constant.FLAG_UN_BIND_DEVICE == flag) {
			intent.addFlags(flag);
		}
		startActivity(intent);
		// Finished so that going back from the verification screen does not return here.
		finish();
	}

	private void initTitleBar() {
		((TextView) fView(R.id.title_tv)).setText(R.string.add_device);
		fView(R.id.left_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 已没有绑定的手表时, 返回即退出
				if (Constant.FLAG_UN_BIND_DEVICE == flag) {
					// With no bound watch left, back leaves the whole app, and auto-login is
					// switched off before that.
					ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
					exitApp();
				} else {
					finish();
				}
			}
		});
	}
}
