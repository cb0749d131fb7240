/*
 * Backs a two-page home-screen pager whose pages are View objects supplied by MainActivity. Each
 * time a page is instantiated it is added to the container, and a new Page1 or Page2 binder
 * attaches click listeners to its feature entries. Most entries open an activity. The find-device
 * and shutdown entries instead build an HttpParam list from mActivity.mAck, broadcast an echo
 * command and call NetWorkManager. Find-device state (isFinding, time, builder, timerRunnable) is
 * shared across calls, so a new search is refused until the current one fails or its result dialog
 * closes.
 */
package com.quarirex.vbaby.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.activity.CallRecordsActivity;
import com.quarirex.vbaby.activity.ChatActivity;
import com.quarirex.vbaby.activity.DrivedWayActivity;
import com.quarirex.vbaby.activity.ExpelMosquitoActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.activity.PedometerActivity;
import com.quarirex.vbaby.activity.SecureFenceListActivity;
import com.quarirex.vbaby.activity.SoundRecordActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomepageViewPagerAdapter extends PagerAdapter {

    /**
     * Pages in pager order. destroyItem leaves them in this list, so the same View objects are
     * re-added when the pager instantiates a position again.
     */
    private List<View> viewLists;
    private MainActivity mActivity;

    /**
     * The activity is the context for intents, dialogs and broadcasts. It is also the source of
     * mAck and mIsOnline, which the device commands read.
     */
    public HomepageViewPagerAdapter(MainActivity activity, List<View> viewList) {
        this.mActivity = activity;
        this.viewLists = viewList;
    }

    @Override
    public int getCount() {
        return viewLists.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the page from the container. The View stays in viewLists for later reuse.
        container.removeView(viewLists.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page View itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = viewLists.get(position);
        // String.valueOf turns a missing tag into "null", so any page not tagged "page1" is bound
        // as Page2.
        String tag = String.valueOf(view.getTag());

        // The page is attached before its listeners are bound. A page that is instantiated again
        // is re-added and re-bound the same way.
        container.addView(viewLists.get(position));

        // 根据 tag 区分相应的 view
        if ("page1".equals(tag)) {
            // A fresh binder is created on each instantiation. Its listeners replace the previous
            // ones, and it overwrites the shared badge field.
            new Page1().loadView(view);
        } else {
            new Page2().loadView(view);
        }

        return view;
    }

    /**
     * Binds the six entries of the first page to one listener and captures the chat badge into the
     * adapter field chatHasNew.
     */
    class Page1 implements View.OnClickListener {

        private void loadView(View v) {
            v.findViewById(R.id.wish_tree_tv).setOnClickListener(this);
            v.findViewById(R.id.step_down_tv).setOnClickListener(this);
            v.findViewById(R.id.secure_area_tv).setOnClickListener(this);
            v.findViewById(R.id.motion_playback_tv).setOnClickListener(this);
            v.findViewById(R.id.chat_tv).setOnClickListener(this);
            v.findViewById(R.id.find_device_tv).setOnClickListener(this);
            // Each bind of the first page overwrites the adapter-level badge reference used by
            // showHasNew and hideChatNew.
            chatHasNew = (ImageView) v.findViewById(R.id.weichat_has_new_iv);
        }

        @Override
        public void onClick(View v) {
            // Drops the click whenever ContextUtil.isFastClick returns true, so a quick double tap
            // starts only one action.
            if (ContextUtil.isFastClick()) {
                return;
            }

            switch (v.getId()) {
                case R.id.wish_tree_tv:
                    mActivity.clickWishTree();
                    break;
                case R.id.step_down_tv:
                    startActivity(PedometerActivity.class);
                    break;
                case R.id.secure_area_tv:
                    startActivity(SecureFenceListActivity.class);
                    break;
                case R.id.motion_playback_tv:
                    startActivity(DrivedWayActivity.class);
                    break;
                case R.id.chat_tv:
                    // Opening chat clears the new-message badge before the chat screen starts.
                    if (chatHasNew.getVisibility() == View.VISIBLE) {
                        chatHasNew.setVisibility(View.GONE);
                    }
                    startActivity(ChatActivity.class);
                    break;
                case R.id.find_device_tv:
                    findDevice(v);
                    break;
            }

        }

    }

    /**
     * Binds the four entries of the second page and captures the record badge into the adapter
     * field record_has_new_iv.
     */
    class Page2 implements View.OnClickListener {

        private void loadView(View v) {
            v.findViewById(R.id.mosquito_tv).setOnClickListener(this);
            v.findViewById(R.id.shutdown_tv).setOnClickListener(this);
            v.findViewById(R.id.call_record_tv).setOnClickListener(this);
            v.findViewById(R.id.tape_record_tv).setOnClickListener(this);
            record_has_new_iv = (ImageView) v.findViewById(R.id.record_has_new_iv);
        }

        @Override
        public void onClick(View v) {
            if (ContextUtil.isFastClick()) {
                return;
            }

            switch (v.getId()) {
                case R.id.tape_record_tv:
                    // Opening the recordings clears their badge, just as the chat entry does on
                    // page one.
                    if (record_has_new_iv.getVisibility() == View.VISIBLE) {
                        record_has_new_iv.setVisibility(View.GONE);
                    }
                    startActivity(SoundRecordActivity.class);
                    break;
                case R.id.shutdown_tv:
                    // Shutdown goes through a confirmation dialog. Only its OK button sends the
                    // command.
                    showShutdownDialog();
                    break;
                case R.id.call_record_tv:
                    startActivity(CallRecordsActivity.class);
                    break;
                case R.id.mosquito_tv:
                    startActivity(ExpelMosquitoActivity.class);
                    break;
            }
        }

    }

    /**
     * Stays null until the first page has been bound by instantiateItem. showHasNew and
     * hideChatNew require it to be set.
     */
    private ImageView chatHasNew;

    /**
     * Precondition: the first page must already have been instantiated, because chatHasNew is
     * dereferenced without a check.
     */
    public void showHasNew() {
        chatHasNew.setVisibility(View.VISIBLE);
    }

    public void hideChatNew() {
        if (chatHasNew.getVisibility() == View.VISIBLE) {
            chatHasNew.setVisibility(View.GONE);
        }
    }

    /**
     * Stays null until the second page has been bound. showRecordHasNew and hideRecordNew require
     * it to be set.
     */
    private ImageView record_has_new_iv;

    public void showRecordHasNew() {
        record_has_new_iv.setVisibility(View.VISIBLE);
    }

    public void hideRecordNew() {
        if (record_has_new_iv.getVisibility() == View.VISIBLE) {
            record_has_new_iv.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the current find-device dialog so that the countdown runnable can dismiss it.
     */
    AlertDialog builder;

    /**
     * 查找设备的超时时间
     */
    private int time = 3;
    /**
     * Kept in a field so the runnable can repost itself by reference from inside run().
     */
    private Runnable timerRunnable;

    /**
     * True from the moment a find request is sent until the request fails, the countdown ends or
     * the result dialog is dismissed. While it is true, further find clicks are ignored.
     */
    private boolean isFinding = false;

    /**
     * 查找设备
     */
    private void findDevice(View view) {
        // The guards run in this order: no account data, a search already in progress, then a
        // device that is offline. Only the offline case tells the user anything.
        if(mActivity.mAck == null){
            return ;
        }

        if (isFinding) {
            return;
        }

        if (!mActivity.mIsOnline) {
            ToastUtils.showLong(mActivity, R.string.device_is_offline_try_again_later);
            return;
        }

        // Set before the request goes out, so taps made while the server reply is pending are
        // ignored.
        isFinding = true;
        // These parameters differ from those in shutdownDevice in serviceType and in an extra
        // empty content entry.
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("userid", String.valueOf(mActivity.mAck.userId)));
        params.add(new HttpParam("sn", mActivity.mAck.sn));
        params.add(new HttpParam("serviceType", "10"));
        params.add(new HttpParam("devicetype", "2"));
        params.add(new HttpParam("content", ""));
        params.add(new HttpParam("command", "watch_find"));
        // The echo broadcast goes out before the network call and is not undone if the request
        // fails.
        mActivity.sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command", Command.COMMAND_WATCH_FIND.getEchoCommand()));
        NetWorkManager.getInstance().findDevice(params, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {

                // A null response body is treated as a failure: the guard is released and progress
                // is closed.
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");

                        // Only a retCode of "0" counts as success. Any other code shows the
                        // server's message. A missing retCode or message key makes getString
                        // throw, which the catch below handles.
                        if (!"0".equals(retCode)) {
                            ToastUtils.showLong(mActivity, message);
                            isFinding = false;
                            CommonHelper.closeProgress();
                        } else {
                            // On success isFinding stays true. It is cleared by the dialog's
                            // dismiss listener or when the countdown ends.
                            showFindDeviceDialog();
                        }
                    } catch (Exception e) {
                        // Any parse failure is handled like an error reply: the guard is released
                        // and progress is closed.
                        e.printStackTrace();
                        isFinding = false;
                        CommonHelper.closeProgress();
                    }
                } else {
                    isFinding = false;
                    CommonHelper.closeProgress();
                }
            }
        });
    }

    private void showFindDeviceDialog() {
        // Skips the dialog when the activity is gone or finishing, because a dialog cannot be
        // shown over it. In that case isFinding stays set.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_find_device, null);
        builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();

        builder.show();

        // The countdown restarts at 3 for each dialog, because the previous search left time at 0.
        time = 3;
        // Covers both a dismissal by the user and the timer's own dismiss, so either one releases
        // the find guard.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isFinding = false;
            }
        });
        timepiece(view);
    }

    private void timepiece(final View view) {
        timerRunnable = new Runnable() {

            @Override
            public void run() {
                // Trace from 3: the tick at about 1 s leaves 2 and reposts, the tick at 2 s leaves
                // 1 and reposts, and the tick at 3 s leaves 0 and dismisses. The dialog therefore
                // stays up about three seconds.
                time--;
                if (time <= 0) {
                    if (builder != null) {
                        isFinding = false;
                        // Dismissal is skipped if the activity is finishing, but isFinding has
                        // already been cleared above.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            builder.dismiss();
                        }
                    }
                } else {
                    // Each tick is posted on the dialog's content view, so it runs on that view's
                    // UI thread one second later.
                    view.postDelayed(timerRunnable, 1000);
                }
            }
        };
        // Schedules the first tick. The runnable reschedules itself until time reaches zero.
        view.postDelayed(timerRunnable, 1000);
    }

    /**
     * 关机弹窗
     */
    private void showShutdownDialog() {
        // The generic message layout is reused, with its title replaced by the shutdown prompt.
        final View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_message, null);
        TextView textView = (TextView) view.findViewById(R.id.dialog_title);
        textView.setText(R.string.shutdown_msg);
        // This local dialog shadows the builder field, so the find-device countdown never touches
        // it.
        final AlertDialog builder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
        view.findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shutdown request is started before the dialog closes. Its result arrives
                // later in the NetResult callback.
                shutdownDevice();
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

    private void shutdownDevice() {
        // Without account data no command can be addressed, so the click does nothing.
        if (mActivity.mAck == null) {
            return;
        }

        List<HttpParam> params = new ArrayList<HttpParam>();

        params.add(new HttpParam("userid", String.valueOf(mActivity.mAck.userId)));
        params.add(new HttpParam("sn", mActivity.mAck.sn));
        // Uses a different serviceType from find-device and sends no content entry.
        params.add(new HttpParam("serviceType", "2"));
        params.add(new HttpParam("devicetype", "2"));
        params.add(new HttpParam("command", "watch_remote_shutdown"));
        // As with find-device, the echo broadcast is sent before the request, whatever its
        // outcome.
        mActivity.sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command", Command.COMMAND_WATCH_REMOTE_SHUTDOWN.getEchoCommand()));
        NetWorkManager.getInstance().shutdownDevice(params, new NetResult() {

            @Override
            public void onResult(int callingId, int method, byte[] data) {
                // Success is silent. Only a non-zero retCode, a JSON error or a null body closes
                // the progress indicator, and only the non-zero case shows a message.
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        if (jo != null) {
                            String retCode = jo.getString("retCode");
                            String message = jo.getString("message");

                            if (!"0".equals(retCode)) {
                                ToastUtils.showLong(mActivity, message);
                                CommonHelper.closeProgress();
                            }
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
     * Starts the target activity from mActivity. No extras are passed, so each target screen must
     * get its data elsewhere.
     */
    private void startActivity(Class<?> activityClass) {
        Intent intent = new Intent(mActivity, activityClass);
        mActivity.startActivity(intent);
    }
}
