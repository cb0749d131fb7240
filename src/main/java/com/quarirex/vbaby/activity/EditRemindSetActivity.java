/*
 * Edits one reminder (time, weekdays, remark and on/off switch) and saves it to the server.
 * onCreate binds the seven weekday checkboxes and fills the hour and minute choices; initData then
 * loads an existing reminder from the "bean" intent extra or sets the time to 08:00. The time and
 * remark dialogs write their result straight into the on-screen text views. addOrUpdateData reads
 * everything back from those views and the checkboxes when saving, and a successful save returns
 * RESULT_OK and finishes.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.RemindSetBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.PickerView;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑提醒
 */
public class EditRemindSetActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private TextView tvRemindTime, tvMarkedWords; // tvRemindTime 提醒 时间
													// tvMarkedWords标注
	private CheckBox mSwitchCb;// 开关CheckBox
	private RadioGroup mRadioGroup;// 工作日、每天、休息、单选的RadioGroup
	/**
	 * Index i of mBoxWeeks, built from this array, matches character i of the alertdate string;
	 * the last two entries are the Saturday and Sunday boxes.
	 */
	private int[] mBoxIds = { R.id.mon_cbox, R.id.tue_cbox, R.id.wed_cbox, R.id.thu_cbox, R.id.fri_cbox, R.id.sat_cbox, R.id.sun_cbox }; // 用来下标寻找CheckBox
	private static final int MARKER_MAX_LENGTH = 15; // 标注最大字符数
	private RemindSetBean bean; // 提醒bean对象
	private CheckBox[] mBoxWeeks; // 一周对应的CheckBox

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_time);
		initTitleBar();
		fView(R.id.time_quantum_layout).setVisibility(View.GONE);// 隐藏时间段
		tvRemindTime = (TextView) fView(R.id.time_set_tv);// 时间选择
		tvRemindTime.setOnClickListener(this);
		mRadioGroup = (RadioGroup) fView(R.id.radio_group);// 工作日，每天，休息选项
		mRadioGroup.setOnCheckedChangeListener(this);// 一周显示的CheckBox变化监听
		int length = mBoxIds.length;
		mBoxWeeks = new CheckBox[length];
		for (int i = 0; i < length; i++) {
			mBoxWeeks[i] = (CheckBox) fView(mBoxIds[i]);
		}
		fView(R.id.marked_words_ll).setOnClickListener(this);// 标注的LinearLayout
		tvMarkedWords = (TextView) fView(R.id.marked_words_tv);// 标注值
		mSwitchCb = (CheckBox) fView(R.id.switch_cb);// 是否开启提醒的复选框
		fView(R.id.save_btn).setOnClickListener(this);
		initDate();
		initData();

	}

	/**
	 * Two-digit labels "00" to "23" and "00" to "59", filled by initDate and given to the time
	 * pickers.
	 */
	List<String> hour = new ArrayList<String>(); // 小时
	List<String> minute = new ArrayList<String>(); // 分钟

	private void initDate() {
		for (int i = 0; i < 24; i++) {
			hour.add(i < 10 ? ("0" + i) : ("" + i));
		}
		for (int i = 0; i < 60; i++) {
			minute.add(i < 10 ? ("0" + i) : ("" + i));
		}
	}

	/**
	 * 初始化数据
	 * 
	 * @return void
	 */
	private void initData() {
		// In alertdate a '0' ticks that day, so "0000011" ticks the first five boxes and leaves
		// Saturday and Sunday clear; openFlag "1" turns the switch on. With no bean the field
		// stays null and the save request carries no id.
		bean = (RemindSetBean) getIntent().getSerializableExtra("bean");
		if (bean != null) {
			tvRemindTime.setText(bean.alerttime);
			String date = bean.alertdate;
			for (int i = 0; i < date.length(); i++) {
				char c = date.charAt(i);
				mBoxWeeks[i].setChecked("0".equals(String.valueOf(c)));
			}
			tvMarkedWords.setText(bean.remark);
			mSwitchCb.setChecked("1".equals(bean.openFlag));
		} else {
			tvRemindTime.setText("08:00");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time_set_tv:// 时间选择TextView
			showTimePickerDialog(tvRemindTime);
			break;
		case R.id.marked_words_ll:// 标注的LinearLayout
			showMarkedWordsDialog(tvMarkedWords);
			break;
		case R.id.save_btn:// 保存按钮
			addOrUpdateData();
			break;
		default:
			break;
		}

	}

	/**
	 * 弹出时间选择Dialog
	 * 
	 * @param tv 要改变的TextView
	 */
	private void showTimePickerDialog(final TextView tv) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);
		final PickerView pvHour = (PickerView) view.findViewById(R.id.hour_pv);
		final PickerView pvMinute = (PickerView) view.findViewById(R.id.minute_pv);
		Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
		pvHour.setData(hour);
		pvMinute.setData(minute);
		// The current "HH:mm" text is split on ":" to preselect both pickers; text that does not
		// split into two parts throws, and the exception is caught and logged.
		String time = tv.getText().toString();
		try {
			pvHour.setSelected(time.split(":")[0]);
			pvMinute.setSelected(time.split(":")[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		final AlertDialog builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String hour = pvHour.getSelected();
				String minute = pvMinute.getSelected();
				// Only the TextView changes here; nothing is sent until the save button is
				// pressed.
				tv.setText(hour + ":" + minute);
				Log.d(TAG, "time:" + tv.getText().toString());
				builder.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				builder.dismiss();
			}
		});
		builder.show();

	}

	/**
	 * 标注内容
	 */
	private void showMarkedWordsDialog(final TextView tv) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_edittext, null);
		final EditText edit = (EditText) view.findViewById(R.id.dialog_edit);
		// The length filter stops typing past MARKER_MAX_LENGTH characters, so a saved remark
		// never exceeds it.
		InputFilter[] filters = { new InputFilter.LengthFilter(MARKER_MAX_LENGTH) }; // 最长15个字符
		edit.setFilters(filters);
		edit.setHint(R.string.entry_marked_words);
		edit.setText(tv.getText().toString());

		final AlertDialog builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();

		view.findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv.setText(edit.getText().toString());
				builder.dismiss();
			}
		});
		view.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * 工作日、每天、休息选择变化设置显示的选择框状态
	 * 
	 * @param group
	 * @param checkedId
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Workday ticks indices 0 to 4 and clears 5 and 6, day off does the reverse, and everyday
		// ticks all seven.
		switch (checkedId) {
		case R.id.everyday_rb:// 每天
			for (CheckBox cbox : mBoxWeeks) {
				cbox.setChecked(true);
			}
			break;
		case R.id.workday_rb:// 工作日
			for (int i = 0; i < mBoxWeeks.length; i++) {
				if (i < (mBoxWeeks.length - 2)) {
					mBoxWeeks[i].setChecked(true);
				} else {
					mBoxWeeks[i].setChecked(false);
				}
			}
			break;
		case R.id.dayoff_rb:// 休息
			for (int i = 0; i < mBoxWeeks.length; i++) {
				if (i < (mBoxWeeks.length - 2)) {
					mBoxWeeks[i].setChecked(false);
				} else {
					mBoxWeeks[i].setChecked(true);
				}
			}
			break;
		}
	}

	private void addOrUpdateData() {
		String remark = tvMarkedWords.getText().toString();
		// An empty remark blocks saving and shows the hint text as a toast.
		if (TextUtils.isEmpty(remark)) {
			ToastUtils.showLong(this, R.string.entry_marked_words);
			return;
		}
		String alertTime = tvRemindTime.getText().toString();// 提醒时间
		StringBuilder alertDate = new StringBuilder();
		// A checked box is written as 0 and an unchecked one as 1, the same scheme initData reads;
		// e.g. Monday to Friday checked gives "0000011".
		for (CheckBox cb : mBoxWeeks) {
			alertDate.append(cb.isChecked() ? 0 : 1);
		}
		// 封装请求参数
		List<HttpParam> params = new ArrayList<HttpParam>();
		if (bean != null) {
			params.add(new HttpParam("id", bean.id));
		}
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("alerttime", alertTime));
		params.add(new HttpParam("alertdate", alertDate.toString()));
		params.add(new HttpParam("remark", remark));
		// "1111111" means no day is ticked, and then isopen is sent as "2" whatever the switch
		// shows; otherwise the switch sends "1" for on and "2" for off.
		if ("1111111".equals(alertDate.toString())) {
			params.add(new HttpParam("isopen", String.valueOf(2)));
		} else {
			params.add(new HttpParam("isopen", mSwitchCb.isChecked() ? "1" : "2"));
		}
		// The command-issued broadcast, carrying the reminder command's echo value, goes out
		// before the update request is sent.
		sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command", Command.COMMAND_WATCH_WATCH_REMIND.getEchoCommand()));// 指令下达
		// On retCode "0" the activity returns RESULT_OK and finishes. Any other code shows the
		// server message, or the save-failure text when the message is empty; a null reply or bad
		// JSON shows the save-failure text, and each failure path closes the progress dialog.
		NetWorkManager.getInstance().updateRemind(params, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String msg = jo.getString("message");
						if ("0".equals(retCode)) {
							setResult(RESULT_OK);
							finish();
						} else {
							if (TextUtils.isEmpty(msg)) {
								ToastUtils.showLong(EditRemindSetActivity.this, R.string.save_fail);
							} else {
								ToastUtils.showLong(EditRemindSetActivity.this, msg);
							}
							CommonHelper.closeProgress();
						}
					} catch (JSONException e) {
						ToastUtils.showLong(EditRemindSetActivity.this, R.string.save_fail);
						e.printStackTrace();
						CommonHelper.closeProgress();
					}
				} else {
					ToastUtils.showLong(EditRemindSetActivity.this, R.string.save_fail);
					CommonHelper.closeProgress();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closes any progress dialog still open when the activity is destroyed.
		CommonHelper.closeProgress();
		super.onDestroy();
	}

	/**
	 * Sets the title text and makes the back button finish without saving.
	 */
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.edit_remind_set);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
