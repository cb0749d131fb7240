/*
 * Shows this month's daily step counts as a bar chart and lets an admin change the daily step
 * target. onCreate wires up the views and asks the server for every day up to today. A successful
 * reply fills mList, which HealthStepAdapter feeds to the HistogramView; a failed reply makes
 * dataEmpty fill the same list with zero-step days instead. mTargetStepNum drives both the five
 * scale labels and each bean's bar percentage, so every change to it goes through setCalibrations
 * to keep the two in step. Tapping a bar marks it and shows that day's figures in the info panel.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.HealthStepAdapter;
import com.quarirex.vbaby.entity.PedometerBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.DateUtils;
import com.quarirex.vbaby.utils.Log;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.HistogramView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.txtws.lvmeng.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计步器
 *
 */
public class PedometerActivity extends BaseActivity implements View.OnClickListener,HistogramView.OnItemClickListener {
	private Context context = this;
	/**
	 * This target applies until the server reply or an admin supplies another, and initData
	 * compares against it to decide whether the scale must be redrawn.
	 */
	private static final int DEFUALT_TARGETYSTEPNUM = 10000;

	private HistogramView pedometerView;

	private TextView tvStepNum, tvTargetStepNum
			,tvDistance,tvCalorie;
	private View layoutInfo;
	private TextView tvItemStepNum,tvItemDistance,tvItemCalorie;

	/**
	 * There are five scale labels, and their count is the divisor for the tick values.
	 */
	private int[] tvIds = { R.id.ped1_tv, R.id.ped2_tv, R.id.ped3_tv,
			R.id.ped4_tv, R.id.ped5_tv, };
	private TextView[] tvCalibrations;
	/**
	 * Each tick value is a whole-number share of the target: with 10000 and five labels they are
	 * 2000, 4000, 6000, 8000 and 10000.
	 */
	private int[] calibrations;

	private SimpleDateFormat dayFormat = new SimpleDateFormat("dd");


	private List<PedometerBean> mList = new ArrayList<PedometerBean>();

	private HealthStepAdapter mAdapter;

	private int mToday;
	private int mTargetStepNum = DEFUALT_TARGETYSTEPNUM;	// default
	/**
	 * This is read once from shared preferences in onCreate, and only when it is true may the
	 * target be edited.
	 */
	boolean isAdmin = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedometer);
		isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
		initTitleBar();
		Button btnRight = fView(R.id.right_btn);
		btnRight.setBackgroundResource(R.drawable.ic_ranking_list);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.VISIBLE);

		tvTargetStepNum = fView(R.id.target_step_num_tv);
		tvTargetStepNum.setText(String.valueOf(mTargetStepNum));
		fView(R.id.target_step_num_layout).setOnClickListener(this);
		tvStepNum = fView(R.id.step_num_tv);
		tvDistance = fView(R.id.distance_tv);
		tvCalorie = fView(R.id.calorie_tv);
		layoutInfo = fView(R.id.info_layout);
		tvItemDistance = fView(R.id.item_distance_tv);
		tvItemStepNum = fView(R.id.item_step_tv);
		tvItemCalorie = fView(R.id.item_calorie_tv);

		int len = tvIds.length;
		tvCalibrations = new TextView[len];
		calibrations = new int[len];
		for (int i = 0; i < len; i++) {
			tvCalibrations[i] = fView(tvIds[i]);
			// Integer division runs first, so a target that five does not divide loses its
			// remainder: 12347 gives 2469 per tick and a top tick of 12345.
			calibrations[i] = mTargetStepNum / len * (i + 1);
			tvCalibrations[i].setText(String.valueOf(calibrations[i]));
		}

		String day = dayFormat.format(new Date());
		// This is the zero-based day of the month, 0 on the first. It is sent with the query, and
		// dataEmpty uses it as the last day index to fill.
		mToday = ContextUtil.toInt(day) - 1;

		pedometerView = fView(R.id.ped_view);
		mAdapter = new HealthStepAdapter(this, mList);
		pedometerView.setAdapter(mAdapter);
		pedometerView.setOnItemClickListener(this);
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.target_step_num_layout:
			if (isAdmin) {
				editTargetStepNum(tvTargetStepNum);
			} else {
				ToastUtils.showLong(this, R.string.non_admin_cannot_edit);
			}
			break;
		case R.id.right_btn:
			Intent intent = new Intent(this, PedometerRanklistActivity.class);
			// Passes the current user id and sn to the ranking screen, which reads them back under
			// the same keys.
			intent.putExtra("userId", mAck.userId);
			intent.putExtra("sn", mAck.sn);
			startActivity(intent);
			break;
		}
	}

	// get date of every day
	private String getTime(String firstDayOfMonth, int i) {
		// Adds i whole days in milliseconds to the month's first day and keeps characters 5 to 10
		// of the yyyy-MM-dd text, the MM-dd part, so i = 2 gives the third day of the month.
		return DateUtils.longToDate("yyyy-MM-dd", DateUtils.dateToLong("yyyy-MM-dd",
				firstDayOfMonth) + i * 24L * 60L * 60L * 1000L).substring(5, 10);
	}

	private void editTargetStepNum(final TextView tv) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_edittext, null);
		final EditText edit = (EditText) view.findViewById(R.id.dialog_edit);
		edit.setText(tv.getText().toString());
		edit.setHint(R.string.entry_target_step_num);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The dialog accepts digits only, at most five of them, so the target can be no larger
		// than 99999.
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

		final AlertDialog builder = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT).setView(view).create();

		view.findViewById(R.id.dialog_ok_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String num = edit.getText().toString();
						// An empty field counts as a target of zero, which setCalibrations turns
						// into zero ticks and zero bars.
						if (TextUtils.isEmpty(num)) {
							num = "0";
						}
						// The field must hold the new value before setCalibrations runs, because
						// that method reads mTargetStepNum. The save request is sent without
						// waiting, and the local change stays whatever the server replies.
						mTargetStepNum = ContextUtil.toInt(num);
						saveStepTarget(mTargetStepNum);
						setCalibrations();
						tv.setText(num);
						builder.dismiss();
					}
				});

		view.findViewById(R.id.dialog_cancel_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});

		builder.show();
	}

	private void setCalibrations() {
		int len = tvIds.length;
		for (int i = 0; i < len; i++) {
			calibrations[i] = mTargetStepNum / len * (i + 1);
			tvCalibrations[i].setText(String.valueOf(calibrations[i]));
		}
		// A target of zero or less cannot divide the step counts, so every bar is set to zero
		// instead.
		if (mTargetStepNum <= 0) {
			for (PedometerBean bean : mList) {
				bean.setPercentage(0);
			}
		} else {
			for (PedometerBean bean : mList) {
				bean.setPercentage((float) bean.stepNum / mTargetStepNum);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void initData() {
		CommonHelper.showProgress(this, R.string.pulling_data);
		// The callback closes the progress dialog first, whatever the reply holds.
		NetWorkManager.getInstance().qryNearDayRevise(mAck.sn,mAck.userId,
				mToday, new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						CommonHelper.closeProgress();
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								String retCode = jo.optString("retCode");
								String message = jo.optString("message");
								if ("0".equals(retCode)) {
									// 接收当月数据
									List<PedometerBean> temp = new Gson()
											.fromJson(jo.getString("data"),
													new TypeToken<List<PedometerBean>>() {
													}.getType());
									// A success with an empty list leaves mList as it was and
									// still lets setUpView run.
									if (temp != null && temp.size() > 0) {
										// 得到当月每天的数据
										mList.clear();
										for (PedometerBean bean : temp) {
											// Each bean with a non-empty target overwrites the
											// field, so the last such bean wins, and earlier bars
											// were divided by whatever value was current when they
											// were read. setCalibrations below recomputes them all
											// once the target differs from the default. A
											// non-numeric target throws and lands in dataEmpty.
											if (!TextUtils.isEmpty(bean.target)) {
												mTargetStepNum = Integer
														.valueOf(bean.target);
											}
											bean.setPercentage((float) bean.stepNum / mTargetStepNum);
											// Keeps characters 5 to 10 of the server date, the
											// same MM-dd form that getTime builds.
											bean.stepTime = bean.stepTime
                                                .substring(5, 10);
											mList.add(bean);
										}
										if (mTargetStepNum != DEFUALT_TARGETYSTEPNUM) {
											setCalibrations();
										}
										mAdapter.notifyDataSetChanged();
									}
									setUpView();
								} else {
                                    // 接收不到数据则展示零数据
									ToastUtils.showLong(context, message);
									dataEmpty();
								}
							} catch (Exception e) {
								// Any failure while parsing, such as a short date string or a bad
								// number, falls back to the zero chart.
								e.printStackTrace();
								dataEmpty();
							}
						} else {
							dataEmpty();
						}
					}
				});
	}

	private void dataEmpty() {
		// Replaces the list with mToday + 1 zero-step days, from the first of the month to today,
		// so the chart still has one bar per day.
		mList.clear();
		String firstDayOfMonth = DateUtils.getFirDayOfThisMonth();
		for (int i = 0; i <= mToday; i++) {
			PedometerBean bean = new PedometerBean();
			bean.stepNum = 0;
			bean.setPercentage(0);
			bean.stepTime = getTime(firstDayOfMonth, i);
			mList.add(bean);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 保存步数目标
	 */
	private void saveStepTarget(int target) {
		// The server's answer is only logged, and nothing on screen changes either way.
		NetWorkManager.getInstance().saveStepTarget(mAck.sn, target,
				new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (data != null) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								String retCode = jo.getString("retCode");
								String message = jo.getString("message");
								if ("0".equals(retCode)) {
									Log.d(TAG, "目标步数设置成功");
								} else {
									Log.d(TAG, "目标计步设置失败：" + message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void setUpView() {
		// The summary figures come from the first bean in the list. A positive target on that bean
		// overrides the field before the label is refreshed.
		if (mList.size() > 0) {
			PedometerBean bean = mList.get(0);
			tvStepNum.setText(String.valueOf(bean.stepNum));
			tvDistance.setText(bean.stepMileage +"Km");
			tvCalorie.setText(bean.calorie +"Cal");
			int target = ContextUtil.toInt(bean.target);
			if (target > 0) {
				mTargetStepNum = target;
			}
			tvTargetStepNum.setText(String.valueOf(mTargetStepNum));
		}
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.step_down);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	private PedometerBean curBean = null;

	@Override
	public void onItemClick(View view, int position) {
		// Only one bar is marked at a time, so the previous one is cleared before the tapped one
		// is set.
		if (curBean != null){
			curBean.checked = false;
		}
		curBean = mList.get(position);
		curBean.checked = true;
		tvItemDistance.setText(curBean.stepMileage + "Km");
		tvItemStepNum.setText(getString(R.string.step1, curBean.stepNum));
		tvItemCalorie.setText(curBean.calorie + "Cal");
		layoutInfo.setVisibility(View.VISIBLE);
		mAdapter.notifyDataSetChanged();
	}
}
