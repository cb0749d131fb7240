/*
 * Publishes a task to a wishing tree, either as text typed into a dialog or as a voice clip
 * recorded by holding a button, with a reward count of 1 or 2. The confirm button sends text
 * straight to addTask, while voice goes through uploadFile first and the returned URL is passed
 * through submitVoiceTask to addTask. Recording is split between PressToSpeakListen, which starts,
 * cancels and stops the VoiceRecorder, and micImageHandler, which is given to the recorder and
 * handles the animation frames and a finished file path. The shared fields voiceLocPath, voiceUrl,
 * isFirst and isUploading link these steps and block repeated submits or uploads.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.WishTreeTaskBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Command;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.FileUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.quarirex.vbaby.utils.record.VoiceRecorder;
import com.quarirex.vbaby.view.MultiLayoutRadioGroup;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布任务
 */
public class ReleaseTaskActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Alias of the activity, used inside anonymous callbacks where this would be the inner object.
	 */
	private Context context = this;
	private AudioManager audioManager;
	private MultiLayoutRadioGroup rgTask;
	private TextView tvTaskContent;
	private Button btnVoiceRecord;
	private Button btnVoicePlay;
	private MultiLayoutRadioGroup rgAward;
	/**
	 * Taken from the launching intent's "wishingTreeId" extra and sent unchanged with every task.
	 */
	private String wishingTreeId;
	private MediaPlayer mMediaPlayer;
	/**
	 * Submit guard: addTask only sends while this is true. It is cleared when a request goes out
	 * and set back only on a failed response, so repeated confirm taps send one request.
	 */
	private boolean isFirst = true;
	/**
	 * A null or empty value means there is nothing to play or upload; resetVoice clears it and
	 * deletes the file.
	 */
	private String voiceLocPath;// 语音本地路径
	private View mRecordAnimationV;// 动画效果
	private ImageView micImage;
	private TextView recordingHint;
	/**
	 * Set by a successful upload; once set, confirm submits with it instead of uploading again.
	 */
	private String voiceUrl;// 语音地址
	private Drawable[] micImages;
	private VoiceRecorder voiceRecorder;// 语音封装类
	private PowerManager.WakeLock wakeLock;// 唤醒锁，录音期间保持屏幕常亮

	/**
	 * Handled on the main thread: what 1 carries a frame index in arg1 for the mic animation, and
	 * what 2 carries a finished file path in obj.
	 */
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 录语音界面切换
			case 1:
				int index = msg.arg1;
				// Valid frames are 0 to 13 for the 14 drawables, so for example arg1 14 is ignored
				// instead of throwing.
				if (index > -1 && index < micImages.length) {
					micImage.setImageDrawable(micImages[msg.arg1]);
				}
				break;
			// 已录完
			case 2:
				// Undoes what an accepted press set up (pressed look, animation, wake lock), then
				// shows playback for the new file.
				btnVoiceRecord.setPressed(false);
				mRecordAnimationV.setVisibility(View.INVISIBLE);
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				voiceLocPath = (String) msg.obj;
				btnVoicePlay.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_task);
		initTitleBar();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		wishingTreeId = getIntent().getStringExtra("wishingTreeId");
		rgTask = (MultiLayoutRadioGroup) fView(R.id.task_rg);
		tvTaskContent = (TextView) fView(R.id.task_content_tv);
		tvTaskContent.setOnClickListener(this);
		btnVoiceRecord = (Button) fView(R.id.voice_record_btn);
		// Recording stays disabled until the voice radio button is checked; see taskListener.
		btnVoiceRecord.setEnabled(false);
		btnVoiceRecord.setOnTouchListener(new PressToSpeakListen());
		btnVoicePlay = (Button) fView(R.id.voice_play_btn);
		btnVoicePlay.setOnClickListener(this);
		rgAward = (MultiLayoutRadioGroup) fView(R.id.award_rg);
		rgTask.setOnCheckedChangeListener(taskListener);
		rgAward.setOnCheckedChangeListener(awardListener);
		fView(R.id.confirm_btn).setOnClickListener(this);
		mRecordAnimationV = fView(R.id.recording_container);
		micImage = (ImageView) fView(R.id.mic_image);
		recordingHint = (TextView) fView(R.id.recording_hint);
		init();
	}

	private void init() {
		// One player for the whole screen, reused through reset in playVoice and released in
		// onDestroy.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() // 设置监听器监听音乐播放结束时执行的操作
				{
					@Override
					public void onCompletion(MediaPlayer mp) {
						btnVoicePlay.setBackgroundResource(R.drawable.sound_play_btn);
					}
				});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				btnVoicePlay.setBackgroundResource(R.drawable.sound_play_btn);
				// Returning false lets MediaPlayer also call the completion listener; both restore
				// the play icon.
				return false;
			}
		});
		voiceRecorder = new VoiceRecorder(micImageHandler);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tasklock");
		// 录音动画资源
		micImages = new Drawable[] {
				getResources().getDrawable(R.drawable.record_animate_01),
				getResources().getDrawable(R.drawable.record_animate_02),
				getResources().getDrawable(R.drawable.record_animate_03),
				getResources().getDrawable(R.drawable.record_animate_04),
				getResources().getDrawable(R.drawable.record_animate_05),
				getResources().getDrawable(R.drawable.record_animate_06),
				getResources().getDrawable(R.drawable.record_animate_07),
				getResources().getDrawable(R.drawable.record_animate_08),
				getResources().getDrawable(R.drawable.record_animate_09),
				getResources().getDrawable(R.drawable.record_animate_10),
				getResources().getDrawable(R.drawable.record_animate_11),
				getResources().getDrawable(R.drawable.record_animate_12),
				getResources().getDrawable(R.drawable.record_animate_13),
				getResources().getDrawable(R.drawable.record_animate_14) };
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			// Any other group state, including nothing checked, takes the voice path.
			if (rgTask.getCheckedRadioButtonId() == R.id.text_task_rb) {
				submitTextTask();
			} else {
				// 若未上传，则先上传再添加任务，若已上传，则直接提交，若无语音文件，则提示用户录音
				if (TextUtils.isEmpty(voiceUrl)) {
					if (!TextUtils.isEmpty(voiceLocPath)) {
						uploadFile(voiceLocPath);
					} else {
						ToastUtils.showLong(context, R.string.tback_file_null);
					}
				} else {
					// Reusing voiceUrl means a retry after a failed addTask skips the upload.
					submitVoiceTask(voiceUrl);
				}
			}
			break;
		case R.id.task_content_tv:
			// Taps on the content view open the editor only for text tasks.
			if (rgTask.getCheckedRadioButtonId() == R.id.text_task_rb) {
				showTaskEditDialog(tvTaskContent);
			}
			break;
		case R.id.voice_play_btn:
			if (mMediaPlayer != null) {
				boolean isPlaying = false;
				try {
					// isPlaying can throw IllegalStateException in some player states; an
					// exception counts as not playing, so a tap tries playback.
					isPlaying = mMediaPlayer.isPlaying();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isPlaying) {
					stopVoice();
				} else {
					playVoice();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 任务编辑框
	 * 
	 * @param tv
	 */
	private void showTaskEditDialog(final TextView tv) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_edittext, null);
		final EditText edit = (EditText) view.findViewById(R.id.dialog_edit);
		edit.setHint(R.string.entry_task);
		// Prefilled with the current text, so editing keeps the previous entry.
		edit.setText(tv.getText().toString());
		final AlertDialog builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
		view.findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = edit.getText().toString();
				// Up to 15 characters are accepted, so an empty entry also closes the dialog;
				// emptiness is checked later in submitTextTask. A 16-character entry keeps the
				// dialog open and shows a toast.
				if (text != null && text.length() <= 15) {
					tv.setText(text);
					builder.dismiss();
				} else {
					ToastUtils.showLong(context, R.string.task_length_limit);
				}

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

	/**
	 * 提交文字任务
	 */
	private void submitTextTask() {
		String content = tvTaskContent.getText().toString();
		if (TextUtils.isEmpty(content)) {
			ToastUtils.showLong(this, R.string.entry_task);
			return;
		}
		String awardCount;
		// The reward is "1" only when award1 is checked; award2 or no selection gives "2".
		if (rgAward.getCheckedRadioButtonId() == R.id.award1_rb) {
			awardCount = "1";
		} else {
			awardCount = "2";
		}
		// Text tasks send an empty voiceUrl and voice tasks an empty content, so the server gets
		// the same seven fields either way.
		int type = WishTreeTaskBean.TASK_TYPE_TEXT;
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("userId", String.valueOf(mAck.userId)));
		params.add(new HttpParam("wishingTreeId", wishingTreeId));
		params.add(new HttpParam("type", String.valueOf(type)));
		params.add(new HttpParam("content", content));
		params.add(new HttpParam("voiceUrl", ""));
		params.add(new HttpParam("awardCount", awardCount));
		addTask(params);
	}

	/**
	 * 提交语音任务
	 * 
	 * @param path
	 */
	private void submitVoiceTask(String path) {
		String awardCount;
		if (rgAward.getCheckedRadioButtonId() == R.id.award1_rb) {
			awardCount = "1";
		} else {
			awardCount = "2";
		}
		int type = WishTreeTaskBean.TASK_TYPE_VOICE;
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", mAck.sn));
		params.add(new HttpParam("userId", String.valueOf(mAck.userId)));
		params.add(new HttpParam("wishingTreeId", wishingTreeId));
		params.add(new HttpParam("type", String.valueOf(type)));
		params.add(new HttpParam("content", ""));
		params.add(new HttpParam("voiceUrl", path));
		params.add(new HttpParam("awardCount", awardCount));
		addTask(params);
	}

	/**
	 * 添加任务
	 */
	private void addTask(List<HttpParam> params) {
		if (isFirst) {
			// Cleared before anything else so taps during the request are dropped. The broadcast
			// below goes out on each attempt, before the server answers.
			isFirst = false;
			// 发送广播到service,向手表发送指令
			sendBroadcast(new Intent("LvMeng_trigger_instruct_issued").putExtra(
					"command", Command.COMMAND_WATCH_TREE_PUSH_TASK.getEchoCommand()));
			NetWorkManager.getInstance().addTask(params, new NetResult() {

				@Override
				public void onResult(int callingId, int reNet, byte[] data) {
					if (null != data) {
						JSONObject jo;
						try {
							jo = new JSONObject(new String(data));
							String retCode = jo.getString("retCode");
							String message = jo.getString("message");
							// retCode is read as a string and matched against "0". Success returns
							// RESULT_OK to the caller and closes the screen, so isFirst is not
							// restored.
							if ("0".equals(retCode)) {
								setResult(RESULT_OK);
								finish();
							} else {
								ToastUtils.showLong(context, message);
								CommonHelper.closeProgress();
								isFirst = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							CommonHelper.closeProgress();
							isFirst = true;
						}
					} else {
						CommonHelper.closeProgress();
						isFirst = true;
					}
				}
			});
		}
	}

	/**
	 * Blocks a second upload while one is pending; the callback clears it first, whatever the
	 * outcome.
	 */
	private boolean isUploading = false;

	private void uploadFile(String filePath) {
		if (isUploading) {
			ToastUtils.showLong(context, R.string.file_uploading);
		} else {
			isUploading = true;
			CommonHelper.showProgress(this, R.string.file_uploading);
			// On retCode 0 the "url" field is stored and the task is submitted straight away, so
			// one confirm tap both uploads and submits.
			NetWorkManager.getInstance().upload("p_appVoice", filePath, String.valueOf(mAck.userId),
					new NetResult() {
						@Override
						public void onResult(int callingId, int reNet, byte[] data) {
							CommonHelper.closeProgress();
							isUploading = false;
							if (null != data) {
								try {
									JSONObject obj = new JSONObject(new String(data));
									int retCode = obj.getInt("retCode");
									if (retCode == 0) {
										voiceUrl = obj.getString("url");
										submitVoiceTask(voiceUrl);
									} else {
										// voiceUrl stays empty here, so the next confirm uploads
										// the local file again.
										ToastUtils.showLong(context, R.string.upload_fail);
									}
								} catch (JSONException e) {
									// No message is shown for a parse error, but isUploading is
									// already cleared, so confirm can be retried.
									e.printStackTrace();
								}
							} else {
								ToastUtils.showLong(context, R.string.upload_fail);
							}
						}
					});
		}
	}

	/**
	 * Switching type discards the other type's input. Text mode deletes the recording and clears
	 * both paths; voice mode empties the text and enables recording.
	 */
	MultiLayoutRadioGroup.OnCheckedChangeListener taskListener = new MultiLayoutRadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(MultiLayoutRadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.text_task_rb:
				resetVoice();
				btnVoiceRecord.setEnabled(false);
				break;
			case R.id.voice_task_rb:
				tvTaskContent.setText(null);
				btnVoiceRecord.setEnabled(true);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Neither branch does anything; the reward is read from rgAward at submit time.
	 */
	MultiLayoutRadioGroup.OnCheckedChangeListener awardListener = new MultiLayoutRadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(MultiLayoutRadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.award1_rb:

				break;
			case R.id.award2_rb:

				break;
			default:
				break;
			}
		}
	};

	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.release_task);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReleaseTaskActivity.this.finish();
			}
		});
	}

	/**
	 * Called whatever the player state (before recording, from the play toggle, from onDestroy),
	 * so failures are only logged. If stop throws, the icon is left as it is.
	 */
	private void stopVoice() {
		try {
			mMediaPlayer.stop();
			btnVoicePlay.setBackgroundResource(R.drawable.sound_play_btn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playVoice() {
		try {
			// Plays only the local recording, never voiceUrl, and does nothing without one.
			if (!TextUtils.isEmpty(voiceLocPath)) {
				// reset returns the reused player to idle so setDataSource is allowed. prepare is
				// synchronous, so start can follow at once.
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(voiceLocPath);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				btnVoicePlay.setBackgroundResource(R.drawable.sound_stop_btn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重置默认语音状态
	 */
	private void resetVoice() {
		// Clearing voiceUrl too forces a fresh upload for the next recording.
		btnVoicePlay.setVisibility(View.INVISIBLE);
		FileUtils.getInstance().delFile(voiceLocPath);
		voiceLocPath = null;
		voiceUrl = null;
	}

	@Override
	protected void onDestroy() {
		// Stop first, then release the native player; the instance must not be used after this.
		stopVoice();
		mMediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * 按住说话的录音触摸监听
	 */
	class PressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 若未录音，才可点击。
				if (!voiceRecorder.isRecording()) {
					// Runs before the timing check, so any press while idle drops the earlier
					// recording.
					resetVoice();
					pressAccepted = true;
					// Presses within 400 ms of the last release that ended a recording are
					// rejected. For example, release at 1000 ms and press at 1300 ms gives 300 <
					// 400, so pressAccepted is false and MOVE and UP do nothing for this press.
					if (System.currentTimeMillis() - currentTime < 400) {
						pressAccepted = false;
						break;
					}
					pressAccepted = true;
					// 检测sd是否可用
					if (!FileUtils.isExitsSdcard()) {
						ToastUtils.showLong(context, R.string.record_need_sdcard);
						// No lock or file has been taken yet, so nothing needs undoing.
						return false;
					}
					try {
						v.setPressed(true);
						wakeLock.acquire();
						stopVoice();
						mRecordAnimationV.setVisibility(View.VISIBLE);
						// 设置提示文字及背景
						recordingHint.setText(getString(R.string.move_up_to_cancel));
						recordingHint.setBackgroundColor(Color.TRANSPARENT);
						// 开启录音
						long curTime = System.currentTimeMillis();
						// Names the file after the start time, to the second, with an .amr
						// extension in the directory from MediaUitl.getLocalVoicePath.
						String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(curTime);
						voiceLocPath = MediaUitl.getLocalVoicePath(context) + fileName + ".amr";
						File saveFilePath = new File(voiceLocPath);
						// The file exists before the recorder is started on it.
						saveFilePath.createNewFile();
						voiceRecorder.startRecording(saveFilePath, context);
					} catch (Exception e) {
						e.printStackTrace();
						// 录音启动失败解锁，并停止录音。
						v.setPressed(false);
						if (wakeLock.isHeld())
							wakeLock.release();
						if (voiceRecorder != null)
							voiceRecorder.discardRecording();
						mRecordAnimationV.setVisibility(View.INVISIBLE);
						ToastUtils.showLong(context, R.string.record_fail);
					}
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (voiceRecorder.isRecording() && pressAccepted) {
					// getY is relative to the button, so a negative value means the finger is
					// above its top edge; the hint flips each time the finger crosses it.
					if (event.getY() < 0) {
						// 上划取消录音
						recordingHint.setText(getString(R.string.release_to_cancel));
						recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
					} else {
						recordingHint.setText(getString(R.string.move_up_to_cancel));
						recordingHint.setBackgroundColor(Color.TRANSPARENT);
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (voiceRecorder.isRecording()) {
					// Timestamp for the 400 ms check, taken on every release that ends a
					// recording, accepted or not.
					currentTime = System.currentTimeMillis();
					if (pressAccepted) {
						v.setPressed(false);
						mRecordAnimationV.setVisibility(View.INVISIBLE);
						// isHeld is checked because releasing a lock that is not held throws.
						if (wakeLock.isHeld()) {
							wakeLock.release();
						}

						// Same rule as MOVE: releasing above the top edge discards the recording
						// and clears both paths.
						if (event.getY() < 0) {
							// 上划取消录音
							voiceRecorder.discardRecording();
							resetVoice();
						} else {
							// 正常录制，结束
							int length = voiceRecorder.stopRecoding();
							Log.i(TAG, "record length:" + length);
							if (length > 0) {
								// A positive length keeps the recorder's own file path, replacing
								// the one built at press time.
								voiceLocPath = voiceRecorder.getVoiceFilePath();
								btnVoicePlay.setVisibility(View.VISIBLE);
							} else {
								// 由于无录音权限导致的录音过短
								if (length == -1011) {
									ToastUtils.showLong(context, R.string.dont_have_record_permission);
									resetVoice();
									return true;
								}
								// 正常录制，但时间过短。
								if (length <= 0) {
									ToastUtils.showLong(context, R.string.record_time_short);
									resetVoice();
									return true;
								}
							}
						}
					}
				}
				return true;
			default:
				// Other actions, such as cancel, clean up only for an accepted press; a rejected
				// press falls through to the final return true.
				if (!pressAccepted)
					break;
				mRecordAnimationV.setVisibility(View.INVISIBLE);
				if (wakeLock.isHeld())
					wakeLock.release();
				if (voiceRecorder != null)
					voiceRecorder.discardRecording();
				return false;
			}
			return true;
		}

	}

	/**
	 * Set on each ACTION_DOWN; MOVE, UP and other actions act only while it is true.
	 */
	private boolean pressAccepted;
	/**
	 * 0 means no recording has ended yet, so the first press always passes the 400 ms check.
	 */
	private long currentTime = 0;
}
