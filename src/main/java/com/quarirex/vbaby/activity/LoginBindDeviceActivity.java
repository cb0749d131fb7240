/*
 * Lets a logged-in user link a device by its identifier, which is typed in or filled from a scan
 * result. Confirming sends the identifier and the user id to the server's bind-role lookup. A zero
 * retCode returns the device's role and admin details, which are shown in a dialog. For role 0 the
 * user goes straight to identity verification; any other role first requests an SMS to the admin's
 * phone, and only a zero retCode on that opens verification. Both paths pass the same seven extras
 * and finish this screen.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.zxing.LoginCaptureActivity;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关联设备
 */
public class LoginBindDeviceActivity extends Activity implements OnClickListener {

	private EditText edtIMEI;
	private Button btnRichscan, btnConfirm;
	private InputMethodManager manager;
	/**
	 * Read from the "user_id" extra, defaulting to 0 when absent; it is sent with the bind lookup
	 * and forwarded to verification as "userId".
	 */
	private int mUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		initTitleBar();
		manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		mUserId = getIntent().getIntExtra("user_id", 0);
		edtIMEI = (EditText) findViewById(R.id.bind_device_imei_edt);
		btnRichscan = (Button) findViewById(R.id.richscan_btn);
		btnConfirm = (Button) findViewById(R.id.confirm_btn);
		btnRichscan.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.richscan_btn:// 扫一扫
			// The request code is 0, but onActivityResult never checks it. Any OK result that
			// carries data overwrites the field with its "barcode" extra.
			startActivityForResult(
					new Intent(LoginBindDeviceActivity.this,
							LoginCaptureActivity.class), 0);
			break;
		case R.id.confirm_btn:// 关联设备
			String imei = edtIMEI.getText().toString();
			// Only zero-length text is rejected. Whitespace-only input passes and is sent
			// unchanged.
			if (!TextUtils.isEmpty(imei)) {
				hideKeyboard();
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

	/** 隐藏键盘 */
	private void hideKeyboard() {
		// The keyboard is hidden only when the window's soft input mode is not the hidden state
		// and some view has focus, because that view supplies the window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 获取平台，看是否已绑定设备
	 * 
	 * @param imei
	 *            此设备SN号
	 */
	private void getBindRole(final String imei) {
		// Disabled while the lookup is pending, so repeated taps cannot send duplicate requests.
		// The callback re-enables it before any parsing, so a null or malformed reply still frees
		// it.
		btnConfirm.setEnabled(false);
		NetWorkManager.getInstance().getBindRole(imei, mUserId,
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						btnConfirm.setEnabled(true);
						// A null reply ends silently, with no toast.
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								if (jo != null) {
									// getString throws when retCode or message is missing. The
									// catch below then shows the generic request error instead of
									// the server message.
									String retCode = jo.getString("retCode");
									String message = jo.getString("message");
									if ("0".equals(retCode)) {// userId,sn,mobileno,simPhone
										jo = jo.getJSONObject("data");
										// A missing role defaults to 1, so it is treated as a
										// non-admin bind and takes the SMS path. Only simPhone is
										// read with optString, so a missing simPhone does not fail
										// the parse, unlike userId, sn and mobileno.
										int role = jo.optInt("role", 1);// 设备角色： 0-管理员  1-监护人
										String adminUserId = jo.getString("userId");
										String sn = jo.getString("sn");
										String adminPhone = jo
												.getString("mobileno");
										String devicePhone = jo.optString("simPhone");
										showBindDeviceDialog(role, imei,
												adminPhone, sn, adminUserId,
												devicePhone);
									} else {
										if (!TextUtils.isEmpty(message)) {
											ToastUtils.showLong(
													LoginBindDeviceActivity.this,
													message);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtils.showLong(LoginBindDeviceActivity.this,
										R.string.request_error);
							}
						}
					}
				});
	}

	/**
	 * 弹出消息框
	 * 
	 * @param role
	 *            设备角色，0为管理员绑定
	 */
	private void showBindDeviceDialog(final int role, final String imei,
			final String adminPhone, final String sn, final String adminUId,
			final String devicePhone) {
		// For example, role 0 gives the admin message, a confirm button and direct verification.
		// Role 1, or any other value, gives the guardian message, a demand button and an SMS
		// request first.
		final boolean isAdmin = (role == 0);
		View DialogView = LayoutInflater.from(LoginBindDeviceActivity.this)
				.inflate(R.layout.dialog_message, null);
		TextView msgTv = (TextView) DialogView.findViewById(R.id.dialog_title);
		final Button okBtn = (Button) DialogView
				.findViewById(R.id.dialog_ok_btn);
		Button cancelBtn = (Button) DialogView
				.findViewById(R.id.dialog_cancel_btn);
		if (isAdmin) {
			msgTv.setText(R.string.admin_bind_device_msg);
			okBtn.setText(R.string.confirm);
		} else {
			msgTv.setText(R.string.guardian_bind_device_msg);
			okBtn.setText(R.string.demand);
		}
		// No builder buttons are set, so the dialog closes only through the layout's own buttons,
		// which call dismiss.
		final AlertDialog builder = new AlertDialog.Builder(
				LoginBindDeviceActivity.this, AlertDialog.THEME_HOLO_LIGHT).setView(DialogView).create();
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before either branch runs, so it does not outlive this
				// activity when finish is called.
				builder.dismiss();
				if (!isAdmin) {// 若是家庭成员绑定，则需要发送短信申请
					sendSMS(role, imei, adminPhone, sn, adminUId, devicePhone);
				} else {
					Intent intent = new Intent(LoginBindDeviceActivity.this,
							LoginVerifyIdentityActivity.class);
					intent.putExtra("imei", imei);
					intent.putExtra("role", role);
					intent.putExtra("adminPhone", adminPhone);
					intent.putExtra("userId", mUserId);
					intent.putExtra("sn", sn);
					intent.putExtra("adminUserId", adminUId);
					intent.putExtra("devicePhone", devicePhone);
					startActivity(intent);
					finish();
				}
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * 发送短信，请求验证码
	 * 
	 * @param adminPhone
	 *            管理员手机号码
	 */
	private void sendSMS(final int role, final String imei,
			final String adminPhone, final String sn, final String adminUId,
			final String devicePhone) {
		// Only adminPhone goes to the server; the other arguments are captured only to fill the
		// verification intent. Unlike getBindRole, no button is disabled while this request is
		// pending.
		NetWorkManager.getInstance().sendSMS(adminPhone, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						if ("0".equals(retCode)) {
							Intent intent = new Intent(
									LoginBindDeviceActivity.this,
									LoginVerifyIdentityActivity.class);
							intent.putExtra("imei", imei);
							intent.putExtra("role", role);
							intent.putExtra("adminPhone", adminPhone);
							intent.putExtra("userId", mUserId);
							intent.putExtra("sn", sn);
							intent.putExtra("adminUserId", adminUId);
							intent.putExtra("devicePhone", devicePhone);
							startActivity(intent);
							finish();
						} else {
							ToastUtils.showLong(LoginBindDeviceActivity.this,
									R.string.request_error);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showLong(LoginBindDeviceActivity.this,
								R.string.request_error);
					}
				}
			}
		});
	}

	/** 设置up标题栏 */
	private void initTitleBar() {
		TextView titleTv = (TextView) findViewById(R.id.title_tv);
		titleTv.setText(R.string.add_device);
		findViewById(R.id.left_back_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Going back stores false for the auto-login flag before finishing. The
						// finish calls after verification starts leave the flag untouched.
						ConfigurationData
								.saveSpDataBoolean(getApplicationContext(),
										"if_aouto_login", false);
						finish();
					}
				});
	}
}
