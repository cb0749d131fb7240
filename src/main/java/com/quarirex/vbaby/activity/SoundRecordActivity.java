package com.quarirex.vbaby.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.SoundRecordInfo;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程录音：让手表录下周围的声音, 录音结束后在列表里收听
 */
public class SoundRecordActivity extends BaseActivity implements View.OnClickListener {

	private List<SoundRecordInfo> mList = new ArrayList<SoundRecordInfo>();
	private CommonAdapter<SoundRecordInfo> mAdapter;
	private MediaPlayer mMediaPlayer;
	/** 正在播放的录音 */
	private SoundRecordInfo mPlayingInfo;
	private MyReceiver receiver = new MyReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_record);
		initTitleBar();
		// 隐藏首页的新录音提示
		sendBroadcast(new Intent(Constant.ACTION_HIDE_SOUND_RECORD));

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Completion clears the playing item so its button switches back to play.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayingInfo = null;
				mAdapter.notifyDataSetChanged();
			}
		});

		fView(R.id.record_btn).setOnClickListener(this);
		ListView listView = (ListView) fView(R.id.listview);
		listView.setEmptyView(fView(R.id.empty_tv));
		mAdapter = new CommonAdapter<SoundRecordInfo>(this, mList, R.layout.item_sound_record) {
			@Override
			public void convert(ViewHolder holder, final SoundRecordInfo item) {
				holder.setTextView(R.id.start_time_tv, item.getStarttime());
				holder.setTextView(R.id.sound_time_tv, getString(R.string.sound_time, item.getSoundtime()));
				Button btnPlay = holder.getButton(R.id.play_btn);
				// Compared by reference, so mPlayingInfo only matches an element of the current
				// mList.
				btnPlay.setText(item == mPlayingInfo ? R.string.stop : R.string.play);
				btnPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item == mPlayingInfo) {
							stopVoice();
						} else {
							// Tapping another item while one is playing just starts the new one;
							// playVoice resets the player first.
							downloadAndPlay(item);
						}
					}
				});
			}
		};
		listView.setAdapter(mAdapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.ACTION_SOUND_RECORD);
		registerReceiver(receiver, filter);
		getRecordList();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.record_btn) {
			startRecord();
		}
	}

	/**
	 * 下发开始录音指令
	 */
	private void startRecord() {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("devicetype", "2"));
		params.add(new HttpParam("content", ""));
		params.add(new HttpParam("command", Command.COMMAND_WATCH_RECORD_START.getCommand()));
		// The echo command is broadcast before the request is sent, so it goes out even if the
		// request then fails.
		sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra("command",
				Command.COMMAND_WATCH_RECORD_START.getEchoCommand()));
		NetWorkManager.getInstance().recordDevice(params, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						if ("0".equals(retCode)) {
							ToastUtils.showLong(SoundRecordActivity.this, R.string.sound_record_started);
						} else if (!TextUtils.isEmpty(message)) {
							ToastUtils.showLong(SoundRecordActivity.this, message);
						} else {
							ToastUtils.showLong(SoundRecordActivity.this, R.string.instruction_issued_fail);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(SoundRecordActivity.this, R.string.instruction_issued_fail);
					}
				} else {
					ToastUtils.showLong(SoundRecordActivity.this, R.string.instruction_issued_fail);
				}
			}
		});
	}

	private void getRecordList() {
		CommonHelper.showProgress(this, R.string.pulling_data);
		NetWorkManager.getInstance().querySoundRecord(mAck.sn, mAck.userId, new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data != null) {
					try {
						JSONObject jo = new JSONObject(new String(data));
						String retCode = jo.getString("retCode");
						String message = jo.getString("message");
						if ("0".equals(retCode)) {
							List<SoundRecordInfo> temp = HttpResultParser.parseSoundRecordInfo(jo.getString("data"));
							// Playback stops before the list is replaced, because the old
							// mPlayingInfo would match no new item.
							stopVoice();
							mList.clear();
							// A null parse result leaves the list empty, which shows the empty
							// view.
							if (temp != null) {
								mList.addAll(temp);
							}
							mAdapter.notifyDataSetChanged();
						} else {
							ToastUtils.showLong(SoundRecordActivity.this, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(SoundRecordActivity.this, R.string.load_fail);
					}
				} else {
					ToastUtils.showLong(SoundRecordActivity.this, R.string.load_fail);
				}
			}
		});
	}

	/**
	 * 先把录音下载到本地, 再播放
	 */
	private void downloadAndPlay(final SoundRecordInfo info) {
		DownladManager.getInstance(this).downloadVideo(info.getUrl(),
				new DownladManager.VideoCacheManagerDownLoadListener() {
					@Override
					public void onDownLoadSucceed() {
						// Each download calls playVoice on success; if several are pending, the
						// last one to finish is the one that plays.
						playVoice(info);
					}

					@Override
					public void onDownLoadFailure() {
						ToastUtils.showLong(SoundRecordActivity.this, R.string.load_fail);
					}

					@Override
					public void onDonwLoading(int progress) {
					}
				});
	}

	private void playVoice(SoundRecordInfo info) {
		try {
			// reset allows a new data source to be set, whatever state the previous playback left
			// the player in.
			mMediaPlayer.reset();
			// Plays the local cached file derived from the URL, which the download must already
			// have written.
			mMediaPlayer.setDataSource(MediaUitl.getNetworkVoicePath(this, info.getUrl()));
			// prepare runs synchronously and blocks the calling thread until the file is ready.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mPlayingInfo = info;
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure nothing is marked as playing, and the list still refreshes below.
			mPlayingInfo = null;
			ToastUtils.showLong(this, R.string.play_fail);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void stopVoice() {
		try {
			// isPlaying and stop can throw IllegalStateException depending on player state; the
			// playing mark is cleared below either way.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		mPlayingInfo = null;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 手表录音结束的推送：刷新列表
	 */
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Constant.ACTION_SOUND_RECORD.equals(intent.getAction())) {
				// The home-page prompt is hidden again because the new recording is being shown on
				// this screen.
				sendBroadcast(new Intent(Constant.ACTION_HIDE_SOUND_RECORD));
				getRecordList();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Closed first in case the progress dialog from getRecordList is still open.
		CommonHelper.closeProgress();
		super.onDestroy();
		unregisterReceiver(receiver);
		// Released last, after the receiver that can start a reload has been unregistered; the
		// player is unusable after this.
		mMediaPlayer.release();
	}

	private void initTitleBar() {
		((TextView) fView(R.id.title_tv)).setText(R.string.sound_record);
		fView(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
