/*
 * Shows the user's wish-tree history in a list and plays each entry's voice clip. onCreate builds
 * the list, one shared MediaPlayer and the adapter, then requests the entries. The network
 * callback refills mList, starts a download for each voice URL and refreshes the adapter. Each
 * row's play icon toggles between playVoice and stopVoice. Those methods keep the playing flag on
 * the current bean through mCurBean and rebind the list, so the icons follow voicePlayStatus.
 */
package com.quarirex.vbaby.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.WishTreeBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.DownladManager.VideoCacheManagerDownLoadListener;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 许愿树history
 * 
 */
public class WishTreeHistoryActivity extends BaseActivity implements OnItemClickListener {

    private Context context = this;

    private ListView listView;

    private Gson gson = new Gson();

    private CommonAdapter<WishTreeBean> mAdapter;

    /**
     * Backing list handed to the adapter; it is refilled in place so the adapter keeps seeing the
     * same instance.
     */
    private List<WishTreeBean> mList = new ArrayList<WishTreeBean>();

    /**
     * One player is reused for every row; it is created in onCreate and released in onDestroy.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Bean whose clip was last started successfully; the completion listener and the next
     * playVoice use it to clear its playing flag.
     */
    private WishTreeBean mCurBean = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_tree_history);
        initTitleBar();

        listView = (ListView) fView(R.id.listview);
        TextView tvEmpty = (TextView) fView(R.id.empty_tv);
        // The empty-text view stays shown until the request fills mList.
        listView.setEmptyView(tvEmpty);
        listView.setOnItemClickListener(this);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // When a clip ends on its own, clear the flag of the bean that was playing and rebind, so
        // its icon returns to play.
        mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                stopVoice(mCurBean);
            }
        });

        initAdapter();
        listView.setAdapter(mAdapter);

        // Started after the adapter is attached, so notifyDataSetChanged in the callback has a
        // list to refresh.
        getWishTree();
    }

    private void initAdapter() {
        mAdapter = new CommonAdapter<WishTreeBean>(this, mList, R.layout.item_wish_tree) {

            @Override
            public void convert(ViewHolder holder,final WishTreeBean item) {
                holder.setTextView(R.id.mature_time_tv, getString(R.string.mature_time, item.finishTime));
                holder.setImageView(R.id.wish_tree_iv, R.drawable.ic_tree_5);

                // The icon mirrors the bean's flag: sound_stop_n while it plays, sound_play_n
                // otherwise.
                if (item.voicePlayStatus) {
                    holder.setImageView(R.id.play_status_iv, R.drawable.sound_stop_n);
                } else {
                    holder.setImageView(R.id.play_status_iv, R.drawable.sound_play_n);
                }

                // The listener is set again on every bind, so a recycled row acts on the bean it
                // currently shows.
                holder.getImageView(R.id.play_status_iv).setOnClickListener(
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (item.voicePlayStatus) {
                                    stopVoice(item);
                                } else {
                                    playVoice(item);
                                }
                            }
                        });
            }
        };
    }

    private void getWishTree() {
        NetWorkManager.getInstance().getWishTree(mAck.sn, mAck.userId, 2, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] bys) {
                try {
                    // A null body does nothing: there is no toast and no list change.
                    if (bys != null) {
                        JSONObject jo = new JSONObject(new String(bys));
                        String retCode = jo.getString("retCode");
                        // message is read before retCode is checked, so a reply without it throws
                        // and ends in the load_fail toast even when retCode is "0".
                        String message = jo.getString("message");
                        if ("0".equals(retCode)) {
                            // 必须使用TypeToken,否则有些属性可能笋解析
                            List<WishTreeBean> temp = gson.fromJson(jo.getString("data"),
                                    new TypeToken<List<WishTreeBean>>() {
                                    }.getType());
                            // A null or empty data array leaves mList as it was; only a non-empty
                            // one replaces it.
                            if (temp != null && temp.size() > 0) {
                                mList.clear();
                                for (WishTreeBean bean : temp) {
                                	// Each entry's voice is queued for download as it is added;
                                	// the outcome is only logged.
                                	downMedia(bean.voiceUrl);
                                    mList.add(bean);
                                }
                            }

                            mAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.showLong(context, message);
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure, such as a missing key or malformed JSON, lands here and
                    // shows load_fail.
                    e.printStackTrace();
                    ToastUtils.showLong(context, R.string.load_fail);
                }
            }
        });
    }

    /**
     * 播放语音
     * 
     * @param bean
     */
    private void playVoice(WishTreeBean bean) {
        // Clear the flag of the previously playing bean first, so its row shows play again.
        if (mCurBean != null && mCurBean.voicePlayStatus) {
            mCurBean.voicePlayStatus = false;
        }
        
		try {
			// reset puts a player that was already used back to idle, which setDataSource needs;
			// prepare blocks until the source is ready.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(MediaUitl.getNetworkVoicePath(context, bean.voiceUrl));
			mMediaPlayer.prepare();
			mMediaPlayer.start();
            bean.voicePlayStatus = true;
            mCurBean = bean;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure mCurBean still points at the older bean, whose flag is already cleared,
            // and this bean stays marked as not playing.
            bean.voicePlayStatus = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 停止播放
     * 
     * @param bean
     */
    private void stopVoice(WishTreeBean bean) {
        try {
            // onDestroy passes null to stop the player without touching any bean.
            if (bean != null) {
                bean.voicePlayStatus = false;
            }
            if (mMediaPlayer != null) {
            	boolean isPlaying = false;
            	// isPlaying can throw IllegalStateException depending on the player's state; that
            	// case counts as not playing, so stop is skipped.
            	try {
            		isPlaying = mMediaPlayer.isPlaying();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
                if (isPlaying) {
                	mMediaPlayer.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Row taps do nothing; playback is driven only by the play-status icon.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
    }
    /**
     * Asks DownladManager for the clip at url; success and failure are only logged and progress is
     * ignored.
     */
    private void downMedia(String url){
    	
    	Log.e(TAG, "下载路径：" + url);
    	DownladManager.getInstance(this).downloadVideo(url, new VideoCacheManagerDownLoadListener() {
			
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
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopVoice(null) halts playback without changing any bean, then release frees the player,
        // which must not be used afterwards.
        stopVoice(null);
        mMediaPlayer.release();
    }
    /**
     * Sets the title text and makes the back button finish the activity.
     */
    private void initTitleBar() {
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        titleTv.setText(R.string.wish_tree_history);

        findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }
}
