/*
 * Shows the mosquito-repellent setting of the device whose serial is in mAck.sn and lets an admin
 * switch it on or off. onCreate reads the admin flag, binds the views, then starts two queries.
 * One fills the battery and usable-time texts, and the other loads openflag and redraws the two
 * choice boxes through cutOpenFlag. A tap by an admin sets openflag, redraws at once, and posts
 * the new value through updateData. The openflag field is the shared state that ties the query,
 * the taps and the update together.
 */
package com.quarirex.vbaby.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：驱蚊设置界面
 */
public class ExpelMosquitoActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Sent to and read from the server as openflag; cutOpenFlag treats only this value as on.
	 */
	private static final int FLAG_OPEN = 1;
	
	private static final int FLAG_CLOSE = 2;
	
	private Context context = this;
	
	private TextView tvPower;
	
	private ImageView ivOpen;
	
	private ImageView ivClose;
	
	private TextView tvOpenHint;
	
	private TextView tvCloseHint;
	
	/**
	 * Starts as closed, then is replaced by the server value in initData or by an admin tap in
	 * onClick.
	 */
	private int openflag = FLAG_CLOSE;	
	
	/**
	 * Battery percentage shown in tvPower; stays 0 until a successful device query sets it.
	 */
	private int power = 0;
	
	private String standUsableTime;
	
	private String accurUsableTime;
	
	private boolean isAdmin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expel_mosquito);
		initTitleBar();
		// Read once here, so a change to the stored admin flag is not seen until the activity is
		// created again.
		isAdmin = SPUtils.getBooleanValue(context, "isAdmin", false);
		// initView must run before initData because both network callbacks write to the views it
		// looks up.
		initView();
		initData();
	}
	
	/**
	 * 功能描述：初始化控件
	 */
	private void initView() {
		tvPower = (TextView) fView(R.id.power_tv);
		ivOpen = (ImageView) fView(R.id.expel_open_iv);
		ivClose = (ImageView) fView(R.id.expel_close_iv);
		tvOpenHint = (TextView) fView(R.id.expel_open_hint_tv);
		tvCloseHint = (TextView) fView(R.id.expel_close_hint_tv);
		
		fView(R.id.expel_open_layout).setOnClickListener(this);
		fView(R.id.expel_close_layout).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.expel_open_layout:
			// Non-admins get only a toast; openflag, the images and the server are left unchanged.
			if(isAdmin){
				openflag = FLAG_OPEN;
				// The boxes switch before the server answers, and nothing in updateData switches
				// them back if the request fails.
				cutOpenFlag();
				updateData();
			}else{
				ToastUtils.showLong(context, R.string.non_admin_cannot_edit);
			}
			break;
		case R.id.expel_close_layout:
			if(isAdmin){
				openflag = FLAG_CLOSE;
				cutOpenFlag();
				updateData();
			}else{
				ToastUtils.showLong(context, R.string.non_admin_cannot_edit);
			}
			break;
		default:
			break;
		}		
	}
	
	/**
	 * 功能描述：初始化界面的数据
	 */
	private void initData() {
		// The two queries do not depend on each other's result: one sets the hint texts and the
		// other sets the box images and hint visibility.
		getDeviceQ();
		NetWorkManager.getInstance().queryExpelMosquito(mAck.sn, new NetResult() {
			
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if(data != null){
					try {
						JSONObject jo = new JSONObject(new String(data));
						if(jo != null){
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							if ("0".equals(retCode)) {
								jo = jo.getJSONObject("data");
								// A reply without openflag counts as closed.
								openflag = jo.optInt("openflag", FLAG_CLOSE);	
							}else{
								ToastUtils.showLong(context, message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs even when data is null, parsing fails or retCode is non-zero, so the boxes
				// always show openflag, which then keeps its earlier value.
				cutOpenFlag();
			}
		});
	}
	
	/**
	 * 功能描述： 获取设备的当前的信息
	 */
	private void getDeviceQ() {
		NetWorkManager.getInstance().queryDeviceQ(mAck.sn, new NetResult() {			
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if(data != null){
					try {
						JSONObject jo = new JSONObject(new String(data));
						if(jo != null){
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							if ("0".equals(retCode)) {
								JSONObject obj = jo.getJSONObject("data");
								power = obj.optInt("elec", 0);
								standUsableTime = obj.optString("standUsableTime");
								accurUsableTime = obj.optString("accurUsableTime");
							}else{
								ToastUtils.showLong(context, message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs on every reply and shows the fields as they stand, so a failed first query
				// shows 0%.
				tvPower.setText(power + "%");
				// The accurate usable time goes with the open option and the standard time with
				// the close option.
				tvOpenHint.setText(getString(R.string.expel_use_time, accurUsableTime));
				tvCloseHint.setText(getString(R.string.expel_use_time, standUsableTime));
			}
		});
	}
	

	/**
	 * 功能描述：切换打开和关闭的标志
	 */
	private void cutOpenFlag(){
		// Any value other than FLAG_OPEN, for example 0 or 3, is drawn as closed; only the open
		// hint is hidden, and the close hint stays visible.
		if(openflag == FLAG_OPEN){
			ivOpen.setImageResource(R.drawable.expel_chkbox_on);
			ivClose.setImageResource(R.drawable.expel_chkbox_off);
			tvOpenHint.setVisibility(View.VISIBLE);
		}else{
			ivOpen.setImageResource(R.drawable.expel_chkbox_off);
			ivClose.setImageResource(R.drawable.expel_chkbox_on);
			tvOpenHint.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 功能描述： 发送指令到手表端
	 */
	private void updateData(){
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("openflag", String.valueOf(openflag)));
		params.add(new HttpParam("source", "1"));
		NetWorkManager.getInstance().updateExpelMosquito(params, new NetResult() {			
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if(data != null){
					try {
						JSONObject jo = new JSONObject(new String(data));
						if(jo != null){
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							if ("0".equals(retCode)) {
								// A successful reply only shows a toast; the boxes were already
								// redrawn in onClick.
								ToastUtils.showLong(context, R.string.instruction_has_been_issued);
							}else{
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
	 * 功能描述：初始化标题栏
	 */
	private void initTitleBar() {
		((TextView) fView(R.id.title_tv)).setText(R.string.mosquito);
		fView(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
