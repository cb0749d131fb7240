/*
 * Shows a form for one timed schedule, with an on/off switch, a start and end time and seven day
 * checkboxes, and sends it to the server through NetWorkManager.updStealthSet. If the launching
 * intent carries a StealthTimeBean under "bean", the form is filled from it and the request also
 * sends its id; otherwise it starts from 08:00–22:00 with nothing else set. Tapping a time label
 * opens a picker dialog that writes "HH:mm" back into that label. The radio group only presets the
 * day checkboxes. Save reads the labels and checkboxes, checks them, and on a "0" retCode returns
 * RESULT_OK and closes.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.StealthTimeBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.PickerView;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditStealthTimeActivity extends BaseActivity implements OnClickListener, OnCheckedChangeListener {

	private static final String TAG = "EditStealthTimeActivity";

	/** 时间开关CheckBox **/
	private CheckBox mSwitchCb;
	/** 隐身时间的重复周期，0为选中 **/
	private CheckBox[] mBoxWeeks;
	/**
	 * Order matters: index i here is also index i of mBoxWeeks and character i of the weeks
	 * string, so reordering these ids shifts which day each character means.
	 */
	private int[] mBoxIds = { R.id.sun_cbox, R.id.mon_cbox, R.id.tue_cbox, R.id.wed_cbox, R.id.thu_cbox,
			R.id.fri_cbox, R.id.sat_cbox };
	/** 时间重复周期的样式 **/
	private RadioGroup mRadioGroup;
	private TextView mStartTimeTv;
	private TextView mEndTimeTv;

	/**
	 * Null when creating a new entry; when set, its id is sent so the server updates that entry.
	 */
	StealthTimeBean bean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_time);
		initTitleBar();
		fView(R.id.time_set_tv).setVisibility(View.GONE);
		fView(R.id.marked_words_ll).setVisibility(View.GONE);

		mSwitchCb = (CheckBox) fView(R.id.switch_cb);

		mRadioGroup = (RadioGroup) fView(R.id.radio_group);
		mRadioGroup.setOnCheckedChangeListener(this);

		// 开始时间
		mStartTimeTv = (TextView) fView(R.id.start_time_tv);
		// 结束时间
		mEndTimeTv = (TextView) fView(R.id.end_time_tv);

		int len = mBoxIds.length;
		mBoxWeeks = new CheckBox[len];
		for (int i = 0; i < len; i++) {
			mBoxWeeks[i] = (CheckBox) fView(mBoxIds[i]);
		}
		fView(R.id.save_btn).setOnClickListener(this);

		// Fills the picker lists with two-digit values ("00".."23", "00".."59") so picker
		// selections match the "HH:mm" text shown in the labels.
		for (int i = 0; i < 24; i++) {
			hour.add(i < 10 ? "0" + i : "" + i);
		}
		for (int i = 0; i < 60; i++) {
			minute.add(i < 10 ? "0" + i : "" + i);
		}
		mStartTimeTv.setOnClickListener(this);
		mEndTimeTv.setOnClickListener(this);

		initData();
	}

	private void initData() {
		
		bean = (StealthTimeBean) getIntent().getSerializableExtra("bean");
		if (bean != null) {
			mStartTimeTv.setText(bean.getBegintime());
			mEndTimeTv.setText(bean.getEndtime());
			mSwitchCb.setChecked("1".equals(bean.getOpenflag()));
			String s = bean.getWeeks();
			// In the weeks string '0' means the day is selected and any other character means it
			// is not, e.g. "1000001" checks only the first and last boxes.
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				mBoxWeeks[i].setChecked("0".equals(String.valueOf(c)));
			}
		} else {
			String startTime = "08:00";
			String endTime = "22:00";
			mStartTimeTv.setText(startTime);
			mEndTimeTv.setText(endTime);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_time_tv:
			showTimePickerDialog(mStartTimeTv);
			break;
		case R.id.end_time_tv:
			showTimePickerDialog(mEndTimeTv);
			break;
		case R.id.save_btn:
			addOrUpdateData();
			break;

		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.everyday_rb:
			for (CheckBox cbox:mBoxWeeks) {
				cbox.setChecked(true);
			}
			break;
		case R.id.workday_rb:
			// Workday checks every box except the first (sun_cbox) and last (sat_cbox); dayoff
			// below is its exact inverse.
			for (int i = 0; i < mBoxWeeks.length; i++) {
				if (i == 0 || i == mBoxWeeks.length - 1) {
					mBoxWeeks[i].setChecked(false);
				} else {
					mBoxWeeks[i].setChecked(true);
				}
			}
			break;
		case R.id.dayoff_rb:
			for (int i = 0; i < mBoxWeeks.length; i++) {
				if (i == 0 || i == mBoxWeeks.length - 1) {
					mBoxWeeks[i].setChecked(true);
				} else {
					mBoxWeeks[i].setChecked(false);
				}
			}
			break;
		default:

		}
	}

	/**
	 * Declared here but initialized at construction, so both lists are already empty and ready
	 * when onCreate fills them.
	 */
	List<String> hour = new ArrayList<String>();
	List<String> minute = new ArrayList<String>();

	private void showTimePickerDialog(final TextView tv) {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);

		final PickerView pvHour = (PickerView) dialogView.findViewById(R.id.hour_pv);
		final PickerView pvMinute = (PickerView) dialogView.findViewById(R.id.minute_pv);
		Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn);

		pvHour.setData(hour);
		pvMinute.setData(minute);
		
		// Preselects the label's current "HH:mm" in the pickers; if the text has no ':' the
		// exception is caught and the pickers keep their own default selection.
		String time = tv.getText().toString();
		try{
			pvHour.setSelected(time.split(":")[0]);
			pvMinute.setSelected(time.split(":")[1]);
			}catch(Exception e){
			e.printStackTrace();
			}
		// The dialog is built before the button listeners so both listeners can dismiss it.
		final AlertDialog builder = new AlertDialog.Builder(EditStealthTimeActivity.this, AlertDialog.THEME_HOLO_LIGHT)
				.setView(dialogView).create();

		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String hour = pvHour.getSelected();
				String minute = pvMinute.getSelected();
				// Writes the chosen values back as "HH:mm", the same format
				// checkBeginTimeLessEndTime and the preselection above split on ':'.
				tv.setText(hour + ":" + minute);
				Log.d(TAG, "time:" + tv.getText().toString());
				builder.dismiss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	private void addOrUpdateData() {
		if (!checkBeginTimeLessEndTime()) {
			ToastUtils.showLong(this, R.string.begintime_less_endting);
			return;
		}
		List<HttpParam> list = new ArrayList<HttpParam>();
		StringBuilder weekSb = new StringBuilder();
		for (CheckBox cbox:mBoxWeeks) {
			// Builds the weeks string with the same encoding initData reads: 0 for a checked box,
			// 1 for unchecked, so "1111111" means no day chosen and is rejected below.
			weekSb.append(cbox.isChecked()?0:1);
		}
		if("1111111".equals(weekSb.toString())){
			ToastUtils.showLong(this, R.string.choose_time_cycle);
			return;
		}
		list.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		list.add(new HttpParam("sn", mAck.sn));
		list.add(new HttpParam("source", "1"));
		
		if("1111111".equals(weekSb.toString())){
			list.add(new HttpParam("openflag", "2"));
		}else{
			// The server flag is "1" for on and "2" for off.
			list.add(new HttpParam("openflag", mSwitchCb.isChecked()?"1":"2"));
		}
		
		list.add(new HttpParam("weeks", weekSb.toString()));
		list.add(new HttpParam("begintime", mStartTimeTv.getText().toString()));
		list.add(new HttpParam("endtime", mEndTimeTv.getText().toString()));
		if (bean != null) {
			list.add(new HttpParam("id", bean.getId()));
		}
		// Sent before the request is made, so the broadcast goes out whether or not the server
		// accepts the change.
		sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command",
				Command.COMMAND_WATCH_STEALTH_TIME.getEchoCommand()));
		NetWorkManager.getInstance().updStealthSet(list, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] ret) {
				if (ret != null) {
					try {
						JSONObject jo = new JSONObject(new String(ret));
						String retCode = jo.getString("retCode");
						String message = jo.optString("message");
						// Only retCode "0" counts as success; any other code shows the server's
						// message if present, else the generic error, and leaves the screen open
						// for another try.
						if ("0".equals(retCode)) {
							setResult(RESULT_OK);
							finish();
						} else {
							if (!TextUtils.isEmpty(message)) {
								ToastUtils.showLong(EditStealthTimeActivity.this, message);
							} else {
								ToastUtils.showLong(EditStealthTimeActivity.this, R.string.request_error);
							}
							CommonHelper.closeProgress();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showLong(EditStealthTimeActivity.this, R.string.request_error);
						CommonHelper.closeProgress();
					}
				} else {
					ToastUtils.showLong(EditStealthTimeActivity.this, R.string.request_error);
					CommonHelper.closeProgress();
				}
			}
		});

	}

	/**
	 * Compares as a same-day window: the start must be strictly earlier than the end, so
	 * "22:00"–"06:00" and "10:30"–"10:30" both fail, while "08:00"–"22:00" passes (8 < 22).
	 */
	private boolean checkBeginTimeLessEndTime() {
		String beginTime = mStartTimeTv.getText().toString();
		String endTime = mEndTimeTv.getText().toString();
		int beginTimeHour = 0;
		int beginTimeMinute = 0;
		int endTimeHour = 0;
		int endTimeMinute = 0;
		try {
			beginTimeHour = ContextUtil.toInt(beginTime.split(":")[0]);
			beginTimeMinute = ContextUtil.toInt(beginTime.split(":")[1]);
			endTimeHour = ContextUtil.toInt(endTime.split(":")[0]);
			endTimeMinute = ContextUtil.toInt(endTime.split(":")[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (beginTimeHour > endTimeHour) {
			return false;
		}
		if (beginTimeHour == endTimeHour && beginTimeMinute >= endTimeMinute) {
			return false;
		}
		return true;

	}

	@Override
	protected void onDestroy() {
		// Closes any progress indicator still open when the screen goes away, matching the close
		// calls in the error paths of the save callback.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.edit_stealth_time);
		findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
