/*
 * A login screen that also acts as the launch splash. onCreate registers a receiver for four
 * actions and starts DataCenterService. After a delay it either logs in automatically with the
 * decrypted saved credentials or, on first run, opens the guide. login checks the input and the
 * network, sets mIsInitiativeLoin, shows progress and asks NetWorkManager to log in. The result
 * comes back as a broadcast: LoginReceiver acts on it only while mIsInitiativeLoin is true and
 * turns it into a message for mHandler. mHandler then stores the encrypted credentials and opens
 * either the bind-device screen or MainActivity.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.DesUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.UserTempData;
import com.torteren.datacenter.entity.UserLoginACK;
import com.txtws.lvmeng.R;

public class LoginActivity extends Activity implements View.OnClickListener {
	// 帐号编辑和清除图标
	private EditText edtAccount;
	private ImageView ivAccountClear;
	// 密码编辑和清除图标
	private EditText edtPwd;
	private ImageView ivPwdClear;
	// 登录按钮
	private Button btnLogin;
	// 忘记密码和注册
	private TextView tvForgetPwd;
	private TextView tvRegister;
	// 接收消息回传的动作
	private LoginReceiver mReceiver;
	// 是否是主动触发登录
	private boolean mIsInitiativeLoin = false;
	/**
	 * These values are used as Message.what between LoginReceiver and mHandler.
	 */
	private static final int LOGIN_SUCCESS = 1;
	
	private static final int LOGIN_FAIL = -1;


	/**
	 * 消息处理器
	 */
	private Handler mHandler = new Handler() {
		// The Handler is created without a looper during field setup, so messages run on the
		// thread that built the activity, which is the UI thread.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			case LOGIN_SUCCESS:// 登录成功
				// 隐藏进度对话框
				CommonHelper.closeProgress();
				// 获取帐号和密码
				String accountStr = edtAccount.getText().toString().trim();
				String passwordStr = edtPwd.getText().toString().trim();
				// 加密帐号和密码
				String account = DesUtil.encrypt(accountStr, DesUtil.DES_KEY);
				String password = DesUtil
						.encrypt(passwordStr, DesUtil.DES_KEY);
				// 存放到preference中
				ConfigurationData.saveSpDataString(getApplicationContext(),
						"account", account);
				ConfigurationData.saveSpDataString(getApplicationContext(),
						"password", password);
				// 设置下次自动登录的标志
				ConfigurationData.saveSpDataBoolean(getApplicationContext(),
						"if_aouto_login", true);
				// 提示登录成功
				ToastUtils.showLong(LoginActivity.this,
						R.string.login_success);
				// 跳转到MainActivity
				Bundle bundle = (Bundle) msg.obj;
				int userId = bundle.getInt("user_id");
				String sn = bundle.getString("sn");
				// A missing or empty sn sends the user to the bind-device screen with the user id;
				// FLAG_ACTIVITY_CLEAR_TOP clears activities above it if one already exists.
				if(TextUtils.isEmpty(sn)){//无设备提示
					ToastUtils.showLong(LoginActivity.this,LoginActivity.this.getString(R.string.unbind_device));
					Intent mIntent = new Intent(LoginActivity.this, LoginBindDeviceActivity.class);
					mIntent.putExtra("user_id", userId);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
					finish();
					// Leaves the switch so that MainActivity is not started.
					break;
				}
				
				Intent intent = new Intent(LoginActivity.this,
						MainActivity.class);
				startActivity(intent);
				// 关闭当前Activity
				finish();
				break;

			case LOGIN_FAIL:// 登录失败
				// 隐藏进度对话框
				CommonHelper.closeProgress();
				// 提示错误信息
				String message = (String) msg.obj;
				if (!TextUtils.isEmpty(message)) {
					ToastUtils.showLong(LoginActivity.this, message);
				} else {
					ToastUtils.showLong(LoginActivity.this,
							R.string.login_fail_try_later);
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Time of the last back press. It starts at 0, so the first press only shows the toast,
	 * because the current time is far more than 3000 ms after 0.
	 */
	private long oldMillis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// 初始化广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torteren.action.loginSuccess");
		filter.addAction("LvMeng_action_push_msg");
		filter.addAction("LvMeng_pwd_reset_succ");
		filter.addAction("LvMeng_set_user_bean");
		mReceiver = new LoginReceiver();
		// Android 13 and later need an explicit export flag for receivers registered at runtime;
		// older versions instead guard the receiver with a package-scoped permission string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}

		// 初始化StartOver引导
		initStartOver();

		// 初始化控件
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// 获取编辑框、按钮和清除图标
		edtAccount = (EditText) findViewById(R.id.login_account_et);
		edtPwd = (EditText) findViewById(R.id.login_password_et);
		ivAccountClear = (ImageView) findViewById(R.id.login_account_clear_iv);
		ivPwdClear = (ImageView) findViewById(R.id.login_password_clear_iv);
		btnLogin = (Button) findViewById(R.id.login_btn);
		tvForgetPwd = (TextView) findViewById(R.id.forget_tv);
		tvRegister = (TextView) findViewById(R.id.register_tv);

		// 获取解密后的帐号和密码
		String account = getDecryptByKey("account");
		edtAccount.setText(account);
		String password = getDecryptByKey("password");
		edtPwd.setText(password);

		// 设置监听
		ivAccountClear.setOnClickListener(this);
		ivPwdClear.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		tvForgetPwd.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		// The clear icon is shown only while the field holds text; the focus listener below
		// applies the same rule.
		edtAccount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && s.length() > 0) {
					ivAccountClear.setVisibility(View.VISIBLE);
				} else {
					ivAccountClear.setVisibility(View.INVISIBLE);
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

		edtAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!TextUtils.isEmpty(edtAccount.getText().toString()))
					ivAccountClear.setVisibility(View.VISIBLE);
				else
					ivAccountClear.setVisibility(View.INVISIBLE);
			}
		});
		edtPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && s.length() > 0) {
					ivPwdClear.setVisibility(View.VISIBLE);
				} else {
					ivPwdClear.setVisibility(View.INVISIBLE);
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

		edtPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!TextUtils.isEmpty(edtPwd.getText().toString()))
					ivPwdClear.setVisibility(View.VISIBLE);
				else
					ivPwdClear.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * 初始化启动界面
	 */
	private void initStartOver() {
		// The runnable posted below runs only after onCreate returns, so the views that initView
		// sets up exist before login or mHandler uses them.
		final ImageView startoverIv = (ImageView) findViewById(R.id.startover_iv);
		
		// 启动数据中心服务
		startService(new Intent(this,DataCenterService.class));

		// 获取之前存储在preference中的"if_show_guid"标志,默认为true,true表示是第一次登录
		boolean isShowGuid = ConfigurationData.readSpDataBoolean(
				getApplicationContext(), "if_show_guid", true);
		// Normally 2000 ms of splash, but 0 on first run so the guide opens at once.
		int delayMillis = 2000;
		if (isShowGuid) {
			delayMillis = 0;
		}
		startoverIv.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 隐藏启动画面
				startoverIv.setVisibility(View.GONE);
				// 如果读取到之前手动登陆的标志并且帐号密码都不为空，则自动登录
				boolean isAutoLogin = ConfigurationData.readSpDataBoolean(
						getApplicationContext(), "if_aouto_login", false);
				// Auto-login needs the flag and both decrypted values to be non-empty; the return
				// then skips the guide.
				if (isAutoLogin) {
					// 获取解密后的帐号和密码
					String account = getDecryptByKey("account");
					String password = getDecryptByKey("password");
					if (!TextUtils.isEmpty(account)
							&& !TextUtils.isEmpty(password)) {
						// 执行登录
						login(account, password);
						return;
					}
				}

				// 如果是第一次登录,则跳转到引导页面,否则直接显示登录界面
				if (isShowGuid) {
					// 存储启动标志到preference中
					ConfigurationData.saveSpDataBoolean(getApplicationContext(),
							"if_show_guid", false);
					// The flag is cleared before the guide starts, so the guide shows only on the
					// first launch.
					startActivity(new Intent(LoginActivity.this,
							GuidActivity.class));
				}
			}
		}, delayMillis);
	}

	/**
	 * 根据key来获取解密后的值
	 */
	private String getDecryptByKey(String key) {
		// Defaults to an empty string when the key is absent.
		String content = ConfigurationData.readSpDataString(
				getApplicationContext(), key, "");
		if (!TextUtils.isEmpty(content)) {
			try {
				// Any decryption exception turns the value into an empty string, so callers treat
				// it as missing.
				content = DesUtil.decrypt(content, DesUtil.DES_KEY);
			} catch (Exception e) {
				e.printStackTrace();
				content = "";
			}
		}
		return content;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_account_clear_iv:// 帐号清除
			edtAccount.setText(null);
			break;

		case R.id.login_password_clear_iv:// 密码清除
			edtPwd.setText(null);
			break;

		case R.id.login_btn:// 点击登录按钮
			// The untrimmed field text is passed here.
			login(edtAccount.getText().toString(), edtPwd.getText().toString());
			break;

		case R.id.forget_tv:// 忘记密码
			startActivity(new Intent(LoginActivity.this, ForgetPwdActivity.class));
			break;

		case R.id.register_tv:// 跳转到注册界面

			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * 登录
	 */
	private void login(String account, String password) {
		// The flag is reset first, so a failed validation or network check leaves it false and any
		// late login broadcast is ignored.
		mIsInitiativeLoin = false;

		// Checks run in this order: both empty, then account empty, then password empty. Each
		// shows its own toast.
		if (TextUtils.isEmpty(account) && TextUtils.isEmpty(password)) {
			ToastUtils.showShort(this, R.string.account_pwd_is_empty);
			return;
		} else if (TextUtils.isEmpty(account)) {
			ToastUtils.showShort(this, R.string.account_is_empty);
			return;
		} else if (TextUtils.isEmpty(password)) {
			ToastUtils.showShort(this, R.string.password_is_empty);
			return;
		}

		// 检测网络是否连接
		if (!ContextUtil.isNetworkConnected(this)) {
			showNetConnectionDialog();
			return;
		}

		// Set only after all checks pass, just before the request goes out.
		mIsInitiativeLoin = true;

		// mHandler closes this progress dialog on both success and failure, and onDestroy closes
		// it as well.
		CommonHelper.showProgress(LoginActivity.this, R.string.in_the_login);

		// 调用登录方法
		NetWorkManager.getInstance().requestLogin(account, password, getApplicationContext());
	}

	/**
	 * 显示网络连接对话框
	 */
	private void showNetConnectionDialog() {
		// This dialog offers to open the system Wi-Fi settings or to cancel.
		View dialogView = getLayoutInflater().inflate(
				R.layout.dialog_netconect_fail, null);
		Button btn_confirm = (Button) dialogView.findViewById(R.id.btn_confirm);
		Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);

		// 创建对话框并显示
		final AlertDialog alertDialog = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create();
		alertDialog.show();

		// 取消设置网络
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		// 确定跳转到系统设置网络界面
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取跳转到网络连接设置界面的Intent
				Intent wifiSettingsIntent = new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(wifiSettingsIntent);
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * 监听手机回退键，双击退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Two back presses within 3000 ms finish the activity. For example, presses at t and
		// t+2500 exit; a second press at t+3500 instead shows the toast again and restarts the
		// timer.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentMillis = System.currentTimeMillis();
			if (currentMillis - oldMillis <= 3000) {
				finish();
				flag = true;
			} else {
				oldMillis = currentMillis;
				ToastUtils.showLong(LoginActivity.this,
						R.string.exit_try_again);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// 调用closeProgress以防止忘记调用
		CommonHelper.closeProgress();

		// The receiver registered in onCreate is unregistered here, after the superclass teardown.
		super.onDestroy();

		// 销毁广播接收器
		unregisterReceiver(mReceiver);
	}

	/**
	 * 用于接收登录反馈、推送消息、密码重置和用户数据的广播
	 */
	class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			// A user_id of -1, which is also the default when the extra is missing, marks a failed
			// login.
			String action = intent.getAction();
			// 获取user_id
			int userId = intent.getIntExtra("user_id", -1);

			if ("com.torteren.action.loginSuccess".equals(action)) {// 登录反馈

				// Login results are handled only while a login started on this screen is pending;
				// clearing the flag afterwards makes any repeat broadcast be ignored.
				if (mIsInitiativeLoin) {// 如果是主动触发登录，则获取到登录反馈
					Message msg = mHandler.obtainMessage();
					if (-1 != userId) {
						msg.what = LOGIN_SUCCESS;
						Bundle bundle = new Bundle();
						bundle.putString("user_head_icon",
								intent.getStringExtra("user_head_icon"));
						bundle.putString("sn",
								intent.getStringExtra("sn"));
						bundle.putInt("user_id", userId);
						msg.obj = bundle;
					} else {// 登录失败
						msg.what = LOGIN_FAIL;
						// The failure text comes from the "data" extra.
						msg.obj = intent.getStringExtra("data");
					}
					// 将消息放到消息队列中去
					mHandler.sendMessage(msg);
					mIsInitiativeLoin = false;
				}

			} else if ("LvMeng_action_push_msg".equals(action)
					&& !intent.getBooleanExtra("login_resent", false)) {// 推送消息, 自己重发的不再处理

				// The marker is set on the same intent, so the copy resent after 1000 ms fails the
				// check above and is sent only once.
				intent.putExtra("login_resent", true);
				// 延时一秒后重新发送该广播(只重发一次)
				new Handler().postDelayed(new Runnable() {
					public void run() {
						sendBroadcast(intent);
					}
				}, 1000);
			} else if ("LvMeng_pwd_reset_succ".equals(action)) {
				// After a password reset the fields are filled in and login is tried if either
				// value is non-empty; login itself reports whichever one is missing.
				String ac = intent.getStringExtra("account_text");
				String pw = intent.getStringExtra("password_text");
				edtAccount.setText(ac);
				edtPwd.setText(pw);
				if (!TextUtils.isEmpty(ac) || !TextUtils.isEmpty(pw)) {
					login(ac, pw);
				}
			} else if ("LvMeng_set_user_bean".equals(action)) {
				// Caches the "data" extra into the UserBean singleton and saves it through
				// UserTempData.
				UserLoginACK ack = (UserLoginACK) intent
						.getSerializableExtra("data");
				UserBean.getInstance().initData(ack);
				UserTempData.cacheUserBean(LoginActivity.this,
						UserBean.getInstance());
			}
		}
	}

}
