/*
 * Test screen that starts DataCenterService and, when the button is pressed, broadcasts the login
 * action with the typed user id and password. The result comes back as a separate broadcast, which
 * this screen does not listen for.
 */
package com.torteren.datacenter.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torteren.datacenter.utils.DataCenterLog;

public class TestConnectActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "TestConnectActivity";
	private Button mLogin;
	
	EditText etAccount;
	EditText etPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.testconnect);
		initViews();
		
		// Started here so that its receiver is normally registered by the time the login button is
		// pressed.
		Intent service = new Intent(this, DataCenterService.class);
		startService(service);
	}
	
	private void initViews(){
		mLogin = (Button)findViewById(R.id.btn_login);
		mLogin.setOnClickListener(this);
		
		etAccount = (EditText)findViewById(R.id.et_userid);
		etPwd = (EditText)findViewById(R.id.et_password);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	@SuppressLint("SimpleDateFormat")
	public void onClick(View v) {
		try{
			//登录
			if(v == mLogin){
				Intent intent = new Intent(DataCenterService.PHONE_LOGIN_ACTION);
				// Restricting the broadcast to this package lets it reach the service's
				// non-exported receiver.
				intent.setPackage(getPackageName());
				String userId = etAccount.getText().toString();
				String pwd = etPwd.getText().toString();
				
				intent.putExtra(DataCenterService.USERID, userId);
				intent.putExtra(DataCenterService.PASSWORD, pwd);
				
				DataCenterLog.e(TAG, "userId:"+userId );
				// Nothing is returned here; the outcome arrives later as PHONE_LOGIN_SUCC_ACTION.
				sendBroadcast(intent);
			
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
