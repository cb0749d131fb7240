/*
 * A screen that shows a device's battery level and lets an admin choose between two location
 * modes. onCreate reads an admin flag from preferences, then getDeviceQ asks the server for the
 * device's data by mAck.sn. Its callback fills power, location_mode_type and the two usable-time
 * strings, then refreshes the views. Tapping a mode row changes only local state and redraws the
 * checkboxes, and only an admin can do it. The confirm button, shown only to admins, sends a
 * broadcast and posts userid, sn and the chosen type to the server.
 */
package com.quarirex.vbaby.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationModeActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView tvPower;
	private ImageView ivNormalMode, ivPrecisionMode;
	private TextView tvNormalMode, tvPrecisionMode;
	private Button btnConfirm;
	private Context context = this;
	private String normal_mode, preci_mode;
	/**
	 * Read once in onCreate. It controls both the confirm button's visibility and whether the mode
	 * rows respond to taps.
	 */
	private boolean isAdmin = false;
	/**
	 * These codes are sent as the "type" parameter and compared with the server's
	 * "curPositionType".
	 */
	private static final int NORMAL_MODE_TYPE = 1;
	private static final int PRECISION_MODE_TYPE = 2;
	/**
	 * Starts as normal mode until the device query overwrites it.
	 */
	private int location_mode_type = NORMAL_MODE_TYPE;
	/**
	 * Stays 0 when the query fails, so the power label then reads "0%".
	 */
	private int power = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_mode);
		
		initTitleBar();
		tvPower = (TextView) fView(R.id.power_tv);
		ivNormalMode = (ImageView) fView(R.id.normal_mode_iv);
		ivPrecisionMode = (ImageView) fView(R.id.precision_mode_iv);
		tvNormalMode = (TextView) fView(R.id.normal_mode_tv);
		tvPrecisionMode = (TextView) fView(R.id.precision_mode_tv);
		btnConfirm = (Button) fView(R.id.confirm_btn);
		btnConfirm.setOnClickListener(this);
		fView(R.id.normal_mode_layout).setOnClickListener(this);
		fView(R.id.precision_mode_layout).setOnClickListener(this);
		
		// The default is false, so a missing preference entry hides the confirm button.
		isAdmin = SPUtils.getBooleanValue(context, "isAdmin", false);
		if (isAdmin) btnConfirm.setVisibility(View.VISIBLE);
		else btnConfirm.setVisibility(View.GONE);

		// Runs last because its callback writes to the views found above.
		initData();
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		((TextView)findViewById(R.id.title_tv)).setText(R.string.location_mode);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			updateMode();
			break;
		case R.id.normal_mode_layout:
			// Only local state changes here; nothing reaches the server until confirm is pressed.
			if (checkAdmin()) {
				location_mode_type = NORMAL_MODE_TYPE;
				setMode();
			}
			break;
		case R.id.precision_mode_layout:
			if (checkAdmin()) {
				location_mode_type = PRECISION_MODE_TYPE;
				setMode();
			}
			break;
		}
	}
	
	/**
	 * The checkboxes depend only on location_mode_type, and any value other than 1 lights the
	 * precision box; for example, a server value of 0 shows precision as selected.
	 */
	private void setMode() {
		if (location_mode_type == NORMAL_MODE_TYPE) {
			ivNormalMode.setImageResource(R.drawable.expel_chkbox_on);
			ivPrecisionMode.setImageResource(R.drawable.expel_chkbox_off);
		} else  {
			ivNormalMode.setImageResource(R.drawable.expel_chkbox_off);
			ivPrecisionMode.setImageResource(R.drawable.expel_chkbox_on);
		} 
	}
	
	/**
	 * Shows a toast for non-admins and returns the flag so the caller can skip the change.
	 */
	private boolean checkAdmin() {
		if (!isAdmin) ToastUtils.showLong(context, R.string.non_admin_cannot_edit);
		return isAdmin;
	}

	/**
	 * Sends the currently selected type; for example, after a tap on the precision row the request
	 * carries type "2".
	 */
	private void updateMode() {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("type", String.valueOf(location_mode_type)));
		// This broadcast goes out before the request is made and whatever its result.
		Intent intent = new Intent("LvMeng_trigger_instruct_issued");
		intent.putExtra("command", Command.COMMAND_WATCH_POSITION_TYPE.getEchoCommand());
		sendBroadcast(intent);
		
		NetWorkManager.getInstance().updateLocationMode(params, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						// A retCode of "0" counts as success, and no UI change is made in that
						// case.
						if ("0".equals(retCode)) {
						} else {
							// The server's own message is preferred over the generic failure
							// string.
							if (!TextUtils.isEmpty(message)) ToastUtils.showLong(context, message);
							else ToastUtils.showLong(context, R.string.set_fail);
							CommonHelper.closeProgress();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						CommonHelper.closeProgress();
					}
				} else {
					ToastUtils.showLong(context, R.string.request_error);
					CommonHelper.closeProgress();
				}
			}
		});
	}
	
	private void initData(){
		getDeviceQ();
	}
	
	/**
	 * Queries the device by serial number; the callback parses the JSON reply and then redraws the
	 * screen.
	 */
	private void getDeviceQ(){
		NetWorkManager.getInstance().queryDeviceQ(mAck.sn, new NetResult() {
			
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if(data != null){
					System.out.println("data:" + new String(data));
					try {
						JSONObject jo = new JSONObject(new String(data));
						if (jo != null) {
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							if ("0".equals(retCode)) {
								JSONObject obj = jo.getJSONObject("data");
								// optInt gives 0 when "elec" is missing, and curPositionType falls
								// back to normal mode.
								power = obj.optInt("elec");
								location_mode_type = obj.optInt("curPositionType", NORMAL_MODE_TYPE);
								// optString returns an empty string for a missing key.
								normal_mode = obj.optString("standUsableTime");
								preci_mode = obj.optString("accurUsableTime");
							} else {
								if (!TextUtils.isEmpty(message)) ToastUtils.showLong(context, message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// These view updates run even when data is null or parsing fails, so the fields
				// keep their earlier values.
				tvPower.setText(new StringBuilder().append(power).append("%").toString());
				tvNormalMode.setText(getString(R.string.normal_mode_txt, normal_mode));
				tvPrecisionMode.setText(getString(R.string.preci_mode_txt, preci_mode));
				
				setMode();
			}
		});
	}
	
}
