package com.quarirex.vbaby;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.quarirex.vbaby.activity.DeviceListActivity;
import com.quarirex.vbaby.activity.InternetRepairActivity;
import com.quarirex.vbaby.activity.LoginActivity;
import com.quarirex.vbaby.activity.LoginBindDeviceActivity;
import com.quarirex.vbaby.activity.WishListActivity;
import com.quarirex.vbaby.entity.AppUpdateEntity;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.pushmsg.PushMessageManager;
import com.quarirex.vbaby.pushmsg.PushViewEventListener;
import com.quarirex.vbaby.pushmsg.PushViewType;
import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommandCountdown;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.DesUtil;
import com.quarirex.vbaby.utils.FileUtils;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.UserTempData;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.txtws.lvmeng.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for app activities. It restores and re-logs the user, registers the app-wide receiver,
 * reports page analytics and shows push dialogs.
 */
public class BaseActivity extends Activity {
    protected String TAG = getClass().getSimpleName();
    private Context context = this;
    protected boolean needShowDeviceRepairPopup = true;
    protected boolean userIsOnline = true;

    protected UserBean mAck;
    private FinishReceiver receiver = new FinishReceiver();
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A user id of zero or less, or an empty sn, means no user is in memory. The user is
        // restored from stored config and logged in again in the background.
        if (UserBean.getInstance().userId <= 0 || TextUtils.isEmpty(UserBean.getInstance().sn)) {
            // 启动公共service
            startService(new Intent(this, DataCenterService.class));

            // 先拿到存在配置文件里面的信息
            UserTempData.assignUserBean(context);

            // The login runs 3000 ms later on the main thread. Nothing cancels it, so it still
            // runs if this activity is already gone.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // 拿到解密后的账号信息
                    String account = getDecryptByKey("account");
                    // Values are "" when nothing is stored or decryption fails.
                    String password = getDecryptByKey("password");

                    // 后台登录
                    NetWorkManager.getInstance().requestLogin(account, password, getApplicationContext());
                }
            }, 3000);
        }
        mAck = UserBean.getInstance();
        initReceiver();
    }

    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd and onPause in onPause. TAG is the subclass name, so each screen
        // is reported on its own.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(context);
    }

    protected void onPause() {
        super.onPause();
        // Any push dialog is closed when the screen leaves the foreground.
        PushMessageManager.getInstance().dismiss();

        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(context);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate and removed only here, so paused activities also react to the
        // broadcasts.
        unRegistReceiver();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T fView(int id) {
        View view = null;
        try {
            view = findViewById(id);
        } catch (Exception e) {
        }
        return (T) view;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        return super.dispatchKeyEvent(event);
    }

    /**
     * Each live BaseActivity registers its own receiver, so one broadcast reaches all of them. For
     * example, finish-all closes every one.
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LvMeng_action_finish_all_activity");
        filter.addAction("LvMeng_action_push_msg");
        filter.addAction("LvMeng_action_device_repair_fail");
        filter.addAction("LvMeng_action_device_repair_succ");
        filter.addAction("LvMeng_trigger_instruct_issued");
        filter.addAction("LvMeng_receive_instruct_result");
        filter.addAction("LvMeng_apk_unfull");
        // From API 33 a dynamic receiver can be marked not exported. Older versions limit senders
        // to those holding an app-specific permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private void unRegistReceiver() {
        unregisterReceiver(receiver);
    }

    PopupWindow mRepairPopup;
    int yOffset = 0;

    /**
     * The popup is built once per activity and reused. yOffset is the top of the visible frame, so
     * it sits below the status bar.
     */
    private void showDeviceRepairPopup() {
        try {
            if (mRepairPopup == null) {
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                yOffset = frame.top;

                View view = getLayoutInflater().inflate(R.layout.popup_device_repair, null);
                mRepairPopup = new PopupWindow(view);
                mRepairPopup.setWidth(LayoutParams.MATCH_PARENT);
                mRepairPopup.setHeight(LayoutParams.WRAP_CONTENT);
                view.findViewById(R.id.device_repair_layout).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Broadcasting repair_succ also dismisses this popup in every other open
                        // activity.
                        sendBroadcast(new Intent("LvMeng_action_device_repair_succ"));
                        mRepairPopup.dismiss();
                        startActivity(new Intent(BaseActivity.this, InternetRepairActivity.class));
                    }
                });
                view.findViewById(R.id.msg_right_btn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendBroadcast(new Intent("LvMeng_action_device_repair_succ"));
                        mRepairPopup.dismiss();
                    }
                });
            }
            mRepairPopup.showAtLocation(new View(this), Gravity.TOP, 0, yOffset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("LvMeng_action_finish_all_activity".equals(action)) {
                finish();
            } else if ("LvMeng_action_push_msg".equals(action)) {
                // A missing type gives -1. Types other than the two below are ignored.
                int type = intent.getIntExtra("type", -1);
                String content = intent.getStringExtra("content");
                switch (type) {
                    case Constant.TYPE_OTHER_DEVICE_LOGIN:
                        showOffline(content);
                        break;
                    case Constant.TYPE_PASSIVE_MSG:
                        showPassive(BaseActivity.this, content);
                        break;
                }
            } else if ("LvMeng_action_device_repair_fail".equals(action)) {
                if (needShowDeviceRepairPopup) {
                    showDeviceRepairPopup();
                }
            } else if ("LvMeng_action_device_repair_succ".equals(action)) {
                if (mRepairPopup != null) {
                    mRepairPopup.dismiss();
                }
            } else if ("LvMeng_trigger_instruct_issued".equals(action)) {
                String command = intent.getStringExtra("command");
                // The echo of the record-start command gets no progress dialog and no countdown.
                if (Command.COMMAND_WATCH_RECORD_START.getEchoCommand().equals(command)) {
                    return;
                }
                CommonHelper.showProgress(BaseActivity.this, R.string.instruction_issuing);
                // The countdown starts 1 s later on this activity's handler.
                mHandler.postDelayed(new CommandCountdown(BaseActivity.this, mHandler, command, mAck), 1000);
            } else if ("LvMeng_apk_unfull".equals(action)) {
                showApkUnAvailabilityDialog();
            }

        }

    }

    private void showOffline(String content) {
        if (TextUtils.isEmpty(content)) {
            String time = null;
            // Empty content gets a default text with the current time as HH:mm, e.g. "14:05".
            if (TextUtils.isEmpty(time)) {
                time = new SimpleDateFormat("HH:mm").format(new Date());
            }
            content = getString(R.string.account_other_device_login, time);
        }
        userIsOnline = false;
        PushMessageManager.getInstance().show(BaseActivity.this, PushViewType.OFFLINE, content, new PushViewEventListener() {

            @Override
            public void onListener(int postion) {
                // Position 0 sets auto-login and returns to the login screen. Any other choice
                // exits the account completely.
                if (postion == 0) {
                    ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", true);

                    Intent intent = new Intent(BaseActivity.this.context, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    exitApp();
                }
                PushMessageManager.getInstance().dismiss();
            }
        });
    }

    // 管理员删除设备, 监护者状态切换
    public static void showPassive(final Activity ac, String content) {
        // Static so non-BaseActivity callers can use it. optString gives "" for missing keys, and
        // content that is not JSON leaves everything null.
        PushViewType type = null;
        String details = null;
        // 每条消息重新解析, 解析不出的值不沿用上一条消息的
        command = null;
        des = null;
        wishingTreeId = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jo = new JSONObject(content);
                if (jo != null) {
                    details = jo.optString("details");
                    command = jo.optString("command");
                    des = jo.optString("des");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An unknown command leaves type null, but the details are still shown if not empty.
        if ("watch_unBind".equals(command)) {
            type = PushViewType.UNBIND;
        } else if ("watch_bind_device".equals(command)) {
            type = PushViewType.SETGUARDIAN;
        } else if ("watch_become_admin".equals(command)) {
            type = PushViewType.SETADMIN;
        } else if ("wish_notice".equals(command)) {
            ac.sendBroadcast(new Intent("LvMeng_device_wish_notice"));
            type = PushViewType.WISH_NOTICE;
            // The tree id comes from the details JSON, and des becomes the displayed text. If
            // details are not JSON, the id stays null and tapping opens nothing.
            try {
                JSONObject jo = new JSONObject(details);
                wishingTreeId = jo.optString("wishingTreeId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            details = des;
        }
        // 监听器用这条消息自己的值, 后来的消息会改掉静态变量
        final String cmd = command, sn = des, treeId = wishingTreeId;
        // Nothing is shown when there is no details text.
        if (!TextUtils.isEmpty(details)) {
            PushMessageManager.getInstance().show(ac, type, details, new PushViewEventListener() {

                @Override
                public void onListener(int postion) {
                    if ("watch_unBind".equals(cmd)) {
                        // An unbind refreshes the device list whichever button was pressed.
                        getDeviceList(ac, true, UserBean.getInstance().userId);
                    } else if ("watch_bind_device".equals(cmd)) {
                        if (postion == 0) {
                            ac.startActivity(new Intent(ac, DeviceListActivity.class));
                        }
                    } else if ("watch_become_admin".equals(cmd)) {
                        // The admin flag is stored only when the message's des equals the current
                        // sn.
                        if (UserBean.getInstance().sn.equals(sn)) {
                            // 存管理员标志
                            SPUtils.setBooleanValue(ac, "isAdmin", true);
                        }
                        if (postion == 0) {
                            ac.startActivity(new Intent(ac, DeviceListActivity.class));
                        }
                    } else if ("wish_notice".equals(cmd)) {
                        if (postion == 0) {
                            if (!TextUtils.isEmpty(treeId)) {
                                Intent intent = new Intent(ac, WishListActivity.class);
                                intent.putExtra("wishingTreeId", treeId);
                                ac.startActivity(intent);
                            }
                        }
                    }

                    PushMessageManager.getInstance().dismiss();
                }
            });
        }
    }

    /**
     * Shared by every activity and overwritten by each push message.
     */
    static String command = null;
    static String des = null;
    static String wishingTreeId = null;

    private void showApkUnAvailabilityDialog() {
        PushMessageManager.getInstance().show(BaseActivity.this, PushViewType.HINT, getString(R.string.app_package_exception), new PushViewEventListener() {

            @Override
            public void onListener(int postion) {
                if (postion == 0) {
                    // Position 0 deletes the downloaded package. The upgrade broadcast is sent
                    // only if the delete succeeded.
                    String filePath = MediaUitl.getNetworkDownloadPath(context, AppUpdateEntity.getInstance().packPath);
                    boolean delSucc = FileUtils.getInstance().delFile(filePath);
                    if (delSucc) {
                        sendBroadcast(new Intent("LvMeng_action_upgrade"));
                    }
                }

                PushMessageManager.getInstance().dismiss();
            }
        });
    }

    // 手表取消绑定或管理员删除设备，终端重新请求设备列表，并判断是否自动转换设备
    private static void getDeviceList(final Activity ac, final boolean isUnBind, int userId) {
        final UserBean mAck = UserBean.getInstance();
        int curPage = 1;
        // Only the first page of 50 devices is fetched, so later devices are not considered.
        int pageSize = 50;
        NetWorkManager.getInstance().queryDeviceList(userId, curPage, pageSize, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        if (jo != null) {
                            String retCode = jo.getString("retCode");
                            // Only retCode "0" updates anything. Other codes and bad JSON are
                            // ignored.
                            if ("0".equals(retCode)) {
                                List<DeviceInfoBean> tempList = HttpResultParser.parseDeviceList(jo.getString("data"));
                                CurDeviceInfo.getInstance().setDeviceList(tempList);
                                if (isUnBind) {// 判断设备绑定数
                                    // The current sn is kept if it is still listed. Otherwise the
                                    // first device in the list becomes current.
                                    if (CurDeviceInfo.getInstance().getDeviceList().size() > 0) {// 自动切换删除设备
                                        boolean removeCurDevice = true;
                                        for (DeviceInfoBean bean : CurDeviceInfo.getInstance().getDeviceList()) {
                                            if (mAck.sn.equals(bean.getSn())) {
                                                removeCurDevice = false;
                                            }
                                        }
                                        if (removeCurDevice) {
                                            mAck.sn = CurDeviceInfo.getInstance().getDeviceList().get(0).getSn();
                                            // 当前设备已被移除，切换到列表中的第一台设备
                                            ac.sendBroadcast(new Intent("LvMeng_action_change_sn"));
                                        }
                                        return;
                                    } else { // 跳转绑定设备页面
                                        // With no devices left, the account is logged out, all
                                        // activities are closed and the bind-device screen opens.
                                        NetWorkManager.getInstance().requestLoginOut(ac);
                                        Intent mIntent = new Intent(ac, LoginBindDeviceActivity.class);
                                        ac.sendBroadcast(new Intent("LvMeng_action_finish_all_activity"));
                                        ac.startActivity(mIntent);
                                        ac.finish();
                                    }
                                }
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
     * Notifications and stored user data are cleared. The current device is then reported offline
     * with "1" before logout.
     */
    protected void exitApp() {
        hideNotification();
        UserTempData.clearValue(context);
        // 下线
        if (mAck != null) {
            // The logout does not wait for this request. Its result is only logged.
            NetWorkManager.getInstance().changeDevice(mAck.sn, "1", mAck.userId, new NetResult() {

                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    // 离线
                    if (data != null) {
                        try {
                            JSONObject jo = new JSONObject(new String(data));
                            if (jo != null) {
                                String retCode = jo.getString("retCode");
                                if ("0".equals(retCode)) {
                                    Log.i(TAG, mAck.sn + "设备离线设置成功");
                                } else {
                                    Log.i(TAG, mAck.sn + "设备离线设置失败");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        
        loginOut();
    }

    // 退出当前账户
    private void loginOut() {
        NetWorkManager.getInstance().requestLoginOut(this);
        // The stored auto-login flag is turned off; showOffline sets it to true instead.
        ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
        sendBroadcast(new Intent("LvMeng_action_finish_all_activity"));
        startActivity(new Intent(this, LoginActivity.class));

        // This activity also gets the finish-all broadcast, but finish() here does not depend on
        // its delivery.
        finish();
    }

    private void hideNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Returns "" when the key is missing or empty, or when decryption throws.
     */
    private String getDecryptByKey(String key) {
        String content = ConfigurationData.readSpDataString(getApplicationContext(), key, "");
        if (!TextUtils.isEmpty(content)) {
            try {
                content = DesUtil.decrypt(content, DesUtil.DES_KEY);
            } catch (Exception e) {
                e.printStackTrace();
                content = "";
            }
        }
        return content;
    }

}
