/*
 * Shows the wishes of one wishing tree, named by the "wishingTreeId" intent extra, and plays each
 * wish's voice clip. initData fetches the list through NetWorkManager, parses it with Gson into
 * mList and refreshes mAdapter, which draws each row's creation time, status and a play/stop icon.
 * All rows share a single MediaPlayer. Each WishBean's voicePlayStatus flag picks its row icon,
 * and mCurBean remembers the item started last so its flag can be cleared when another clip starts
 * or playback completes.
 */
package com.quarirex.vbaby.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.WishBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 许愿列表页
 *
 */
public class WishListActivity extends BaseActivity {

    private Context context = this;
    private ListView listView;
    private List<WishBean> mList = new ArrayList<WishBean>();  //许愿列表
    private CommonAdapter<WishBean> mAdapter;
    private MediaPlayer mMediaPlayer;
    /**
     * Null until the first successful playVoice call; afterwards it stays on the last started
     * item, even after that clip stops.
     */
    private WishBean mCurBean = null;
    private Gson gson = new Gson();
    /**
     * Passed unchanged to the network request, so it is null if the intent carries no such extra.
     */
    private String wishingTreeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_list);
        //初始化自定义标题栏
        initTitleBar();

        wishingTreeId = getIntent().getStringExtra("wishingTreeId");
        listView = (ListView) fView(R.id.listview);
        initAdapter();
        listView.setAdapter(mAdapter);
        // Created once and reused for every row; playVoice resets it before each new source, and
        // onDestroy releases it.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // When a clip finishes, this clears the flag of the item that was playing, so its row
        // returns to the play icon.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                stopVoice(mCurBean);
            }
        });
        initData();
    }

    private void initAdapter(){
        mAdapter = new CommonAdapter<WishBean>(context, mList, R.layout.item_wish) {
            @Override
            public void convert(final ViewHolder holder, final WishBean item) {
                holder.setTextView(R.id.create_time_tv, getString(R.string.create_time, item.createTime));
                // Only status 2 counts as realized; any other value shows the unrealized text.
                holder.setTextView(R.id.status_tv, item.status == 2 ? R.string.wish_realized : R.string.wish_unRealize);
                if (item.voicePlayStatus) {
                    holder.setImageView(R.id.play_iv, R.drawable.sound_stop_n);
                } else {
                    holder.setImageView(R.id.play_iv, R.drawable.sound_play_n);
                }
                // The listener is set again on every bind, so a recycled row view always acts on
                // the item it currently shows.
                holder.getImageView(R.id.play_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag, not the player state, decides the action: a row marked playing
                        // stops, and any other row starts its own clip.
                        if(item.voicePlayStatus){
                            stopVoice(item);
                        }else{
                            playVoice(item);
                        }
                    }
                });
            }
        };
    }

    /**
     * 停止播放语音
     */
    private void stopVoice(WishBean bean) {
        if (bean != null) {
            bean.voicePlayStatus = false;
        }
        if (mMediaPlayer != null) {
            // isPlaying() can throw IllegalStateException when the player is in an error or
            // uninitialized state; that case is treated as not playing, so stop() is skipped.
            boolean isPlaying = false;
            try {
                isPlaying = mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (isPlaying) {
                mMediaPlayer.stop();
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 播放语音
     */
    private void playVoice(WishBean bean) {
        // 播放之前关掉上次的声音
        if (mCurBean != null && mCurBean.voicePlayStatus) {
            mCurBean.voicePlayStatus = false;
        }
        try {
            // reset() returns the player to the idle state, which also cuts off any clip still
            // playing, so only one voice sounds at a time.
            mMediaPlayer.reset();
            String path = MediaUitl.getNetworkVoicePath(context, bean.voiceUrl);
            mMediaPlayer.setDataSource(path);
            // prepare() is the synchronous variant, so start() on the next line runs only after
            // the source is ready.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            bean.voicePlayStatus = true;
            mCurBean = bean;
        } catch (Exception e) {
            e.printStackTrace();
            bean.voicePlayStatus = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 下载语音
     */
    private void downMedia(final String path) {
        Log.e(TAG, "下载路径：" + path);
        DownladManager.getInstance(this).downloadVideo(path, new DownladManager.VideoCacheManagerDownLoadListener() {
            @Override
            public void onDownLoadSucceed() {
                Log.d(TAG, "下载成功");
            }

            @Override
            public void onDownLoadFailure() {

                Log.d(TAG, "下载失败");
            }

            @Override
            public void onDonwLoading(int progress) {

            }
        });
    }

    /**
     * 加载网络数据
     */
    private void initData() {
        NetWorkManager.getInstance().getWishList(wishingTreeId, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                try {
                    if (data != null) {
                        // A missing "retCode" or "message" key throws JSONException, which the
                        // outer catch swallows, leaving the list unchanged.
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");
                        if ("0".equals(retCode)) {  // 返回正常
                            List<WishBean> temp = gson.fromJson(jo.getString("data"),
                                    new TypeToken<List<WishBean>>() {
                                    }.getType());
                            if (temp != null) {
                                // An empty or null data array keeps the rows already shown instead
                                // of clearing them.
                                if (temp.size() > 0) {
                                    mList.clear();
                                    for (WishBean bean : temp) {
                                        // A download starts for every item's voice URL as the list
                                        // is rebuilt.
                                        downMedia(bean.voiceUrl);
                                        mList.add(bean);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // For any retCode other than "0", the server's message is shown to the
                            // user.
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
     * 初始化自定义标题栏
     */
    private void initTitleBar() {
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.wish_list);
        findViewById(R.id.left_back_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null skips the flag update and only stops the player. It must run before
        // release(), because release() leaves the player unusable.
        stopVoice(null);
        mMediaPlayer.release();
    }
}
