/*
 * Lists the watch reminders for the current device, loaded from the server into mList and shown
 * through a CommonAdapter in a SwipeListView. Only an admin, read from shared preferences, can
 * delete, toggle or edit a row. The add button opens the editor only while fewer than MAX_REMIND
 * entries exist. Each delete or toggle first broadcasts the watch reminder command and then calls
 * the server, after which mList is updated or the change is rolled back and the adapter is
 * notified. Any RESULT_OK coming back from the editor reloads the whole list through getDatas.
 */
package com.quarirex.vbaby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.RemindSetBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.DensityUtil;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.view.swipelistview.SwipeListView;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提醒设置
 * 
 */
public class RemindSetActivity extends BaseActivity {
    
    /**
     * Values of RemindSetBean.openFlag as sent in the isopen parameter. Any value other than
     * FLAG_OPEN is drawn with the closed icon and is switched to FLAG_OPEN by the switch.
     */
    private static final String FLAG_CLOSE = "2";
    
    private static final String FLAG_OPEN = "1";
    
    // 从网络获取的数据
    private List<RemindSetBean> mList = new ArrayList<RemindSetBean>();
    
    /**
     * Cap checked only by the add button: with 4 entries in mList the editor opens, and with 5 a
     * limit toast is shown instead. Tapping an existing row is not counted against it.
     */
    private static final int MAX_REMIND = 5;
    
    // 控件
    private SwipeListView mSwipeListView;
    
    private CommonAdapter<RemindSetBean> mAdapter;
    
    // 是否是管理员
    private boolean isAdmin = false;
    
    /**
     * Names from R.array.week_array, indexed 0 to 6 to match the seven characters of an alertdate
     * pattern in getWeekName. They are loaded before initView.
     */
    private String[] weekOfDays;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_set);
        
        initTitleBar();
        // Read before initView, which uses it to show the add button. The row listeners check it
        // on every click, and it defaults to false when unset.
        isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
        weekOfDays = getResources().getStringArray(R.array.week_array);
        initView();
    }
    
    private void initView() {
        // Title
        Button btnAddItem = fView(R.id.right_btn);
        btnAddItem.setBackgroundResource(R.drawable.ic_right_add);
        btnAddItem.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mList.size() < MAX_REMIND) {
                    jumpToEditRemindSet(null);
                }
                else {
                    ToastUtils.showLong(RemindSetActivity.this, R.string.reach_limit_value);
                }
            }
        });
        TextView tvNoData = fView(R.id.no_data_tv);
        mSwipeListView = (SwipeListView)findViewById(R.id.id_swipelistview);
        // The left offset given to the list is the screen width less 90 dp converted to pixels, so
        // it depends on the device's screen size and density.
        int px = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90);
        mSwipeListView.setOffsetLeft(px);
        
        // Made visible only for admins; for anyone else the button keeps the visibility set in the
        // layout.
        if (isAdmin) {
            btnAddItem.setVisibility(View.VISIBLE);
        }
        
        // 初始化ListView
        mSwipeListView.setEmptyView(tvNoData);
        initAdapter();
        mSwipeListView.setAdapter(mAdapter);
        
        // 获取数据
        getDatas();
    }
    
    private void initAdapter() {
        // Rows are bound from mList, the same list object that getDatas and delRemind change in
        // place, so notifyDataSetChanged is enough to redraw them.
        mAdapter = new CommonAdapter<RemindSetBean>(this, mList, R.layout.item_remind_set) {
            @Override
            public void convert(ViewHolder holder, final RemindSetBean item) {
                holder.setTextView(R.id.time_tv, item.alerttime);
                holder.setTextView(R.id.week_tv, getWeekName(item.alertdate));
                holder.setTextView(R.id.hint_tv, item.remark);
                holder.setImageView(R.id.switch_iv,
                        FLAG_OPEN.equals(item.openFlag) ? R.drawable.ic_stealth_time_open : R.drawable.ic_stealth_time_close);
                // Listeners are set again on every bind because a recycled row view may have been
                // bound to another bean before. Each listener captures the final item of this
                // bind.
                holder.getButton(R.id.del_btn).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdmin) {
                            delRemind(item);
                        }
                        else {
                            ToastUtils.showLong(RemindSetActivity.this, R.string.non_admin_cannot_edit);
                        }
                        // Runs after either branch, so a non-admin's swiped row also slides back.
                        mSwipeListView.closeOpenedItems();
                    }
                });
                holder.getImageView(R.id.switch_iv).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is flipped on the bean before the request so that updateRemind
                        // sends the new value as isopen; updateRemind flips it back if the server
                        // does not confirm. Example: a bean with openFlag "1" is sent as "2".
                        if (isAdmin) {
                            if (FLAG_OPEN.equals(item.openFlag)) {
                                item.openFlag = FLAG_CLOSE;
                                updateRemind(item);
                            }
                            else {
                                item.openFlag = FLAG_OPEN;
                                updateRemind(item);
                            }
                        }
                        else {
                            ToastUtils.showLong(RemindSetActivity.this, R.string.non_admin_cannot_edit);
                        }
                    }
                });
                // Opens the editor only for admins. For anyone else a tap does nothing, with no
                // toast, unlike the delete and switch handlers.
                holder.getView(R.id.item_layout).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdmin) {
                            jumpToEditRemindSet(item);
                        }
                    }
                });
            }
        };
    }
    
    /**
     * Shows a progress dialog, queries reminders for mAck's sn and userId, and on retCode "0"
     * replaces the contents of mList with the parsed data field. A non-zero code shows the server
     * message, or a fallback text when the message is empty. A null body, a missing key or bad
     * JSON leaves mList as it was. The adapter is notified in every case.
     */
    private void getDatas() {
        CommonHelper.showProgress(this, getString(R.string.isLoading));
        NetWorkManager.getInstance().queryRemind(mAck.sn, mAck.userId, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");
                        if ("0".equals(retCode)) {
                            // Cleared and refilled rather than reassigned, so the field stays the
                            // object handed to the adapter in initAdapter.
                            mList.clear();
                            List<RemindSetBean> tempList = HttpResultParser.parseRemindSet(jo
                                    .optString("data"));
                            for (RemindSetBean bean : tempList) {
                                mList.add(bean);
                            }
                        }
                        else {
                            if (TextUtils.isEmpty(message)) {
                                ToastUtils.showLong(RemindSetActivity.this, R.string.data_request_fail);
                            }
                            else {
                                ToastUtils.showLong(RemindSetActivity.this, message);
                            }
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }
    
    /**
     * Broadcasts the watch reminder command, then asks the server to delete bean.id for this user
     * and device; the broadcast goes out whatever the server replies. On retCode "0" the same bean
     * object bound to the row is removed from mList and the list is redrawn. Otherwise a toast is
     * shown and mList is unchanged.
     */
    private void delRemind(final RemindSetBean bean) {
        /**
         * 发命令给手表，让其把对应的数据删除
         */
        sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command",
                Command.COMMAND_WATCH_WATCH_REMIND.getEchoCommand()));
        
        NetWorkManager.getInstance().deleteRemind(mAck.userId, mAck.sn, bean.id, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");
                        if ("0".equals(retCode)) {
                            mList.remove(bean);
                            mAdapter.notifyDataSetChanged();
                        }
                        else {
                            if (TextUtils.isEmpty(message)) {
                                ToastUtils.showLong(RemindSetActivity.this, R.string.delete_fail);
                            }
                            else {
                                ToastUtils.showLong(RemindSetActivity.this, message);
                            }
                            CommonHelper.closeProgress();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        CommonHelper.closeProgress();
                    }
                }
                else {
                    CommonHelper.closeProgress();
                }
            }
        });
    }
    
    /**
     * Sends every field of the bean, with openFlag already toggled by the caller, as the update
     * request. On retCode "0" only the adapter is notified, so the new switch icon is drawn. On a
     * non-zero code, a null body or a JSON error, the flag is flipped back, so "2" returns to "1",
     * and a toast reports the failure.
     */
    private void updateRemind(RemindSetBean bean) {
        CommonHelper.showProgress(this, R.string.submitting_data);
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("id", bean.id));
        params.add(new HttpParam("sn", mAck.sn));
        params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
        params.add(new HttpParam("alerttime", bean.alerttime));
        params.add(new HttpParam("alertdate", bean.alertdate));
        params.add(new HttpParam("remark", bean.remark));
        params.add(new HttpParam("isopen", bean.openFlag));
        
        /**
         * 发命令到手表，让其更新数据
         */
        sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command",
                Command.COMMAND_WATCH_WATCH_REMIND.getEchoCommand()));
        
        NetWorkManager.getInstance().updateRemind(params, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String msg = jo.getString("message");
                        if ("0".equals(retCode)) {
                            mAdapter.notifyDataSetChanged();
                        }
                        else {
                            if (TextUtils.isEmpty(msg)) {
                                ToastUtils.showLong(RemindSetActivity.this, R.string.save_fail);
                            }
                            else {
                                ToastUtils.showLong(RemindSetActivity.this, msg);
                            }
                            bean.openFlag = FLAG_OPEN.equals(bean.openFlag) ? FLAG_CLOSE : FLAG_OPEN;// 恢复原状态
                            CommonHelper.closeProgress();
                        }
                    }
                    catch (JSONException e) {
                        ToastUtils.showLong(RemindSetActivity.this, R.string.save_fail);
                        e.printStackTrace();
                        bean.openFlag = FLAG_OPEN.equals(bean.openFlag) ? FLAG_CLOSE : FLAG_OPEN;// 恢复原状态
                        CommonHelper.closeProgress();
                    }
                }
                else {
                    ToastUtils.showLong(RemindSetActivity.this, R.string.save_fail);
                    bean.openFlag = FLAG_OPEN.equals(bean.openFlag) ? FLAG_CLOSE : FLAG_OPEN;// 恢复原状态
                    CommonHelper.closeProgress();
                }
            }
        });
    }
    
    /**
     * A null bean means a new reminder from the add button, and a non-null one an existing row.
     * The request code is 1, and any RESULT_OK reloads the list in onActivityResult.
     */
    private void jumpToEditRemindSet(RemindSetBean bean) {
        Intent intent = new Intent(this, EditRemindSetActivity.class);
        intent.putExtra("bean", bean);
        startActivityForResult(intent, 1);
    }
    
    /**
     * 星期
     */
    public String getWeekName(String week) {
        // Turns a seven-character alertdate pattern into day names, where a '0' at index i selects
        // weekOfDays[i]. "0000000" means every day, and "1111111", empty or null means never.
        // "0000011" and "1111100" join indices 0 to 4 and 5 to 6. Any other pattern is built day
        // by day: "0101011" gives weekOfDays[0],weekOfDays[2],weekOfDays[4].
        String weekName;
        if ("0000000".equals(week)) {
            weekName = getString(R.string.everyday);
        }
        else if ("0000011".equals(week)) {
            weekName = weekOfDays[0] + "," + weekOfDays[1] + "," + weekOfDays[2] + "," + weekOfDays[3] + ","
                    + weekOfDays[4];
        }
        else if ("1111100".equals(week)) {
            weekName = weekOfDays[5] + "," + weekOfDays[6];
        }
        else if ("1111111".equals(week) || "".equals(week) || week == null) {
            weekName = getString(R.string.never);
        }
        else {
            // This branch needs at least seven characters and at least one '0'. A shorter string
            // throws StringIndexOutOfBoundsException at charAt, and a pattern with no '0' leaves
            // the builder empty so that substring(0, -1) throws.
            StringBuilder sb = new StringBuilder();
            if (week.charAt(0) == '0') {
                sb.append(weekOfDays[0]);
                sb.append(",");
            }
            if (week.charAt(1) == '0') {
                sb.append(weekOfDays[1]);
                sb.append(",");
            }
            if (week.charAt(2) == '0') {
                sb.append(weekOfDays[2]);
                sb.append(",");
            }
            if (week.charAt(3) == '0') {
                sb.append(weekOfDays[3]);
                sb.append(",");
            }
            if (week.charAt(4) == '0') {
                sb.append(weekOfDays[4]);
                sb.append(",");
            }
            if (week.charAt(5) == '0') {
                sb.append(weekOfDays[5]);
                sb.append(",");
            }
            if (week.charAt(6) == '0') {
                sb.append(weekOfDays[6]);
                sb.append(",");
            }
            // Drops the trailing comma added after the last selected day.
            weekName = sb.substring(0, sb.length() - 1);
        }
        return weekName;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any RESULT_OK returned by the editor triggers a
        // fresh server query.
        if (resultCode == RESULT_OK) {
            getDatas();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Closes a progress dialog that may still be showing from a pending request before the
        // activity is destroyed.
        CommonHelper.closeProgress();
        super.onDestroy();
    }
    
    /**
     * 设置标题栏
     */
    private void initTitleBar() {
        ((TextView)findViewById(R.id.title_tv)).setText(R.string.remind_set);
        findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }
}
