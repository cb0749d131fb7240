/*
 * Waits for the result of a watch command by counting down one-second ticks, reposting itself on
 * the given Handler each time. When the count runs out, it asks the server for the status of that
 * command and shows a success or failure toast. It also closes the shared progress dialog through
 * CommonHelper.closeProgress. The caller must post the first run. With a null handler, a run does
 * nothing.
 */
package com.quarirex.vbaby.utils;

import android.app.Activity;
import android.os.Handler;

import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.txtws.lvmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandCountdown implements Runnable {

    private static final int COUNTDOWN_TIME = 15;//倒计时时间
    /**
     * The count is never reset. After one instance has fired, running it again takes time below
     * zero and requests at once.
     */
    private int time = COUNTDOWN_TIME;
    private Activity context;
    private Handler handler;
    private String command;
    private UserBean ack;

    public CommandCountdown(Activity context, Handler handler, String command, UserBean ack) {
        this.context = context;
        this.handler = handler;
        this.command = command;
        this.ack = ack;
    }

    @Override
    public void run() {
        if (handler != null) {
            // The count drops before it is checked, so runs 1 to 14 repost and run 15 sends the
            // request. That is about 14 seconds after the first run.
            time--;
            System.out.println("--------------runnable---" + time + "--->" + command);
            if (time <= 0) {//倒计时结束
                requestHttp();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    }

    private void requestHttp() {
        // Nothing is requested once the activity is finishing, so no toast is shown on an activity
        // that is going away.
        if (context != null && !context.isFinishing()) {
            NetWorkManager.getInstance().qryNearStatus(ack.userId, ack.sn, command, new NetResult() {
                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    CommonHelper.closeProgress();
                    if (data != null) {
                        try {
                            JSONObject jo = new JSONObject(new String(data));
                            String result = jo.optString("retCode");
                            String message = jo.optString("message");
                            // A reply without a "data" object throws a JSONException here. It
                            // lands in the catch, which shows the failure toast.
                            jo = jo.getJSONObject("data");
                            String command = jo.optString("command");
                            String command_retcode = jo.optString("retCode");
                            // Only the find-watch echo gets its own success text. A command
                            // retCode of "0" counts as success, and anything else, including a
                            // missing value, counts as failure.
                            if (Command.COMMAND_WATCH_FIND.getEchoCommand().equals(command)) {//查找手表
                                if ("0".equals(command_retcode)) {
                                    ToastUtils.showLong(context, R.string.find_device_text);
                                } else {
                                    ToastUtils.showLong(context, R.string.instruction_issued_fail);
                                }
                            } else {
                                if ("0".equals(command_retcode)) {//指令下发成功
                                    ToastUtils.showLong(context, R.string.instruction_issued_success);
                                } else {//指令下发失败
                                    ToastUtils.showLong(context, R.string.instruction_issued_fail);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.showLong(context, R.string.instruction_issued_fail);
                        }
                    } else {
                        ToastUtils.showLong(context, R.string.instruction_issued_fail);
                    }

                }
            });
        }
    }
}
