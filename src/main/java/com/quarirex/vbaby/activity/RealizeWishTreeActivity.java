/*
 * Shows the unfulfilled wishes of a wish tree passed in the launching intent. For each wish the
 * user can play its voice clip or mark it realized on the server. onCreate reads the WishTreeBean
 * extra and sets up one shared MediaPlayer, the list adapter and a broadcast receiver; if a tree
 * was passed, it then fetches the wish list, which also starts a download of each voice file. When
 * the tree's finished task count has reached its task count, onResume listens to the
 * accelerometer, and a strong shake opens a dialog for a random wish that starts playing at once.
 * The fields mCurBean, mCurBtn and dialogIsShow are shared by the rows, the dialog and the
 * player's completion callback to keep play icons, button labels and shake handling in step.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.WishBean;
import com.quarirex.vbaby.entity.WishTreeBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * @Description:实现宝宝的心愿树的愿望
 */
public class RealizeWishTreeActivity extends BaseActivity {
    private Context context = this;

    /**
     * One player serves both the list rows and the shake dialog; playVoice resets it before each
     * clip, and onDestroy releases it.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * The wish that playVoice last started without error; playListVoice clears its play flag
     * before starting another, and the completion listener stops it.
     */
    private WishBean mCurBean = null;
    /**
     * The dialog play button that toggle last switched to the stop label, so the completion
     * listener can set it back to play.
     */
    private Button mCurBtn = null;

    private TextView tvWaterNum;
    private TextView tvGiftNum;
    private ListView listView;

    private CommonAdapter<WishBean> mAdapter;

    private Gson gson = new Gson();
    /**
     * Backing list handed to the adapter; getWishList refills this same instance so the adapter
     * keeps seeing it, and the shake handler picks from it.
     */
    private List<WishBean> mList = new ArrayList<WishBean>();
    private WishTreeBean mWishTreeBean;

    /**
     * Blocks shake handling while a wish dialog is open: set in showWishDialog, cleared when that
     * dialog is dismissed, and set again after a wish is realized so no new dialog opens under the
     * create-tree prompt.
     */
    private boolean dialogIsShow = false;

    // 传感器
    private SensorManager mSensorManager;
    private Vibrator mVibrator;

    private static final int SENSOR_SHAKE = 10;

    /**
     * For a shake message, picks a wish with Random.nextInt(size), so with 3 wishes the index is
     * 0, 1 or 2; an empty list gives a toast instead.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SENSOR_SHAKE:
                    if (mList.size() > 0) {
                        int index = new Random().nextInt(mList.size());
                        WishBean bean = mList.get(index);
                        showWishDialog(bean);
                    } else {
                        ToastUtils.showLong(context, R.string.dont_have_wish);
                    }
                    break;
            }
        };
    };

    private SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            float x = values[0];
            float y = values[1];
            float z = values[2];
            Log.i(TAG, "x轴方向的重力加速度" + x + "；y轴方向的重力加速度" + y + "；z轴方向的重力加速度" + z);
            // 摇晃判定的加速度阈值
            int medumValue = 14;
            if (Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) {
                // Also requires userIsOnline; vibrates for 200 ms and hands the rest to the
                // handler.
                if (!dialogIsShow && mList.size() > 0 && userIsOnline) {// 有愿望，并且没有显示dialog的时候
                    mVibrator.vibrate(200);
                    mHandler.sendEmptyMessage(SENSOR_SHAKE);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_realize_wish_tree);
        initTitleBar();
        initReceiver();
        // May be null if the extra is missing; initData and onResume then skip their work, leaving
        // the list empty and the sensor off.
        mWishTreeBean = (WishTreeBean) getIntent().getSerializableExtra("wishTreeBean");
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // When a clip ends, restores the dialog button label and clears the current wish's play
        // flag, which refreshes the row icons.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mCurBtn != null) {
                    mCurBtn.setText(R.string.play);
                }
                stopVoice(mCurBean);
            }
        });

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        tvWaterNum = (TextView) fView(R.id.water_num_tv);
        tvGiftNum = (TextView) fView(R.id.gift_num_tv);
        TextView tvEmpty = (TextView) fView(R.id.empty_tv);
        listView = (ListView) fView(R.id.listview);
        listView.setEmptyView(tvEmpty);
        initAdapter();
        listView.setAdapter(mAdapter);
        initData();
    }

    private void initAdapter() {
        // Binds each row: creation time, a stop or play icon from voicePlayStatus, and click
        // handlers that capture that row's item.
        mAdapter = new CommonAdapter<WishBean>(context, mList, R.layout.item_realize_wish) {

            @Override
            public void convert(ViewHolder holder, final WishBean item) {
                holder.setTextView(R.id.create_time_tv, item.createTime);
                if (item.voicePlayStatus) {
                    holder.setImageView(R.id.play_iv, R.drawable.sound_stop_n);
                } else {
                    holder.setImageView(R.id.play_iv, R.drawable.sound_play_n);
                }
                holder.getImageView(R.id.play_iv).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Chooses by the row's own flag, not by the player's state.
                        if (item.voicePlayStatus) {
                            stopVoice(item);
                        } else {
                            playListVoice(item);
                        }
                    }
                });
                // 点亮灯泡-实现愿望
                holder.getButton(R.id.realize_btn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        realizeWish(item);
                    }
                });
            }
        };
    }

    /**
     * Clears the flag of the previously playing wish so only the new row shows the stop icon. If
     * playVoice fails, the new wish stays unflagged and mCurBean still points at the old one.
     */
    private void playListVoice(WishBean bean) {
        if (mCurBean != null) {
            if (mCurBean.voicePlayStatus) {
                mCurBean.voicePlayStatus = false;
            }
        }
        playVoice(bean);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Used by the dialog's play button; chooses by the player's real state via isPlaying rather
     * than by the bean flag, and records the button for the completion listener.
     */
    private void toggle(WishBean bean, Button btn) {
        if (isPlaying()) {
            btn.setText(R.string.play);
            stopVoice(bean);
        } else {
            playVoice(bean);
            btn.setText(R.string.stop);
            mCurBtn = btn;
        }
    }

    /**
     * 停止语音播放
     */
    private void stopVoice(WishBean bean) {
        if (bean != null)
            bean.voicePlayStatus = false;
        if (isPlaying()) {
            mMediaPlayer.stop();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * prepare() is the blocking variant and returns only once the source is ready. Any exception
     * is caught and leaves the bean unflagged, with mCurBean unchanged.
     */
    private void playVoice(WishBean bean) {
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(MediaUitl.getNetworkVoicePath(context, bean.voiceUrl));
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            bean.voicePlayStatus = true;
            mCurBean = bean;
        } catch (Exception e) {
            e.printStackTrace();
            bean.voicePlayStatus = false;
        }
    }

    /**
     * Returns false when there is no player, or when isPlaying throws in an invalid player state,
     * so callers need no error handling.
     */
    private boolean isPlaying() {
        boolean isPlaying = false;
        if (mMediaPlayer != null) {
            try {
                isPlaying = mMediaPlayer.isPlaying();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isPlaying;
    }

    private void initData() {
        if (mWishTreeBean != null) {
            // Shows finished over total tasks, e.g. 3/5. The gift count starts at the tree's
            // wishCount and is replaced by the list size once the list loads.
            tvWaterNum.setText(mWishTreeBean.finishTaskNumber + "/" + mWishTreeBean.taskNumber);
            tvGiftNum.setText(String.valueOf(mWishTreeBean.wishCount));
            getWishList();
        }
    }

    /**
     * 获取未实现的愿望
     */
    private void getWishList() {
        // Expects JSON with retCode, message and a data array of WishBean. Only a non-empty result
        // replaces mList; an empty or null array keeps the old rows. A non-zero code shows the
        // server message, and null data or a parse error is only logged. The broadcast receiver
        // also calls this.
        com.quarirex.vbaby.networkmanager.NetWorkManager.getInstance().getWishList(mWishTreeBean.id, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                try {
                    if (data != null) {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");
                        if ("0".equals(retCode)) {// 请求成功
                            List<WishBean> temp = gson.fromJson(jo.getString("data"), new TypeToken<List<WishBean>>() {
                            }.getType());
                            if (temp != null && temp.size() > 0) {
                                mList.clear();
                                for (WishBean bean : temp) {
                                    // 请求语音文件
                                    downMedia(bean.voiceUrl);
                                    mList.add(bean);
                                }
                                tvGiftNum.setText(String.valueOf(mList.size()));
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.showLong(context, message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 预先下载音乐文件
     */
    private void downMedia(String path) {
        Log.e(TAG, "下载路径：" + path);
        DownladManager.getInstance(this).downloadVideo(path, new DownladManager.VideoCacheManagerDownLoadListener() {

            @Override
            public void onDownLoadFailure() {
                Log.d(TAG, "下载失败");
            }

            @Override
            public void onDownLoadSucceed() {
                Log.d(TAG, "下载成功");
            }

            @Override
            public void onDonwLoading(int progress) {

            }
        });
    }

    /**
     * dialogIsShow is set before anything else so further shakes are ignored. performClick runs
     * toggle before the dialog appears, so the clip starts at once and the button is recorded in
     * mCurBtn. Every way of closing the dialog runs the dismiss listener, which stops the clip and
     * clears the flag.
     */
    private void showWishDialog(final WishBean bean) {
        dialogIsShow = true;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_wish, null);
        final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
        view.findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggle(bean, (Button) v);
            }
        });
        view.findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing right away stops the clip and clears dialogIsShow before the server
                // replies; on success realizeWish sets the flag again.
                realizeWish(bean);
                builder.dismiss();
            }
        });
        view.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogIsShow = false;
                stopVoice(bean);
            }
        });
        view.findViewById(R.id.play_btn).performClick();//播放
        builder.show();
    }

    /**
     * 实现愿望
     * 
     * @param bean
     */
    private void realizeWish(WishBean bean) {
        CommonHelper.showProgress(this, R.string.submitting_data);
        NetWorkManager.getInstance().updateWishStatus(bean.id, "2", new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");
                        if ("0".equals(retCode)) {// 请求成功
                            dialogIsShow = true;
                            showCreateWishTree();
                        } else {
                            ToastUtils.showLong(context, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Single-button prompt with the cancel button hidden. OK opens CreateWishTreeActivity and then
     * dismisses, and any dismissal finishes this activity, so the user never comes back to the
     * realized list.
     */
    private void showCreateWishTree() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.reCreate_wish_tree);
        final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
        view.findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, CreateWishTreeActivity.class));
                builder.dismiss();
            }
        });
        view.findViewById(R.id.dialog_cancel_btn).setVisibility(View.GONE);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Reloads the wish list from the server when the device wish notice is broadcast.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("LvMeng_device_wish_notice".equals(action)) {// 设备愿望通知，刷新愿望列表
                getWishList();
            }
        }
    }

    private MyBroadcastReceiver receiver = new MyBroadcastReceiver();

    /**
     * 注册广播
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LvMeng_device_wish_notice");
        // Registered in onCreate and unregistered in onDestroy, so refreshes also arrive while the
        // activity is paused.
        registerReceiver(receiver, filter);
    }

    /**
     * 解除注册
     */
    private void unRegistReceiver() {
        unregisterReceiver(receiver);
    }

    protected void onResume() {
        super.onResume();
        if (mWishTreeBean != null && mSensorManager != null) {
            // Shake is enabled only once the finished count reaches the task count: 5/5 or 6/5
            // enables it, 4/5 does not. Registration here pairs with the removal in onPause, so
            // the sensor is not read in the background.
            if (mWishTreeBean.finishTaskNumber >= mWishTreeBean.taskNumber) {// 完成任务数大于等于任务数的时候，才可以亮灯
                mSensorManager.registerListener(sensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    };

    protected void onPause() {
        super.onPause();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(sensorEventListener);
        }
    };

    @Override
    protected void onDestroy() {
        CommonHelper.closeProgress();
        super.onDestroy();
        // Stops any playing clip before release() frees the player.
        this.stopVoice(null);
        mMediaPlayer.release();
        unRegistReceiver();
    }

    private void initTitleBar() {
        TextView tvTitle = (TextView) this.findViewById(R.id.title_tv);
        tvTitle.setText(R.string.realize_device_wish);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

}
