/*
 * Lets the user pick a password after verification, either to register a new account or to reset
 * an existing one, chosen by the mode carried in the launching Intent's flags. Confirm runs
 * checkPwd on both fields, then calls registerUser or updPassword on NetWorkManager. A successful
 * registration starts a login whose result comes back as a "com.torteren.action.loginSuccess"
 * broadcast. RegisterReceiver turns that broadcast into a message for mHandler, which stores the
 * encrypted credentials and opens device binding or the main screen. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.DesUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.UserTempData;
import com.torteren.datacenter.entity.UserLoginACK;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
* @description 设置密码
*
 */
public class SetPasswordActivity extends Activity implements View.OnClickListener
{
	/**
	 * The two entries must match; each field has its own clear icon.
	 */
	private EditText edtPwd1, edtPwd2;
	private ImageView ivDel1, ivDel2;
	private Button btnConfirm;

	/**
	 * Message codes for mHandler's what field; a message left at the default 0 matches neither.
	 */
	private static final int LOGIN_SUCCESS = 1;
	private static final int LOGIN_FAIL = -1;
	/**
	 * Inclusive bounds: lengths 6 and 16 pass, 5 and 17 are rejected.
	 */
	private static final int PWD_MAX_LENGTH = 16;
	private static final int PWD_MIN_LENGTH = 6;

	private String account;
	
	/**
	 * Holds -1 until onCreate; any value other than Constant.FLAG_RESET_PWD means registration
	 * mode.
	 */
	private int flag = -1;
	private String verifyNo;
	/**
	 * Set to true only after registration returns retCode "0" and cleared after one failed login
	 * is reported, so only a failed login started by this screen becomes LOGIN_FAIL.
	 */
	private boolean isClick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setpassword);
		initTitleBar();
		initView();
		Intent intent = getIntent();
		// The mode travels in the Intent's flags rather than in an extra.
		flag = intent.getFlags();
		account = intent.getStringExtra("account_text");
		verifyNo = intent.getStringExtra("verify_no");
		// 根据标示来确定处理哪个界面，注册还是修改密码
		if (Constant.FLAG_RESET_PWD == flag)
		{
			// Only reset mode relabels the button; registration keeps the layout's text.
			btnConfirm.setText(R.string.confirm);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torteren.action.loginSuccess");
		filter.addAction("LvMeng_set_user_bean");
		// On API 33 and later the receiver is registered as not exported; on older versions a
		// package-scoped permission limits who can send to it. Either way it must be unregistered
		// in onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	private void initView()
	{
		edtPwd1 = (EditText) findViewById(R.id.pwd1_edt);
		edtPwd2 = (EditText) findViewById(R.id.pwd2_edt);
		ivDel1 = (ImageView) findViewById(R.id.pwd_clear1_iv);
		ivDel2 = (ImageView) findViewById(R.id.pwd_clear2_iv);
		btnConfirm = (Button) findViewById(R.id.confirm_btn);

		edtPwd1.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
				// Shows the clear icon only while the field has text. Clearing through
				// setText(null) also fires this, so the icon hides again.
				if (null != s && s.length() > 0)
				{
					ivDel1.setVisibility(View.VISIBLE);
				}
				else
				{
					ivDel1.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		edtPwd2.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
				if (null != s && s.length() > 0)
				{
					ivDel2.setVisibility(View.VISIBLE);
				}
				else
				{
					ivDel2.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		btnConfirm.setOnClickListener(this);
		ivDel1.setOnClickListener(this);
		ivDel2.setOnClickListener(this);
	}
	
	/**
	 * Skips the dialog once the activity is finishing. Confirm ("go to login") closes both the
	 * dialog and this screen; cancel closes only the dialog.
	 */
	private void showDialog(String content){
		if(SetPasswordActivity.this != null && !SetPasswordActivity.this.isFinishing()){
		CommonHelper.showMsgDialog(SetPasswordActivity.this, content, getString(R.string.go_login),  getString(R.string.cancel), new CommonHelper.OnDialogMsgClickListener()
		{
			@Override
			public void onConfirmClick(Dialog dialog)
			{
				dialog.dismiss();
				finish();
			}

			@Override
			public void onCancelClick(Dialog dialog)
			{
				dialog.dismiss();
			}
		});
	}
	}

	/**
	 * 注册
	 * 
	* @param pwd1
	* @param pwd2 
	 */
	private void registe(final String pwd1, final String pwd2)
	{
		if (checkPwd(pwd1, pwd2))
		{
			// checkPwd has already ensured both fields are equal, so only pwd1 is sent, together
			// with account and verifyNo from the Intent extras.
			NetWorkManager.getInstance().registerUser(account, verifyNo, pwd1, new NetResult()
			{
				@Override
				public void onResult(int callingId, int reNet, byte[] data)
				{
					if (null != data)
					{
						try
						{
							JSONObject obj = new JSONObject(new String(data));
							final String resCode = obj.getString("retCode");
							String msg = obj.getString("message");
							// "0" logs in with the new password, "1008" offers the go-to-login
							// dialog, and any other code shows the server message. A missing
							// "retCode" or "message" throws JSONException and shows request_error.
							if (resCode.equals("0"))
							{
								isClick = true;
								login(account, pwd1);
							}else if("1008".equals(resCode)){
								showDialog(msg);
							}
							else
							{
								ToastUtils.showLong(SetPasswordActivity.this, msg);
							}
						}
						catch (JSONException e)
						{
							ToastUtils.showShort(SetPasswordActivity.this, R.string.request_error);
						}
					}
					else
					{
						ToastUtils.showShort(SetPasswordActivity.this, R.string.request_error);
					}
				}
			});
		}
	}

	/**
	 * 修改密码
	 * 
	* @param pwd1
	* @param pwd2
	 */
	private void resetPwd(final String pwd1, final String pwd2)
	{
		if (checkPwd(pwd1, pwd2))
		{
			// The second argument is an empty string; only the account and the new password come
			// from this screen.
			NetWorkManager.getInstance().updPassword(account, "", pwd1, new NetResult()
			{
				@Override
				public void onResult(int callingId, int reNet, byte[] data)
				{
					if (null != data)
					{
						try
						{
							final String resCode = new JSONObject(new String(data)).getString("retCode");
							if (resCode.equals("0"))
							{
								ToastUtils.showLong(SetPasswordActivity.this, R.string.pwd_set_success);
								// setPackage keeps this broadcast inside the app; it carries the
								// account and the new password.
								Intent intent = new Intent("LvMeng_pwd_reset_succ");
								intent.setPackage(getPackageName());
								intent.putExtra("account_text", account);
								intent.putExtra("password_text", pwd1);
								sendBroadcast(intent);
								finish();
							}
							else
							{
								ToastUtils.showLong(SetPasswordActivity.this, R.string.pwd_set_fail);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							ToastUtils.showShort(SetPasswordActivity.this, R.string.request_error);
						}
					}
				}
			});
		}
	}

	/**
	 * 登录
	 * 
	* @param account
	* @param password 
	 */
	private void login(String account, String password)
	{
		// The login result is not returned here; it arrives later through RegisterReceiver. The
		// progress dialog stays open until mHandler or onDestroy closes it.
		if (!ContextUtil.isNetworkConnected(this))
		{
			ToastUtils.showLong(this, R.string.network_connection_is_broken);
		}
		else
		{
			CommonHelper.showProgress(this, R.string.in_the_login);
			NetWorkManager.getInstance().requestLogin(account, password, getApplicationContext());
		}
	}

	// 校验密码
	private boolean checkPwd(final String pwd1, final String pwd2)
	{
		// Checks run in order and only the first failure is shown. Example: "abc" and "abcdef"
		// report pwd_length_min, not a mismatch.
		boolean result = true;
		if (TextUtils.isEmpty(pwd1))
		{
			result = false;
			ToastUtils.showLong(this, R.string.password_is_empty);
		}
		else if (TextUtils.isEmpty(pwd2))
		{
			ToastUtils.showLong(this, R.string.hint_password_again);
			result = false;
		}
		else if (pwd1.length() < PWD_MIN_LENGTH || pwd2.length() < PWD_MIN_LENGTH)
		{
			ToastUtils.showLong(this, R.string.pwd_length_min);
			result = false;
		}
		else if (pwd1.length() > PWD_MAX_LENGTH || pwd2.length() > PWD_MAX_LENGTH)
		{
			ToastUtils.showLong(this, R.string.pwd_length_max);
			result = false;
		}
		else if (!pwd1.equals(pwd2))
		{
			ToastUtils.showLong(this, R.string.pwd_discord);
			result = false;
		}
		return result;
	}

	private void initTitleBar()
	{
		((TextView) findViewById(R.id.title_tv)).setText(R.string.set_pwd);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Closes any progress dialog before the activity goes away; the receiver registered in
		// onCreate is removed afterwards.
		CommonHelper.closeProgress();
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.confirm_btn:
			String pwd1 = edtPwd1.getText().toString();
			String pwd2 = edtPwd2.getText().toString();
			if (Constant.FLAG_RESET_PWD == flag)
			{
				resetPwd(pwd1, pwd2);
			}
			else
			{
				registe(pwd1, pwd2);
			}
			break;
		case R.id.pwd_clear1_iv:
			// Setting null empties the field, and the watcher then hides the clear icon.
			edtPwd1.setText(null);
			break;
		case R.id.pwd_clear2_iv:
			edtPwd2.setText(null);
			break;
		}
	}

	/**
	 * Created on the main thread, so it runs the receiver's messages there, where the UI calls
	 * below are allowed.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case LOGIN_FAIL:
				CommonHelper.closeProgress();
				// The server's reason comes from the broadcast's "data" extra. If it is empty, a
				// generic message is shown. The screen closes in both cases.
				String data = (String)msg.obj;
				if(!TextUtils.isEmpty(data)){
					ToastUtils.showLong(SetPasswordActivity.this, data);
				}else{
					ToastUtils.showLong(SetPasswordActivity.this, R.string.login_fail_try_later);
				}
				finish();
				break;
			case LOGIN_SUCCESS:
				CommonHelper.closeProgress();
				String name = account;
				// The password is read again from the first field and trimmed. It is then stored
				// DES-encrypted next to the account, with auto-login switched on.
				String pwd = edtPwd1.getText().toString().trim();
				name = DesUtil.encrypt(name, DesUtil.DES_KEY);
				pwd = DesUtil.encrypt(pwd, DesUtil.DES_KEY);
				// 保存用户名密码
				ConfigurationData.saveSpDataString(getApplicationContext(), "account", name);
				ConfigurationData.saveSpDataString(getApplicationContext(), "password", pwd);
				// 保存注册用户自动登录这个标识
				ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", true);
				ToastUtils.showLong(SetPasswordActivity.this, R.string.login_success);
				// For LOGIN_SUCCESS, obj is always the Bundle that RegisterReceiver built.
				Bundle bundle = (Bundle) msg.obj;
				int user_id = bundle.getInt("user_id");
				
				String sn = bundle.getString("sn");
				// An empty sn means no device is bound yet. That case opens
				// LoginBindDeviceActivity with the user id and FLAG_ACTIVITY_CLEAR_TOP; otherwise
				// MainActivity opens.
				if(TextUtils.isEmpty(sn)){
					ToastUtils.showLong(SetPasswordActivity.this, R.string.unbind_device);
					Intent intent = new Intent(SetPasswordActivity.this, LoginBindDeviceActivity.class);
					intent.putExtra("user_id", user_id);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}else{
					Intent intent = new Intent(SetPasswordActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			}
		}
	};

	class RegisterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A user_id of -1 marks a failed login.
			int user_id = intent.getIntExtra("user_id", -1);
			if ("com.torteren.action.loginSuccess".equals(action))
			{
				Message msg = mHandler.obtainMessage();
				// If user_id is -1 and isClick is false, what stays 0, so mHandler matches no case
				// and does nothing.
				if (-1 != user_id)
				{
					msg.what = LOGIN_SUCCESS;  
					Bundle bundle = new Bundle();
					bundle.putString("user_head_icon", intent.getStringExtra("user_head_icon"));
					bundle.putString("sn", intent.getStringExtra("sn"));
					bundle.putInt("user_id", user_id);
					msg.obj = bundle;
				}
				else if(isClick)
				{
					msg.what = LOGIN_FAIL;
					//登录都失败了，要告诉用户为什么
					msg.obj = intent.getStringExtra("data");
					isClick = false;
				}
				mHandler.sendMessage(msg);
			}
			else if ("LvMeng_set_user_bean".equals(action))
			{
				// Loads the login reply into the UserBean singleton and persists it through
				// UserTempData.
				UserLoginACK ack = (UserLoginACK) intent.getSerializableExtra("data");
				UserBean.getInstance().initData(ack);
				UserTempData.cacheUserBean(SetPasswordActivity.this, UserBean.getInstance());
			}
		}
	}

	/**
	 * Field initializers run before onCreate, so the receiver already exists when it is
	 * registered.
	 */
	RegisterReceiver receiver = new RegisterReceiver();
}
