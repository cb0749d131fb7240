/*
 * Checks a verification code before opening EntryDeviceDetailActivity for the device given by the
 * "imei" extra. The "role" extra picks one of two paths. Role 0 (isAdmin) uses a 10-second resend
 * countdown, resends through getBindRole and checks the code against the imei with
 * compareDeviceVerifyCode. Any other role uses 120 seconds, sends an SMS to mAdminPhone and checks
 * the code against that phone with compareVerifyCode. Both success paths forward the same extras
 * plus the entered code. The launching intent's flags decide whether the unbind flag is passed on
 * and what the back button does.
 */
package com.quarirex.vbaby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyIdentityActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Countdown length in seconds for non-admin roles.
	 */
	private static final int GUARDIAN_TIME = 120;
	/**
	 * Countdown length in seconds for role 0.
	 */
	private static final int ADMIN_TIME = 10;
	private int times = GUARDIAN_TIME;
	private EditText edtVerCode;
	private Button btnGetVerCode;
	private Button btnNextStep;
	private Runnable reSendRunnable;
	private String mImei;
	private String mDevicePhone;
	private String mAdminPhone;
	/**
	 * This defaults to 1 when the extra is absent, which selects the non-admin path.
	 */
	private int mRole = 1;
	private String mSn;
	private String mAdminUId;
	/**
	 * Holds the full flag set of the launching intent. It is compared with
	 * Constant.FLAG_UN_BIND_DEVICE for forwarding and for back navigation.
	 */
	private int flag = -1;
	private boolean isAdmin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation);
		initTitleBar();
		mImei = getIntent().getStringExtra("imei");
		mRole = getIntent().getIntExtra("role", 1);
		// Example: role 0 gives isAdmin true and a countdown from 10. Role 1, or a missing extra,
		// gives a countdown from 120.
		isAdmin = mRole == 0;
		if (isAdmin) {
			times = ADMIN_TIME;
		} else
			times = GUARDIAN_TIME;

		mAdminPhone = getIntent().getStringExtra("adminPhone");
		mDevicePhone = getIntent().getStringExtra("devicePhone");
		mSn = getIntent().getStringExtra("sn");
		mAdminUId = getIntent().getStringExtra("adminUserId");
		// getFlags returns every flag on the intent, so the equality checks below match only when
		// the flags are exactly FLAG_UN_BIND_DEVICE and nothing else.
		flag = getIntent().getFlags();
		edtVerCode = (EditText) findViewById(R.id.vercode_et);
		btnGetVerCode = (Button) findViewById(R.id.get_ver_code_btn);
		btnNextStep = (Button) findViewById(R.id.next_step_btn);
		btnGetVerCode.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
		// This must run after the role branch because the first label and the countdown read
		// times.
		initResendButton();
	}

	private void initResendButton() {
		btnGetVerCode.setText(getResources().getString(
				R.string.resend_validation_request, times));
		btnGetVerCode.setClickable(false);
		reSendRunnable = new Runnable() {
			@Override
			public void run() {
				// Admin trace: the label goes 10, 9, ..., 1, and on the tenth tick times reaches 0
				// and the button becomes clickable, about 10 seconds after start.
				times--;
				if (times <= 0) {
					btnGetVerCode.setText(R.string.resend);
					btnGetVerCode.setClickable(true);
				} else {
					btnGetVerCode.setText(getResources().getString(
							R.string.resend_validation_request, times));
					btnGetVerCode.setClickable(false);
					btnGetVerCode.postDelayed(this, 1000);
				}
			}
		};
		btnGetVerCode.postDelayed(reSendRunnable, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step_btn:
			String verifyNo = edtVerCode.getText().toString();
			// An empty code shows a prompt and sends nothing.
			if (TextUtils.isEmpty(verifyNo)) {
				ToastUtils.showLong(VerifyIdentityActivity.this,
						R.string.entry_ver_code);
			} else {
				// The role decides which server check the code goes to.
				if (isAdmin) {
					checkDeviceVCode(verifyNo);
				} else {
					checkGuardianVCode(verifyNo);
				}

			}
			break;
		case R.id.get_ver_code_btn:
			reGetVerifyCode();
			break;
		default:
			break;
		}
	}

	private void reGetVerifyCode() {
		if (isAdmin) {
			// The admin resend passes the imei and mAck.userId. A null response leaves the button
			// as it is and shows no message.
			NetWorkManager.getInstance().getBindRole(mImei, mAck.userId,
					new NetResult() {

						@Override
						public void onResult(int callingId, int reNet,
								byte[] data) {
							if (data != null) {
								String res = new String(data);
								JSONObject jo = null;
								try {
									jo = new JSONObject(res);
									if (jo != null) {
										String retCode = jo.getString("retCode");
										if ("0".equals(retCode)) {
											// Resetting to ADMIN_TIME before reposting starts a
											// new 10-second run, because the earlier run stopped
											// at 0.
											times = ADMIN_TIME;
											btnGetVerCode.setClickable(false);
											btnGetVerCode
													.postDelayed(
															reSendRunnable,
															1000);
										} else {
											ToastUtils.showLong(VerifyIdentityActivity.this,
													jo.getString("message"));
										}
									}
								} catch (JSONException e) {
									// This runs for a body that is not JSON or that lacks
									// "retCode" or "message", and it shows the generic error
									// toast.
									e.printStackTrace();
									ToastUtils.showLong(VerifyIdentityActivity.this,
											R.string.request_error);
								}
							}
						}
					});
		} else {
			// For non-admin roles the code is sent by SMS to mAdminPhone, not to the current user.
			NetWorkManager.getInstance().sendSMS(
					mAdminPhone, new NetResult() {

						@Override
						public void onResult(int callingId, int reNet,
								byte[] data) {
							if (data != null) {
								String res = new String(data);
								JSONObject jo = null;
								try {
									jo = new JSONObject(res);
									if (jo != null) {
										String retCode = jo.getString("retCode");
										if ("0".equals(retCode)) {
											// Resets the countdown to 120 seconds for the new run.
											times = GUARDIAN_TIME;
											btnGetVerCode.setClickable(false);
											btnGetVerCode
													.postDelayed(
															reSendRunnable,
															1000);
										} else {
											ToastUtils.showLong(VerifyIdentityActivity.this,
													jo.getString("message"));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ToastUtils.showLong(VerifyIdentityActivity.this,
											R.string.request_error);
								}
							}
						}
					});
		}
	}

	/**
	 * The code is checked against mAdminPhone, the number that resend sends the SMS to.
	 */
	private void checkGuardianVCode(String verifyNo) {
		NetWorkManager.getInstance().compareVerifyCode(mAdminPhone, verifyNo,
				new NetResult() {

					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject obj = new JSONObject(new String(data));
								String resCode = obj.getString("retCode");
								if ("0".equals(resCode)) {
									Intent intent = new Intent(VerifyIdentityActivity.this,EntryDeviceDetailActivity.class);
									intent.putExtra("imei", mImei);
									intent.putExtra("role", mRole);
									// The entered code is passed on under "code", together with
									// the imei, role, sn and admin user id received by this
									// screen.
									intent.putExtra("code", verifyNo);
									intent.putExtra("sn", mSn);
									intent.putExtra("adminUserId", mAdminUId);
									// The flag is carried over only when it is exactly
									// FLAG_UN_BIND_DEVICE, so any other launch flags are dropped.
									if (Constant.FLAG_UN_BIND_DEVICE == flag) {
										intent.addFlags(flag);
									}
									startActivity(intent);
									// Finishing removes this screen, so back from the detail
									// screen does not return here.
									finish();
								} else {
									String msg = obj.getString("message");
									ToastUtils.showLong(
									VerifyIdentityActivity.this, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showLong(
										VerifyIdentityActivity.this, R.string.request_error);
							}
						} else
							ToastUtils.showLong(
									VerifyIdentityActivity.this, R.string.request_error);
					}
				});
	}

	/**
	 * The admin path checks the code against the device imei instead of a phone number.
	 */
	private void checkDeviceVCode(String verifyNo) {
		NetWorkManager.getInstance().compareDeviceVerifyCode(mImei, verifyNo,
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject obj = new JSONObject(new String(data));
								String resCode = obj.getString("retCode");
								if ("0".equals(resCode)) {
									Intent intent = new Intent(VerifyIdentityActivity.this,EntryDeviceDetailActivity.class);
									intent.putExtra("imei", mImei);
									intent.putExtra("role", mRole);
									intent.putExtra("code", verifyNo);
									intent.putExtra("sn", mSn);
									intent.putExtra("adminUserId", mAdminUId);
									if (Constant.FLAG_UN_BIND_DEVICE == flag) {
										intent.addFlags(flag);
									}
									startActivity(intent);
									finish();
								} else {
									String msg = obj.getString("message");
									ToastUtils.showLong(
											VerifyIdentityActivity.this, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showLong(
										VerifyIdentityActivity.this,
										R.string.request_error);
							}
						} else
							ToastUtils.showLong(
									VerifyIdentityActivity.this,
									R.string.request_error);
					}
				});
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv))
				.setText(R.string.input_ver_code);
		findViewById(R.id.left_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// When opened with the unbind flag, back saves false under
						// "if_aouto_login" and calls exitApp. In every other case it just closes
						// this screen.
						if (Constant.FLAG_UN_BIND_DEVICE == flag) {
							ConfigurationData.saveSpDataBoolean(
									getApplicationContext(),
									"if_aouto_login", false);
							exitApp();
						} else {
							finish();
						}
					}
				});
	}

	/**
	 * Pending countdown ticks on the button's queue are cancelled so they stop with the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止重新获取的倒计时
		btnGetVerCode.removeCallbacks(reSendRunnable);
	}
}
