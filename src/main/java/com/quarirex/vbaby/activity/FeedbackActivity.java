/*
 * Collects a feedback message with a callback preference, up to a few pictures and one short voice
 * clip, then sends it to the server. Pictures come from the camera or gallery through
 * onActivityResult, and the voice clip is recorded while the sound button is held down; each
 * becomes a TeampFile in filePaths. Submitting starts a chain on mHandler: each unsent file is
 * uploaded in turn, and the server URL of each is kept on its TeampFile. Once every file is
 * uploaded, sendFeedBack posts the text and the URLs in params.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.FileUtils;
import com.quarirex.vbaby.utils.PathUtil;
import com.quarirex.vbaby.utils.PictureUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.quarirex.vbaby.utils.record.RecordListener;
import com.quarirex.vbaby.utils.record.Recorder;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈Activity
 * 可添加图片和录音，点击其中一张图片，会以大图显示。<br>
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "FeedbackActivity";
	private Button cancel;
	private Button ok;
	private EditText m_content;
	private LinearLayout fbackLayout;
	private RadioGroup fbackRg;
	/**
	 * Callback preference sent as isCallback: "1" for the return-visit radio button, "2" for the
	 * other; it starts as "1".
	 */
	private String return_visit = "1";
	/**
	 * Request parameters for sendFeedBack, kept one entry per name by AddHttParam.
	 */
	List<HttpParam> params = new ArrayList<HttpParam>();
	private String voiceUrl = "";
	/**
	 * Files waiting to go with the feedback, in the order they were added; state marks which ones
	 * are already uploaded.
	 */
	private List<TeampFile> filePaths = new ArrayList<TeampFile>();
	private View fback_sound_ll;
	private Button btnSound;
	private Button btnPlay;
	private Button btnDel;
	private Recorder mRecorder;
	private ImageView mRecordingAnimationIV;
	private View mRecordAnimationV;
	private String media_path;
	private MediaPlayer mMediaPlayer;
	/**
	 * Handler message: upload the next unsent file, or finish the chain if none is left.
	 */
	private static final int TYPE_UPLOAD = 1;
	
	/**
	 * Handler message: all files are uploaded, so send the feedback request.
	 */
	private static final int TYPE_UPLOAD_COMPLIRE = 2;
	
	Handler mHandler;
	private TextView timeTv;
	private ImageView ivShow;
	private View vShow;
	private View vAddPic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setupViews();
		mRecorder = Recorder.getInstance();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopVoice();
			}
		});

		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				
				stopVoice();
				return false;
			}
		});
		
		// Bound to the main looper, so walking filePaths and calling sendFeedBack always happen on
		// the UI thread, including the steps posted from upload callbacks.
		mHandler = new Handler(getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case TYPE_UPLOAD:
					// Picks the first file whose state is false. Files uploaded in an earlier,
					// failed submit keep state true and are skipped on a retry.
					TeampFile current = null;
					for(TeampFile _current : filePaths){
						if( !_current.state ){
							current = _current;
							break;
						}
					}
					if( current != null ){
						// uploadFile sends TYPE_UPLOAD again only on success, so one failure ends
						// the chain until the user submits again.
						uploadFile(current);
					}else{
						mHandler.sendEmptyMessage(TYPE_UPLOAD_COMPLIRE);
					}
					break;
				case TYPE_UPLOAD_COMPLIRE:
					sendFeedBack();
					break;
				}
			}
		};
	}

	/**
	 * @Return void
	 * @Title: setupViews
	 * @Description: 初始化view，设置点击监听
	 */
	public void setupViews() {
		cancel = (Button) findViewById(R.id.left_back_btn);
		ok = (Button) findViewById(R.id.more_yjfk_ok);
		m_content = (EditText) findViewById(R.id.more_yjfk_content);
		
		vShow = fView(R.id.show_iv_v);
		vShow.setOnClickListener(this);
		ivShow = (ImageView) fView(R.id.imageView);
		fbackLayout = (LinearLayout)findViewById(R.id.fback_layout);
		vAddPic = fView(R.id.fback_add_img);
		btnSound = (Button)findViewById(R.id.fback_sound_btn);
		fbackRg = (RadioGroup)findViewById(R.id.fback_rg);
		mRecordAnimationV = findViewById(R.id.record_microphone_view);
		mRecordingAnimationIV = (ImageView) findViewById(R.id.record_animation_view);
		timeTv = (TextView) fView(R.id.record_time_tv);
		btnSound.setOnTouchListener(this);
		fback_sound_ll = fView(R.id.fback_sound_ll);
		btnPlay = (Button)fView(R.id.fback_play_btn);
		btnPlay.setOnClickListener(this);
		btnDel = (Button)fView(R.id.fback_del_btn);
		btnDel.setOnClickListener(this);
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
		((TextView) findViewById(R.id.title_tv))
				.setText(R.string.feedback);
		
		fbackRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.return_visit_rb:
					return_visit = "1";
					break;
				case R.id.unreturn_visit_rb:
					return_visit = "2";
					break;
				
				default:
					break;
				}
				// Updates isCallback in params at once; sendFeedBack clears params and adds
				// return_visit again anyway.
				AddHttParam("isCallback", return_visit);
			}
		});
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_back_btn:
			finish();
			break;
		case R.id.fback_add_img:
			// The add button only opens the picker while the picture row has fewer than 3
			// children; addPic hides the button at the same limit.
			if (fbackLayout.getChildCount() < 3) {
				choicePic();
			}
			break;
		case R.id.fback_play_btn:
			if( mMediaPlayer != null ){
				if( isPlaying() ){
					stopVoice();
				}else{
					playVoice();
				}
			}
			break;
		case R.id.fback_del_btn:// 删除
			// Deletes the latest recorded file and clears both the path and voiceUrl. The panel's
			// tag holds the TeampFile made by stopRecord, so the voice entry leaves filePaths too.
			deleteFile(saveFilePath);
			media_path = null;
			voiceUrl = null;
			fback_sound_ll.setVisibility(View.GONE);
			TeampFile tf = (TeampFile) fback_sound_ll.getTag();
			filePaths.remove(tf);
			break;
		case R.id.more_yjfk_ok:
			String  content =  m_content.getText().toString();
			// Rejects the submit only when the text is empty and no file is attached; either one
			// alone is enough.
			if (TextUtils.isEmpty(content)&&filePaths.size() <= 0) {
				ToastUtils.showLong(this,R.string.set_feedback_null_forbidden );
				return;
			}
			CommonHelper.showProgress(this,getString(R.string.uploading_feedback));
			// Starts the upload chain; the progress shown above is closed by the last network
			// callback or by onPause.
			mHandler.sendEmptyMessage(FeedbackActivity.TYPE_UPLOAD);

			break;
		case R.id.show_iv_v:
			vShow.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		
	}
	/**
	 * 反馈提交成功的弹窗
	 */
	private void showSuccDailog(){
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_message, null);
		TextView tv = (TextView) dialogView.findViewById(R.id.dialog_title);
		tv.setText(R.string.feedback_received_thankyou);
		Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button)dialogView.findViewById(R.id.dialog_cancel_btn);
		final AlertDialog builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setView(
				dialogView).create();
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				builder.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				builder.dismiss();
			}

		});
		builder.show();
	}
/**
 * 获取拍照图像存储地址
 */
	private String mHeadIconPath;
	/**
	 * Builds a new camera target path for each request, such as the image cache path followed by
	 * the current milliseconds and ".jpg". onActivityResult reads the same field back, so it must
	 * not change while the camera is open.
	 */
	public void choicePic(){
		StringBuffer sb = new StringBuffer(PathUtil.getImageCachePath(this));
		sb.append(System.currentTimeMillis());
		sb.append(".jpg");
		mHeadIconPath = sb.toString();
		if(mHeadIconPath!=null && mHeadIconPath.length()>0){
			CommonHelper.selectPictureDialog(this,getString(R.string.add_pic), mHeadIconPath);
		}
	}
	
	/**
	 * @Title onActivityResult
	 * @Description 相机或相册添加图片完毕后的回调
	 * @return void
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 如果是拍照
		if (requestCode == Constant.REQUEST_CODE_CAMERA) {
			if (resultCode == RESULT_OK) {
				try {
					File cameraFile = new File(mHeadIconPath);
					if (cameraFile != null && cameraFile.exists()) {
						addPic(cameraFile.getAbsolutePath());
					}
				} catch (Exception e) {
					ToastUtils.showLong(FeedbackActivity.this,R.string.photo_get_fail);
					e.printStackTrace();
				}
			}else{
				PictureUtil.deleteTempFile(mHeadIconPath);
			}
		} else if (requestCode == Constant.REQUEST_CODE_PICTURE) {// 如果是在手机选择图片
			if( data!=null ){
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					String picPath = CommonHelper.getPicPathByUri(FeedbackActivity.this,selectedImage);
					if( TextUtils.isEmpty(picPath) ){
						Toast toast = Toast
								.makeText(
										FeedbackActivity.this,
										R.string.cant_find_pictures,
										Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}else{
						addPic(picPath);
					}
				}
			}
		}
	}

	/**
	 * 添加图片到待上传列表并显示在界面上
	 * @param mPath
	 */
	private void addPic(String mPath){
		TeampFile temp = new TeampFile();
		String tempFilePath = PictureUtil.compressLocalPic(this, mPath);
		if( !TextUtils.isEmpty(tempFilePath) ){
			temp.filePath = tempFilePath;
		}else{
			temp.filePath = mPath;
		}
		temp.state = false;
		temp.type = "p_appPic";
		temp.url = null;
		filePaths.add(temp);
		
		String path = "file://" + mPath;
		
		
		
		// The row view carries its TeampFile as a tag, so the delete badge can remove the matching
		// upload entry.
		final View view = LayoutInflater.from(this).inflate(R.layout.fback_add_pic, null);
		view.setTag(temp);
		final ImageView iv = (ImageView)view.findViewById(R.id.fback_add_iv);
		if (!TextUtils.isEmpty(path)) {
				BitmapCacheManager.getInstance(this).loadImage(path,new BitmapCacheManager.RetrieveBitmapListener() {
					
					        @Override
							public void onBitmapRetrieve(Bitmap bitmap,String path) {
							  if (bitmap != null){
								   iv.setImageBitmap(bitmap);
								   // Keeping the bitmap on the ImageView's tag lets a tap show it
								   // full size without loading it again. A tap before loading ends
								   // does nothing.
								   iv.setTag(bitmap);
								}
							}
				});
		}
		view.findViewById(R.id.fback_del_iv).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						fbackLayout.removeView(view);
						TeampFile tf = (TeampFile) view.getTag();
						filePaths.remove(tf);
						// Shows the add button again once the row drops below the limit.
						if (fbackLayout.getChildCount() < 3) {
							vAddPic.setVisibility(View.VISIBLE);
						}
					}
				});
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bitmap bitmap = (Bitmap) v.getTag();
				if(bitmap != null){
					ivShow.setImageBitmap(bitmap);
					vShow.setVisibility(View.VISIBLE);
				}
			}
		});
		fbackLayout.addView(view, 0);
		if (fbackLayout.getChildCount() >= 3) {
			vAddPic.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The y position and isUp flag from the last ACTION_UP; mDuration is not changed in this
	 * class.
	 */
	float y;
	int mDuration = 0;
	boolean isUp = false;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			switch (event.getAction()) {
			// Pressing down starts a new clip. Any voice entries already in filePaths are removed
			// and their files deleted, so at most one clip is attached.
			case MotionEvent.ACTION_DOWN:
				List<TeampFile> tempList = new ArrayList<TeampFile>();
				for( TeampFile item : filePaths ){
					if("p_appVoice".equals(item.type)){
						tempList.add(item);
						FileUtils.getInstance().delFile(item.filePath);
					}
				}
				filePaths.removeAll(tempList);
				startRecord(System.currentTimeMillis());
				break;
			case MotionEvent.ACTION_UP:
				isUp = true;
				y = event.getY();
				stopRecord();
				break;
			
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returning false leaves the touch unconsumed, so the button still gets its normal press
		// handling.
		return false;
	}
	
	/**
	 * 开始录音
	 * @Title: startRecord 
	 */
	private void startRecord(final long startTime){
		try {
			mRecordAnimationV.setVisibility(View.VISIBLE);
			mRecordingAnimationIV
					.setImageResource(R.drawable.microphoe_animation_d);
			animationDrawable = (AnimationDrawable) mRecordingAnimationIV
					.getDrawable();
			animationDrawable.start();
			// Stops any playback before recording, and deletes the previous file if one is still
			// tracked.
			stopVoice();
			if (!TextUtils.isEmpty(media_path)) {
					deleteFile(saveFilePath);
			}
			// The file name is the current time down to the second plus ".amr", for example
			// 20240101120000.amr in the voice directory.
			media_path = PathUtil.getVoicePath(this) +  
					new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis())+".amr";
					saveFilePath = new File(media_path);
					saveFilePath.createNewFile();
			mRecorder.startRecord(new RecordListener() {
				@Override
				public void onStart() {
				}
				@Override
				public void onRecording(final int duration) {
					FeedbackActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Recording stops on its own once the reported duration reaches 30;
							// the label still shows that final value.
							if (duration >= 30) {
								stopRecord();
							}
							timeTv.setText(new StringBuilder().append(duration).append("s")
									.toString());
						}
					});
				}
				@Override
				public void onStop(String filePath, int duration) {
					// A clip under 1 second is discarded. Clearing media_path is what makes
					// stopRecord skip adding a voice entry.
					if(duration<1){
						ToastUtils.showLong(FeedbackActivity.this,R.string.tback_key_to_short);
						deleteFile(saveFilePath);
						media_path = null;
					}
				}
				@Override
				public void onCancelRecord() {

				}
			}, 
			saveFilePath
			,startTime);
		} catch (Exception e) {
			e.printStackTrace();
			mRecordAnimationV.setVisibility(View.GONE);
			ToastUtils.showLong(FeedbackActivity.this,R.string.fback_try_again);
		}
	}
	AnimationDrawable animationDrawable;
	
	/**
	 * 停止录音
	 * @Title: stopRecord 
	 */
	private void stopRecord(){
		mRecordAnimationV.setVisibility(View.GONE);
		if (animationDrawable!=null) {
			animationDrawable.stop();
		}
		mRecorder.stopRecord();
		// An empty media_path means onStop threw away a too-short clip, or no recording was
		// tracked; the playback panel is hidden and nothing is added.
		if (TextUtils.isEmpty(media_path)) {// 录音太短，文件已删除
			fback_sound_ll.setVisibility(View.GONE);
			return;
		}
		TeampFile temp = new TeampFile();
		temp.filePath = media_path;
		temp.state = false;
		temp.type = "p_appVoice";
		temp.url = null;
		filePaths.add(temp);
		// The panel keeps the entry as its tag so the delete button can remove this exact
		// TeampFile from filePaths.
		fback_sound_ll.setTag(temp);
		fback_sound_ll.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 播放录音
	 * @Title: playVoice 
	 */
	private void playVoice(){
		try {
			// reset() lets the same player be used for each playback after a stop or a completion.
			// Any failure leaves the play icon showing.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(media_path);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			btnPlay.setBackgroundResource(R.drawable.sound_stop_btn);
		
		} catch (Exception e) {
			e.printStackTrace();
			btnPlay.setBackgroundResource(R.drawable.sound_play_btn);
		}
	}
	
	/**
	 * 停止播放
	 * @Title: stopVoice 
	 */
	private void stopVoice(){
		
		// The button always goes back to the play icon, even when nothing was playing.
		if(mMediaPlayer!=null && isPlaying()){
			mMediaPlayer.stop();
		}
		
		btnPlay.setBackgroundResource(R.drawable.sound_play_btn);
	}
	
	/**
	 * 是否正在播放
	 * @Title: isPlaying 
	 */
	private boolean isPlaying(){
		// Any exception from the player's state query counts as not playing.
		boolean isPlaying = false;
		if(mMediaPlayer!=null){
			try {
				isPlaying = mMediaPlayer.isPlaying();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		return isPlaying;
	}
	
	@Override
	protected void onDestroy() {
		stopVoice();
		// The player is created once in onCreate and released here, after playback is stopped.
		mMediaPlayer.release();
		super.onDestroy();
	}

	private File saveFilePath;
    
	/**
	 * Uploads one file under its type tag. On a JSON reply with retCode 0, it stores the returned
	 * URL, marks the file as sent, and moves the chain on. Any other reply, a null body or bad
	 * JSON closes the progress and stops the chain.
	 */
	private void uploadFile(final TeampFile temp){
		Log.i(TAG, "正在上传对讲音频文件...");
		Log.i(TAG, "文件本地路径：" + temp.filePath);
		String userId = String.valueOf(mAck.userId);
		NetWorkManager.getInstance().upload(temp.type,temp.filePath,userId,
				new NetResult() {
			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(new String(data));
						int retCode = obj.getInt("retCode");
						if (retCode == 0) {
							temp.url = obj.getString("url");
							temp.state = true;
							mHandler.sendEmptyMessage(FeedbackActivity.TYPE_UPLOAD);
						} else {
							CommonHelper.closeProgress();
							ToastUtils.showLong(FeedbackActivity.this,R.string.upload_fail);
						}
					} catch (JSONException e) {
						CommonHelper.closeProgress();
						e.printStackTrace();
						ToastUtils.showLong(FeedbackActivity.this,R.string.upload_fail);
					}
				} else {
					CommonHelper.closeProgress();
					ToastUtils.showLong(FeedbackActivity.this,R.string.upload_fail);
				}
				// 删除压缩生成的临时图片
				if("p_appPic".equals(temp.type)){
					if ( temp.filePath.contains(PictureUtil.COMPRESS_TEMP_FILE_NAME)) {
						FileUtils.getInstance().delFile(temp.filePath);
					}
				}
			}
		});
	}
	
	
	private boolean deleteFile(File file){
		// Returns false for a null file instead of throwing.
		return file != null ? file.delete() : false;
	}
	
	/**
	 * Resolves a content URI through the media DATA column. When the query gives no cursor, the
	 * URI's own path is treated as a file path, and a missing file shows a centered toast. A
	 * literal "null" string from the column counts as missing.
	 */
	private void addPicByUri(Uri selectedImage){
		Cursor cursor = getContentResolver().query(selectedImage,
				null, null, null, null);
		String affirmFileExist = getResources().getString(
				R.string.affirm_file_exist);
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor
					.getColumnIndex(Media.DATA);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			if (picturePath != null && !picturePath.equals("null")) {
				addPic(picturePath);
			} else {
				Toast toast = Toast
						.makeText(
								this,
								affirmFileExist,
								Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else {
			File file = new File(
					selectedImage.getPath());
			if (!file.exists()) {
				Toast toast = Toast
						.makeText(
								this,
								affirmFileExist,
								Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				addPic(file.getAbsolutePath());
			}
		}
	}
	/**
	 * 上传信息到服务器
	 */
	private  void sendFeedBack () {

		
			// Rebuilds params from scratch each time, so values from an earlier attempt do not
			// carry over.
			params.clear();
			AddHttParam("userId",String.valueOf(mAck.userId));
			AddHttParam("nickName",mAck.nickName);
			AddHttParam("deviceType","2");
			AddHttParam("isCallback",return_visit);
			AddHttParam("mobile",mAck.mobileNo);
			String content =  m_content.getText().toString();
			if (TextUtils.isEmpty(content)&&filePaths.size() <= 0) {
				Toast toast = Toast
						.makeText(
								FeedbackActivity.this,
								getResources()
										.getString(
												R.string.set_feedback_null_forbidden),
								Toast.LENGTH_SHORT);
				toast.show();
				return;
			}else {
				List<String> picList = new ArrayList<String>();
				// Each non-picture entry overwrites voiceUrl, so the last voice entry's URL is the
				// one sent. With no voice entry, voiceUrl keeps its current value.
				for( TeampFile temp : filePaths ){
					if("p_appPic".equals(temp.type)){
						picList.add(temp.url);
					}else{
						voiceUrl = temp.url;
					}
				}
				String picUrl = "";
				// Exactly two picture URLs are joined as "a,b". With any other non-zero count,
				// only the first URL is sent, and with none picUrl stays empty.
				if( picList.size() > 0  ){
					if (picList.size()==2) {
						picUrl = picList.get(0)+","+picList.get(1);
					}else {
						picUrl = picList.get(0);
					}
				}
				
				AddHttParam("picUrl",picUrl);
				AddHttParam("voiceUrl",voiceUrl);
				AddHttParam("remark",content);
				//发送反馈信息
				NetWorkManager.getInstance().sendFeedBackMsg(params, new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						CommonHelper.closeProgress();
						if(data!= null){
							try {
								// retCode is read as a string, so a numeric 0 in the reply also
								// matches "0". A bad body is only logged, and the screen stays
								// open.
								String retCode = new JSONObject(new String(data)).getString("retCode");
								if("0".equals(retCode)){
									ToastUtils.showLong(FeedbackActivity.this,R.string.feedback_received_thankyou);
									finish();
								}else{
									ToastUtils.showLong(FeedbackActivity.this,R.string.request_send_fail);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							ToastUtils.showLong(FeedbackActivity.this,R.string.request_error);
						}
					}
				});
				
			}
		} 
		
		/**
		 * Updates every existing entry with the same name, or adds a new one when none exists, so
		 * a name appears only once when added only through here.
		 */
		private void AddHttParam(String key,String value){
			boolean hasAdd= false;
			for (int i = 0; i < params.size(); i++) {
				HttpParam temp = params.get(i);
				if(temp.getName().equals(key)){
					hasAdd = true;
					temp.setValue(value);
				}
			}
			
			if(!hasAdd){
				params.add(new HttpParam(key,value));
			}
			
		}
		
		/**
		 * One attachment. type is "p_appPic" or "p_appVoice", state becomes true after a
		 * successful upload, and url holds the address the server returned.
		 */
		class TeampFile{
			String filePath;
			String type;
			boolean state;
			String url;
		}
		@Override
		protected void onPause() {
			
			super.onPause();
			// Closes any upload progress when the screen is left, so no dialog outlives it.
			CommonHelper.closeProgress();
		}
}
