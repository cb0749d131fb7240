/*
 * Shows a device's power-saving schedule and lets admin users edit it: an on/off switch plus begin
 * and end times in "HH:mm" form. onCreate reads the admin flag from shared preferences and builds
 * the hour and minute label lists used by the pickers. It then asks the server for the current
 * settings of mAck.sn, and a reply with retCode 0 fills the switch and both times. Non-admins see
 * no save button and get a toast when they tap the switch or a time. Saving sends a broadcast
 * carrying the power-saving command echo, then posts switchon, begintime and endtime with the
 * serial and user id.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.PowerModeBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.PickerView;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  省电模式设置
 */
public class PowerSavingModelActivity extends BaseActivity implements View.OnClickListener {
    /**
     * OPEN and CLOSE are the switchon values sent to and read from the server; setupView tests
     * only for OPEN, so any other value from the server shows the closed icon.
     */
    private static final int OPEN=1;//省电模式开启
    private static final int CLOSE=2;//省电模式关闭
    private Button btnSave;
    private ImageView ivSwitch;
    private TextView tvBeginTime, tvEndTime;
    /**
     * Starts as CLOSE until initData's reply arrives; onClick toggles it and saveSetting sends it
     * as is.
     */
    private int switchon=CLOSE;
    /**
     * Read once in onCreate; it decides the save button's visibility and gates the switch and both
     * time fields in onClick.
     */
    private boolean isAdmin=false;
    /**
     * hour and minute hold zero-padded two-digit labels, e.g. 7 becomes "07"; they are filled in
     * onCreate and shared by both picker dialogs.
     */
    List<String> hour = new ArrayList<String>();
    List<String> minute = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_powersaving_model);
        initTitleBar();
        isAdmin=SPUtils.getBooleanValue(this,"isAdmin",false);
        ivSwitch = (ImageView) fView(R.id.switch_iv);
        tvBeginTime = (TextView) fView(R.id.begintime_tv);
        tvEndTime = (TextView) fView(R.id.endtime_tv);
        btnSave = (Button) fView(R.id.save_btn);
        // The save case in onClick does not check isAdmin itself, so hiding the button is what
        // keeps non-admins from saving.
        if (isAdmin) {
            btnSave.setVisibility(View.VISIBLE);
        } else {
            btnSave.setVisibility(View.GONE);
        }
        // Builds "00" to "23" (and "00" to "59" below); the padding matches the two-digit parts
        // that showTimePickerDialog splits from "HH:mm" text, so setSelected can find them.
        for (int i = 0; i < 24; i++) {
            hour.add(i < 10 ? "0" + i : "" + i);
        }
        for (int i = 0; i < 60; i++) {
            minute.add(i < 10 ? "0" + i : "" + i);
        }

        ivSwitch.setOnClickListener(this);
        tvBeginTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        // Runs last because its reply writes into the views found above.
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                saveSetting();
                break;
            case R.id.switch_iv:
                if (isAdmin) {
                    // Only the local state and icon change here; nothing reaches the server until
                    // save is pressed.
                    if(switchon==OPEN) {
                        switchon=CLOSE;
                        ivSwitch.setImageResource(R.drawable.ic_stealth_time_close);
                    }else{
                        switchon=OPEN;
                        ivSwitch.setImageResource(R.drawable.ic_stealth_time_open);
                    }
                } else {
                    ToastUtils.showLong(this, R.string.non_admin_cannot_edit);
                }
                break;
            case R.id.begintime_tv:
                if (isAdmin) {
                    showTimePickerDialog(tvBeginTime);
                } else {
                    ToastUtils.showLong(this, R.string.non_admin_cannot_edit);
                }
                break;
            case R.id.endtime_tv:
                if (isAdmin) {
                    showTimePickerDialog(tvEndTime);
                } else {
                    ToastUtils.showLong(this, R.string.non_admin_cannot_edit);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens a dialog with hour and minute pickers preset from tv's current "HH:mm" text and writes
     * the chosen time back to tv on confirm; cancel leaves tv unchanged.
     */
    private void showTimePickerDialog(final TextView tv) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);
        final PickerView pvHour = (PickerView) view.findViewById(R.id.hour_pv);
        final PickerView pvMinute = (PickerView) view.findViewById(R.id.minute_pv);
        Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
        Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
        pvHour.setData(hour);
        pvMinute.setData(minute);
        String time = tv.getText().toString();
        // Text without ':' (e.g. "08") makes index [1] throw ArrayIndexOutOfBoundsException, which
        // is caught so the dialog still opens.
        try {
            pvHour.setSelected(time.split(":")[0]);
            pvMinute.setSelected(time.split(":")[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final AlertDialog builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setView(view).create();
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These locals shadow the hour and minute fields and hold the picked labels, e.g.
                // "22" and "05" give "22:05".
                String hour=pvHour.getSelected();
                String minute=pvMinute.getSelected();
                tv.setText(hour + ":" + minute);
                Log.d(TAG, "time:"+tv.getText().toString());
                builder.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shows a progress indicator and closes it on any reply; null data, a non-zero retCode or a
     * JSON error leaves the screen at its defaults.
     */
    private void initData() {
        CommonHelper.showProgress(this, getString(R.string.pulling_data));
        NetWorkManager.getInstance().getPowerMode(mAck.sn, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        int retCode = obj.getInt("retCode");
                        // optString gives "" when "data" is absent; that string still goes to
                        // parsePowerMode.
                        String strData=obj.optString("data");
                        if(retCode==0){
                            PowerModeBean bean=HttpResultParser.parsePowerMode(strData);
                            setupView(bean);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void setupView(PowerModeBean bean) {
        // A null bean leaves the switch and times as they were.
        if(bean!=null){
            switchon=bean.switchon;
            ivSwitch.setImageResource(OPEN==switchon?R.drawable.ic_stealth_time_open:R.drawable.ic_stealth_time_close);
            tvBeginTime.setText(bean.begintime);
            tvEndTime.setText(bean.endtime);
        }
    }

    /**
     * Sends whatever the switch and time fields show at this moment. The reply closes the progress
     * indicator only for null data, bad JSON or a non-zero retCode; a retCode of 0 does nothing
     * further.
     */
    private void saveSetting() {
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("sn", mAck.sn));
        params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
        params.add(new HttpParam("switchon", String.valueOf(switchon)));
        params.add(new HttpParam("begintime", tvBeginTime.getText().toString()));
        params.add(new HttpParam("endtime", tvEndTime.getText().toString()));
        // The broadcast goes out before the HTTP request and whatever its result; the "command"
        // extra carries COMMAND_WATCH_POWER_SAVING's echo command.
        sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command", Command.COMMAND_WATCH_POWER_SAVING.getEchoCommand()));
        NetWorkManager.getInstance().setPowerMode(params, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        int retCode = obj.getInt("retCode");
                        if (retCode != 0) {
                            CommonHelper.closeProgress();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CommonHelper.closeProgress();
                    }
                } else {
                    CommonHelper.closeProgress();
                }
            }
        });
    }

    /**
     * Sets the screen title and makes the back button finish the activity.
     */
    private void initTitleBar() {
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.power_model_set);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes any progress indicator still open, e.g. when the screen is left before initData's
        // reply arrives.
        CommonHelper.closeProgress();
        super.onDestroy();
    }

}
