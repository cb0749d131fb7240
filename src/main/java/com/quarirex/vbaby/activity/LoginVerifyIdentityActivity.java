/*
 * Lets a user confirm their identity with a verification code before reaching
 * LoginEntryDeviceDetailActivity. onCreate reads the login context from the Intent and picks a
 * branch from the role. Role 0 checks a device code by IMEI and counts down 10 seconds before a
 * resend is allowed; any other role checks a code sent to the admin phone, with a 120-second
 * countdown. reSendRunnable drives the resend button once a second through the shared times field,
 * and each successful resend resets times and restarts it. A correct code forwards the same extras
 * plus the typed code and closes this screen.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证身份
 */
public class LoginVerifyIdentityActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Countdown lengths in seconds, one per runnable tick: 10 applies when the role is 0, and 120
	 * applies otherwise.
	 */
	private static final int ADMIN_TIME = 10;
	private static final int GUARDIAN_TIME = 120; // 重新获取时间
	private Button btnGetVerCode; // 重新获取按钮
	private Button btnNextStep; // 下一步按钮
	private EditText edtVerCode; // 验证码EditText
	private String mAdminPhone; // 管理员手机
	private String mImei; // IMEI
	private int mUserId; // 设备用户ID
	private String mDevicePhone;// 设备手机
	private String mSn; // 设备SN
	/**
	 * Seconds left before a resend is allowed. onCreate and every successful resend replace this
	 * initial value, and reSendRunnable decrements it.
	 */
	private int times = GUARDIAN_TIME;
	private int mRole = 1;// 登录用户的角色
	// 是否为管理员
	private boolean isAdmin = false;
	private String mAdminUId; // 管理员UserID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation);
		initTitleBar();
		// 获取传过来的数据
		mImei = getIntent().getStringExtra("imei");
		// A missing role extra defaults to 1, which takes the non-admin path.
		mRole = getIntent().getIntExtra("role", 1);

		// Only role 0 counts as admin. This flag picks the countdown length and decides which
		// check and which resend request run.
		isAdmin = (mRole == 0);
		if (isAdmin) {
			times = ADMIN_TIME;
		} else {
			times = GUARDIAN_TIME;
		}
		mAdminPhone = getIntent().getStringExtra("adminPhone");
		mDevicePhone = getIntent().getStringExtra("devicePhone");
		// Defaults to 0 when the extra is absent.
		mUserId = getIntent().getIntExtra("userId", 0);
		mSn = getIntent().getStringExtra("sn");
		mAdminUId = getIntent().getStringExtra("adminUserId");

		edtVerCode = (EditText) findViewById(R.id.vercode_et);
		btnGetVerCode = (Button) findViewById(R.id.get_ver_code_btn);
		btnNextStep = (Button) findViewById(R.id.next_step_btn);
		btnGetVerCode.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
		// 重新获取按钮的处理
		initResendButton();
	}

	/**
	 * 初始化重新获取按钮
	 */
	private void initResendButton() {
		// The label first shows the full count, e.g. 120 for a guardian, and the first tick runs
		// one second later. So the label reads 119 after one second, and the button unlocks after
		// 120 ticks.
		btnGetVerCode.setText(getResources().getString(
				R.string.resend_validation_request, times));
		// 设为不可点击状态
		btnGetVerCode.setClickable(false);
		btnGetVerCode.postDelayed(reSendRunnable, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step_btn:
			String verifyNo = edtVerCode.getText().toString();
			// An empty field is rejected locally, so no request is sent.
			if (TextUtils.isEmpty(verifyNo)) {
				ToastUtils.showLong(this, R.string.entry_ver_code);
				return;
			}
			if (isAdmin) {
				// 检查设备验证码是否正确
				checkDeviceVCode(verifyNo);
			} else {
				// 检查管理员验证码是否正确
				checkGuardianVCode(verifyNo);
			}
			break;
		case R.id.get_ver_code_btn:
			reGetVerifyCode();
			break;
		}
	}

	/**
	 * 重新获取验证码
	 */
	private void reGetVerifyCode() {
		if (isAdmin) {
			// Admin path: the resend request is getBindRole on the IMEI and user ID rather than an
			// SMS.
			NetWorkManager.getInstance().getBindRole(mImei, mUserId,
					new NetResult() {

						@Override
						public void onResult(int callingId, int reNet,
								byte[] data) {
							// A null response is ignored here without any toast, and the button
							// stays in its resend state.
							if (data != null) {
								JSONObject jo;
								try {
									jo = new JSONObject(new String(data));
									if (jo != null) {
										String retCode = jo
												.getString("retCode");
										// retCode "0" restarts the countdown from 10. Any other
										// code shows the server message; a missing message key
										// throws into the catch below.
										if ("0".equals(retCode)) {
											times = ADMIN_TIME;
											btnGetVerCode.setClickable(false);
											btnGetVerCode.postDelayed(
													reSendRunnable, 1000);
										} else {
											ToastUtils.showLong(LoginVerifyIdentityActivity.this,
													jo.getString("message"));
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ToastUtils.showLong(LoginVerifyIdentityActivity.this,
											R.string.request_error);
								}

							}
						}
					});
		} else {
			// Guardian path: a new SMS goes to the admin phone.
			NetWorkManager.getInstance().sendSMS(mAdminPhone, new NetResult() {

				@Override
				public void onResult(int callingId, int reNet, byte[] data) {
					if (data != null) {
						JSONObject jo;
						try {
							jo = new JSONObject(new String(data));
							if (jo != null) {
								String retCode = jo
										.getString("retCode");
								// Success resets times to 120 before scheduling, so the label
								// restarts from the full count.
								if ("0".equals(retCode)) {
									times = GUARDIAN_TIME;
									btnGetVerCode.setClickable(false);
									btnGetVerCode.postDelayed(reSendRunnable,
											1000);
								} else {
									ToastUtils.showLong(LoginVerifyIdentityActivity.this,
											jo.getString("message"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.showLong(LoginVerifyIdentityActivity.this,
									R.string.request_error);
						}

					}
				}
			});
		}
	}

	/**
	 * 验证管理员验证码
	 * 
	 * @param verifyNo
	 */
	private void checkGuardianVCode(final String verifyNo) {

		// The code is matched against the admin phone that received the SMS. On success, the
		// extras plus the verified code go on to the device detail screen.
		NetWorkManager.getInstance().compareVerifyCode(mAdminPhone, verifyNo,
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							JSONObject obj;
							try {
								// A body without retCode, or a failure body without message,
								// throws JSONException and ends in the generic request-error
								// toast.
								obj = new JSONObject(new String(data));
								String resCode = obj
										.getString("retCode");
								if ("0".equals(resCode)) {
									Intent intent = new Intent(
											LoginVerifyIdentityActivity.this,
											LoginEntryDeviceDetailActivity.class);
									intent.putExtra("imei",
											mImei);
									intent.putExtra("role", mRole);
									intent.putExtra("code",
											verifyNo);
									intent.putExtra("userId",
											mUserId);
									intent.putExtra("sn", mSn);
									intent.putExtra("adminUserId", mAdminUId);
									// The activity finishes after starting the next screen, so
									// going back does not return to the code prompt.
									startActivity(intent);
									LoginVerifyIdentityActivity.this.finish();
								} else {
									String msg = obj
											.getString("message");
									ToastUtils.showLong(
											LoginVerifyIdentityActivity.this,
											msg);
								}
							} catch (JSONException e) {
								ToastUtils.showLong(
										LoginVerifyIdentityActivity.this,
										R.string.request_error);
							}
						} else {
							ToastUtils.showLong(
									LoginVerifyIdentityActivity.this,
									R.string.request_error);
						}
					}
				});
	}

	/**
	 * 验证设备验证码
	 * 
	 * @param verifyNo
	 */
	private void checkDeviceVCode(final String verifyNo) {
		// Same flow as checkGuardianVCode, except that the code is checked against the device IMEI
		// instead of the admin phone.
		NetWorkManager.getInstance().compareDeviceVerifyCode(mImei, verifyNo,
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							JSONObject obj;
							try {
								obj = new JSONObject(new String(data));
								String resCode = obj
										.getString("retCode");
								if ("0".equals(resCode)) {
									Intent intent = new Intent(
											LoginVerifyIdentityActivity.this,
											LoginEntryDeviceDetailActivity.class);
									intent.putExtra("imei",
											mImei);
									intent.putExtra("role", mRole);
									intent.putExtra("code",
											verifyNo);
									intent.putExtra("userId",
											mUserId);
									intent.putExtra("sn", mSn);
									intent.putExtra("adminUserId", mAdminUId);
									startActivity(intent);
									LoginVerifyIdentityActivity.this.finish();
								} else {
									String msg = obj
											.getString("message");
									ToastUtils.showLong(
											LoginVerifyIdentityActivity.this,
											msg);
								}
							} catch (JSONException e) {
								ToastUtils.showLong(
										LoginVerifyIdentityActivity.this,
										R.string.request_error);
							}
						} else {
							ToastUtils.showLong(
									LoginVerifyIdentityActivity.this,
									R.string.request_error);
						}
					}
				});
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.input_ver_code);
		// Leaving through the back button turns off automatic login via the if_aouto_login
		// preference before the screen closes.
		findViewById(R.id.left_back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// 将是否自动登陆设为false
						ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
						finish();
						
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Any pending countdown tick is removed, so the runnable no longer updates the button once
		// the screen is destroyed.
		super.onDestroy();
		// 停止重新获取的倒计时
		btnGetVerCode.removeCallbacks(reSendRunnable);
	}

	/**
	 * Each run takes one second off times. At 0 or below, it shows the plain resend label and
	 * re-enables clicks. Otherwise, it shows the remaining count and posts itself again one second
	 * later.
	 */
	private Runnable reSendRunnable = new Runnable() {

		@Override
		public void run() {
			times--;
			if (times <= 0) {
				btnGetVerCode.setText(R.string.resend);
				btnGetVerCode.setClickable(true);
			} else {
				btnGetVerCode.setText(getResources().getString(
						R.string.resend_validation_request, times));
				btnGetVerCode.setClickable(false);
				btnGetVerCode.postDelayed(reSendRunnable, 1000);
			}
		}

	};

}
