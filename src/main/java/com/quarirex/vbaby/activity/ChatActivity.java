/*
 * Runs a voice-and-text chat screen for the device and user held in mAck, backed by a local
 * database (TalkBackDBOper) and server calls (NetWorkManager). Messages come from local history
 * pages read on a worker thread, from the server's offline queue, from "LvMeng_action_talk_back"
 * broadcasts and from the user's own typing or recording, and all of them reach mList only through
 * the main-thread handler, which merges them, drops duplicates, sorts by date and refreshes the
 * ListView. An outgoing voice note is recorded to an .amr file and stored with upload status 0.
 * The file is then uploaded and posted to the server with the returned url, which ends with status
 * 2 on success or 1 on failure. One MediaPlayer plays notes, routed by a saved speaker preference,
 * and the audio mode found at start is restored afterwards.
 */
package com.quarirex.vbaby.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarirex.vbaby.App;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.ChatAdapter;
import com.quarirex.vbaby.adapter.ExpressionAdapter;
import com.quarirex.vbaby.adapter.ExpressionPagerAdapter;
import com.quarirex.vbaby.database.TalkBackDBOper;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.entity.LocationInfo;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.FileUtils;
import com.quarirex.vbaby.utils.SmileUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.quarirex.vbaby.utils.record.VoiceRecorder;
import com.quarirex.vbaby.view.ExpandGridView;
import com.quarirex.vbaby.view.PasteEditText;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ChatAdapter.MyMediaPlayerListener so that rows in the list can start and stop
 * playback through mMediaPlay and mMediaStop.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, ChatAdapter.MyMediaPlayerListener {
    private static final String TAG = "ChatActivity";
    private Context context = this;

    /**
     * These are message codes for the main-thread handler. A batch goes in two steps:
     * WHAT_BATCH_PROCESS merges it into a snapshot and sorts it on a worker, then WHAT_BATCH_ADD
     * merges in anything added meanwhile and publishes the result.
     */
    private static final int WHAT_SINGLE_ADD = 1;
    private static final int WHAT_BATCH_ADD = 2;
    private static final int WHAT_SINGLE_DELE = 3;
    private static final int WHAT_BATCH_DELE = 4;
    private static final int WHAT_REFRESH_LIST = 5;
    private static final int WHAT_BATCH_PROCESS = 6;
    /**
     * This is posted after each local page load, so the "previous page" header is shown or hidden
     * using the totalPage value that load just wrote.
     */
    private static final int WHAT_LIST_HEADER_CONTROL = 555;

    /**
     * 上一页按钮
     */
    private View headerV;

    /**
     * 当前页
     */
    private int curPage = 1;
    /**
     * 总页数
     */
    private int totalPage = 0;
    /**
     * 设备对讲数据源
     */
    private List<ChatBean> mList = new ArrayList<ChatBean>();
    /**
     * Holds every voice message handed to uploadFile in this session. onDestroy writes each one
     * back to the database and turns any still at upload status 0 into 1, the same value the
     * failure paths set.
     */
    private List<ChatBean> mTempList = new ArrayList<ChatBean>();
    /**
     * UI
     */
    private ListView listView;
    /**
     * The adapter is built on the same mList instance, so every change to mList must happen on the
     * main thread and be followed by notifyDataSetChanged, which refreshUI does.
     */
    private ChatAdapter adapter;
    private View mRecordAnimationV;
    /**
     * It is created with micImageHandler, which receives its level frames (what 1) and
     * finished-recording messages (what 2).
     */
    private VoiceRecorder voiceRecorder;
    /**
     * This is a SCREEN_DIM wake lock. It is acquired when a recording starts, and every path that
     * ends a recording releases it only after checking isHeld.
     */
    private PowerManager.WakeLock wakeLock;

    private ImageView micImage;
    /**
     * There are fourteen animation frames; micImageHandler only shows indexes 0 to 13.
     */
    private Drawable[] micImages;
    private TextView recordingHint;

    private TextView tvNoData;
    /**
     * This parser for "yyyy-MM-dd HH:mm:ss" dates is used by the main-thread paths. sort runs on a
     * worker thread and builds its own instances instead, since SimpleDateFormat is not
     * thread-safe.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private InputMethodManager manager;
    /**
     * Holds the time of the last ACTION_UP that ended a recording. A new press within 400 ms of it
     * is rejected.
     */
    private long currentTime = 0;

    /**
     * Set on ACTION_DOWN. When it is false, ACTION_UP, ACTION_MOVE and other actions do nothing
     * for the current gesture.
     */
    private boolean pressAccepted;
    private App application;

    public static final String COPY_IMAGE = "VBABYIMG";

    private PasteEditText mEditTextContent;
    private Button btn_set_mode_keyboard;
    private LinearLayout btn_press_to_speak;
    private RelativeLayout edittext_layout;
    private Button btn_set_mode_voice;
    private Button btnSend;
    private List<String> reslist;
    private LinearLayout emojiIconContainer;
    private ViewPager expressionViewpager;
    private View vMore;
    /**
     * Holds the path of the file being recorded. uploadFile uploads this field rather than the
     * item's url, so it must still name the file of the message being uploaded.
     */
    private String media_path;

    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;
    /**
     * Private preferences whose key "state" stores the speaker choice. The default is true, which
     * means speaker.
     */
    private SharedPreferences speakerState;

    /**
     * True when the audio mode was MODE_NORMAL when this screen opened. resetAudioMode uses it to
     * put routing back the way it was.
     */
    private boolean SysSpeakerphone;
    /**
     * The user's playback choice. true routes through setModeNormal (speaker, ring stream) and
     * false through setInCallBySdk (earpiece, voice-call stream).
     */
    private boolean Speakerphone = true;
    private LinearLayout ll_btn_container;

    /**
     * The last location delivered by App through ACTION_LOCATION_CHANGE. It is sent with every
     * outgoing message and stays 0.0 until the first update arrives.
     */
    private double lat;
    private double lon;

    public static final int REQUEST_CODE_COPY_AND_PASTE = 11;

    private TalkBackReceiver receiver = new TalkBackReceiver();


    /**
     * WHAT_BATCH_PROCESS copies mList here so that dataProcess reads a snapshot, and the merged
     * result is sorted on a worker without touching the list the adapter shows.
     */
    List<ChatBean> mListCopy = new ArrayList<ChatBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initView registers the receiver and location listener and starts
        // both loads, and setListener then attaches handlers to views that initView looked up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initTitleBar();
        initView();
        setListener();
    }

    private void initView() {

        speakerState = getSharedPreferences("speakerState",
                Context.MODE_PRIVATE);
        // The saved choice is read before any playback can happen, so the first note already uses
        // it.
        Speakerphone = getSpeakerState();
        Log.d(TAG, "Speakerphone--------------->" + Speakerphone);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingHint = (TextView) findViewById(R.id.recording_hint);
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // This is a snapshot taken once. A later change of mode by mMediaPlay does not change it,
        // which lets resetAudioMode return to the state seen at start.
        SysSpeakerphone = mAudioManager.getMode() == AudioManager.MODE_NORMAL;
        Log.d(TAG, "SysSpeakerphone--------------->" + SysSpeakerphone);

        listView = (ListView) fView(R.id.talk_lv);
        tvNoData = (TextView) fView(R.id.no_data_tv);
        listView.setEmptyView(tvNoData);

        // The header is inflated without a parent and added before setAdapter at 227, which older
        // ListView versions require. It sits at list position 0 above the first message.
        headerV = LayoutInflater.from(context).inflate(R.layout.chat_list_header, null);
        listView.addHeaderView(headerV);
        headerV.findViewById(R.id.chat_header_tv).setOnClickListener(this);

        mRecordAnimationV = fView(R.id.recording_container);

        mEditTextContent = (PasteEditText) fView(R.id.et_sendmessage);
        btn_set_mode_voice = (Button) fView(R.id.btn_set_mode_voice);
        btn_set_mode_keyboard = (Button) fView(R.id.btn_set_mode_keyboard);
        btn_press_to_speak = (LinearLayout) fView(R.id.btn_press_to_speak);
        edittext_layout = (RelativeLayout) fView(R.id.edittext_layout);
        btnSend = (Button) fView(R.id.btn_send);

        vMore = fView(R.id.more);
        ll_btn_container = (LinearLayout) fView(R.id.ll_btn_container);
        emojiIconContainer = (LinearLayout) fView(R.id.ll_face_container);
        //表情gridview
        expressionViewpager = (ViewPager) fView(R.id.vPager);

        edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_normal);
        mEditTextContent.requestFocus();

        //Render Expression
        reslist = getExpressionRes(35);
        List<View> views = new ArrayList<View>();
        View gv1 = getGridChildView(1);
        View gv2 = getGridChildView(2);
        views.add(gv1);
        views.add(gv2);
        expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));

        // Registers the broadcast receiver; onDestroy unregisters it.
        registerReceiver();

        application = (App) getApplication();
        // The handler is registered so that App's location updates land in the
        // ACTION_LOCATION_CHANGE case. onDestroy unregisters it with the same handler.
        application.regestMyLocationListenerHandler(handler);
        application.startLocation(true);

        adapter = new ChatAdapter(context, mAck, mList);
        adapter.setPlayerListener(this);
        listView.setAdapter(adapter);

        // Both loads post to the handler asynchronously, so their results are applied only after
        // initView returns and the adapter is already attached.
        initData();
        voiceRecorder = new VoiceRecorder(micImageHandler);
    }

    private void setListener() {
        btn_press_to_speak.setOnTouchListener(new PressToSpeakListen());

        // Any touch on the list hides the keyboard and the extra panels. Returning false lets the
        // list still scroll and handle the touch.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                vMore.setVisibility(View.GONE);
                emojiIconContainer.setVisibility(View.GONE);
                ll_btn_container.setVisibility(View.GONE);
                return false;
            }
        });

        // Swaps the input bar background between its active and normal drawables as focus enters
        // and leaves the text field.
        mEditTextContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_active);
                } else {
                    edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_normal);
                }

            }
        });

        mEditTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextUtils.isEmpty(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A tap on the text field shows the active background and collapses the "more" area with
        // both of its inner panels, so the keyboard is not covered.
        mEditTextContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edittext_layout.setBackgroundResource(R.drawable.input_bar_bg_active);
                vMore.setVisibility(View.GONE);
                emojiIconContainer.setVisibility(View.GONE);
                ll_btn_container.setVisibility(View.GONE);
            }
        });

    }

    private void saveSpeakerState(boolean booleanState) {
        // commit writes synchronously, so the value is stored before setSpeakerphoneOn returns.
        speakerState.edit().putBoolean("state", booleanState).commit();
    }

    private boolean getSpeakerState() {
        return speakerState.getBoolean("state", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels the chat notification (id Constant.TYPE_TALK_BACK) each time the screen comes to
        // the front. The broadcast receiver does the same for messages that arrive while it is
        // open.
        hideNotification();
    }

    @Override
    public void onClick(View v) {
        // Only the send button and the header act here; the other buttons only log.
        switch (v.getId()) {
            case R.id.btn_send:// send message
                sendText(mEditTextContent.getText().toString());
                break;

            case R.id.btn_take_picture:
                Log.d(TAG, "点击拍照");
                break;
            case R.id.btn_picture:
                Log.d(TAG, "点击图片");
                break;
            case R.id.btn_location:
                Log.d(TAG, "点击位置");
                break;
            case R.id.btn_video:
                Log.d(TAG, "点击视频");
                break;
            case R.id.btn_file:
                Log.d(TAG, "点击文件");
                break;
            case R.id.btn_voice_call:
                Log.d(TAG, "点击语音通话");
                break;
            case R.id.btn_video_call:
                Log.d(TAG, "点击视频通话");
                break;
            case R.id.chat_header_tv:
                // Loads the next older page only while more pages exist. The argument 0 keeps the
                // list where it is instead of jumping to the newest row.
                if (curPage < totalPage) {
                    curPage++;
                    loadHistoricalMessageFromLocal(0);
                }
                break;
        }
    }

    /**
     * Switches to text input: it hides the hold-to-talk bar and shows the text field, the send
     * button and the voice-mode button.
     */
    public void setModeKeyboard(View view) {
        btn_set_mode_keyboard.setVisibility(View.GONE);
        btn_press_to_speak.setVisibility(View.GONE);
        btn_set_mode_voice.setVisibility(View.VISIBLE);
        edittext_layout.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to voice input: it hides the keyboard, the "more" area and the text field and shows
     * the hold-to-talk bar. The emoji handler checks these visibilities to decide whether input is
     * allowed.
     */
    public void setModeVoice(View view) {
        hideKeyboard();
        vMore.setVisibility(View.GONE);
        edittext_layout.setVisibility(View.GONE);
        btn_set_mode_voice.setVisibility(View.GONE);
        btn_set_mode_keyboard.setVisibility(View.VISIBLE);
        btn_press_to_speak.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.GONE);
    }

    /**
     * Works in three steps. If the "more" area is hidden, it shows it with the button grid. If the
     * emoji panel is open, it swaps back to the button grid. Otherwise it closes the area.
     */
    public void toggleMore(View view) {
        if (vMore.getVisibility() == View.GONE) {
            hideKeyboard();
            vMore.setVisibility(View.VISIBLE);
            ll_btn_container.setVisibility(View.VISIBLE);
            emojiIconContainer.setVisibility(View.GONE);
        } else {
            if (emojiIconContainer.getVisibility() == View.VISIBLE) {
                emojiIconContainer.setVisibility(View.GONE);
                ll_btn_container.setVisibility(View.VISIBLE);
            } else {
                vMore.setVisibility(View.GONE);
            }

        }

    }

    public void editClick(View v) {
        // getCount includes the header row, so this selects the last row of the list.
        listView.setSelection(listView.getCount() - 1);
        if (vMore.getVisibility() == View.VISIBLE) {
            vMore.setVisibility(View.GONE);
        }

    }

    private void sendText(String content) {
        // Blank text is ignored. getTxtBean already inserted the row, so the message has a
        // database id before it is shown, and the server call gets an empty url because text has
        // no file.
        if (!TextUtils.isEmpty(content)) {
            ChatBean bean = getTxtBean(content);
            sendMessage(bean, WHAT_SINGLE_ADD);
            sendTalkToServer("", bean);
            mEditTextContent.setText("");
        }
    }

    private void hideKeyboard() {
        // A focused view is needed for its window token; without one the keyboard is left alone.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initData() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "talklock");
        micImages = new Drawable[]{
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
                getResources().getDrawable(R.drawable.record_animate_14)};
        // Page 1 of local history scrolls to the bottom. The server's offline messages are then
        // merged in by the same handler path.
        loadHistoricalMessageFromLocal(1);
        loadOfflineMessageFromServer();
    }

    /**
     * isScroller is 1 to scroll to the newest row and 0 to keep the position. The page count and
     * page are read off the main thread; totalPage is written here and read by the handler.
     */
    private void loadHistoricalMessageFromLocal(final int isScroller) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                totalPage = TalkBackDBOper.getInstance(context).queryPageCount(mAck);
                List<ChatBean> hisMessages = TalkBackDBOper.getInstance(context).queryByPage(mAck, curPage);
                if (hisMessages != null && hisMessages.size() > 0) {
                    sendMessage(hisMessages, WHAT_BATCH_PROCESS, isScroller);
                }
                // This is posted even when the page came back empty, so the header visibility
                // always reflects the new totalPage.
                sendMessage(null, WHAT_LIST_HEADER_CONTROL);
            }
        }).start();
    }

    /**
     * Each fetched message is inserted locally and gets its row id. Their service ids are joined
     * with commas, for example "17,18,19", and sent to updateChatInfo. The list is then posted for
     * merging with scrolling turned on.
     */
    private void loadOfflineMessageFromServer() {
        // The builder is declared outside the callback so that the anonymous NetResult can capture
        // it as final.
        final StringBuilder sb = new StringBuilder();
        new Thread(new Runnable() {

            @Override
            public void run() {
                NetWorkManager.getInstance().queryTalkBackMsg(mAck.sn, mAck.userId, new NetResult() {

                    @Override
                    public void onResult(int callingId, int reNet, byte[] data) {
                        try {
                            if (data != null) {
                                JSONObject jo = new JSONObject(new String(data));
                                if (jo != null) {
                                    String retCode = jo.getString("retCode");
                                    String message = jo.getString("message");
                                    if ("0".equals(retCode)) {
                                        List<ChatBean> listTemp = HttpResultParser.parseTalkBack(jo.getString("data"), mAck.userId, mAck.sn);
                                        if (listTemp != null && listTemp.size() > 0) {
                                            for (int i = 0; i < listTemp.size(); i++) {
                                                ChatBean bean = listTemp.get(i);
                                                long rowId = TalkBackDBOper.getInstance(context).insert(mAck.userId, mAck.sn, bean);
                                                bean.setId(String.valueOf(rowId));

                                                if (i == 0) {
                                                    sb.append(bean.getServiceId());
                                                } else {
                                                    sb.append(",");
                                                    sb.append(bean.getServiceId());
                                                }
                                            }
                                            updateChatInfo(sb.toString());
                                        }
                                        // This posts even when the parsed list is null or empty.
                                        // WHAT_BATCH_PROCESS skips a null list, and an empty one
                                        // only triggers a refresh.
                                        sendMessage(listTemp, WHAT_BATCH_PROCESS, 1);
                                    } else {
                                        ToastUtils.showLong(context, message);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends one id or a comma-joined list of service ids to the server. It is called for offline
     * messages once they are stored and for a single message when it is played. The result is only
     * logged.
     */
    private void updateChatInfo(String ids) {
        NetWorkManager.getInstance().updateChatInfo(ids, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        if (jo != null) {
                            String retCode = jo.getString("retCode");
                            String message = jo.getString("message");
                            if ("0".equals(retCode)) {
                                Log.i(TAG, "修改成功");
                            } else {
                                Log.i(TAG, message);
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
     * Builds and stores a voice message. infoType 1 marks voice and 2 text, and elsewhere any
     * infoType other than 2 is treated as having a media file at url.
     */
    private ChatBean getVoiceBean(int duration, String path) {
        ChatBean bean = getTalkBackBean();
        bean.setDuration(duration);
        bean.setUrl(path);
        bean.setInfoType(1);
        long rowId = TalkBackDBOper.getInstance(context).insert(mAck.userId, mAck.sn, bean);
        bean.setId(String.valueOf(rowId));
        return bean;
    }

    private ChatBean getTxtBean(String content) {
        ChatBean bean = getTalkBackBean();
        bean.setText(content);
        bean.setInfoType(2);
        long rowId = TalkBackDBOper.getInstance(context).insert(mAck.userId, mAck.sn, bean);
        bean.setId(String.valueOf(rowId));
        return bean;
    }

    /**
     * Builds the common fields of a message sent from here. type 1 marks it as local, while
     * received ones use type 2 and have their media downloaded. Upload status starts at 0; the
     * code later sets 1 on failure and 2 on success.
     */
    private ChatBean getTalkBackBean() {
        long curTime = System.currentTimeMillis();
        ChatBean item = new ChatBean();
        item.setDate(format.format(curTime));
        item.setHeadPath(mAck.photoId);
        item.setStatus(0);
        item.setSenderId(String.valueOf(mAck.userId));
        item.setUserId(String.valueOf(mAck.userId));
        item.setSn(mAck.sn);
        item.setType(1);
        item.setUploadstatus(0);
        item.toString();
        return item;
    }

    @Override
    public void mMediaPlay(ChatBean item) {
        mMediaStop();
        updateChatInfo(item.getServiceId());
        try {
            mMediaPlayer = new MediaPlayer();
            if (Speakerphone) {
                setModeNormal();
            } else {
                setInCallBySdk();
            }
            Log.i(TAG, "path:" + item.getUrl());
            if (isHttp(item.getUrl())) {
                String str = MediaUitl.getNetworkVoicePath(this, item.getUrl());
                Log.e(TAG, "Media:" + str);
                mMediaPlayer.setDataSource(str);
            } else {
                mMediaPlayer.setDataSource(item.getUrl());
            }
            // prepare is synchronous, so start at 576 runs only on a prepared player. A missing or
            // unreadable file throws IOException into the catch below.
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (adapter != null) {
                        adapter.stopOtherAnima();
                    }
                    // This must run before the player is nulled, since the routing helpers do
                    // nothing once mMediaPlayer is null.
                    resetAudioMode();
                    if (mMediaPlayer != null) {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                }
            });
            mMediaPlayer.start();
        } catch (IOException e1) {
            e1.printStackTrace();
            if (adapter != null) {
                adapter.stopOtherAnima();
            }
            resetAudioMode();
        }
    }

    @Override
    public void mMediaStop() {
        if (mMediaPlayer != null) {
            if (isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        }
    }

    /**
     * Any exception from the player, for example after it was released, is treated as not playing.
     */
    public boolean isPlaying() {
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

    public boolean isHttp(String path) {
        if (!TextUtils.isEmpty(path)) {
            return path.contains("http://");
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (vMore.getVisibility() == View.VISIBLE) {
            vMore.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        sendBroadcast(new Intent("LvMeng_action_hide_talk_balck"));
        resetAudioMode();
        mMediaStop();
        application.unRegestMyLocationListenerHandler(handler);
        unRegistReceiver();
        for (ChatBean item : mTempList) {
            if (item.getUploadstatus() == 0) {
                item.setUploadstatus(1);
            }
            TalkBackDBOper.getInstance(context).updateItemByTalkBackBean(mAck.userId, mAck.sn, item);
        }
        super.onDestroy();
    }

    class PressToSpeakListen implements View.OnTouchListener {

        @SuppressLint({"ClickableViewAccessibility", "Wakelock"})
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // A press while already recording is ignored. For example, after a release at
                // t=1000 ms a press at 1300 is rejected with pressAccepted false, while one at
                // 1450 is accepted.
                case MotionEvent.ACTION_DOWN:

                    if (!voiceRecorder.isRecording()) {
                        pressAccepted = true;
                        if (System.currentTimeMillis() - currentTime < (0.4 * 1000)) {
                            pressAccepted = false;
                            break;
                        } else {
                            pressAccepted = true;
                        }
                        // With no external storage the gesture is declined by returning false, so
                        // no further events of it arrive here.
                        if (!FileUtils.isExitsSdcard()) {
                            ToastUtils.showLong(context, R.string.record_need_sdcard);
                            return false;
                        }
                        try {
                            v.setPressed(true);
                            wakeLock.acquire();
                            adapter.stopOtherAnima();
                            mMediaStop();
                            mRecordAnimationV.setVisibility(View.VISIBLE);
                            recordingHint.setText(getString(R.string.move_up_to_cancel));
                            recordingHint.setBackgroundColor(Color.TRANSPARENT);
                            long curTime = System.currentTimeMillis();
                            // The file name is the local voice directory plus the press time as
                            // yyyyMMddHHmmss and ".amr".
                            media_path = MediaUitl.getLocalVoicePath(context) + new SimpleDateFormat("yyyyMMddHHmmss").format(curTime) + ".amr";
                            File saveFilePath = new File(media_path);
                            saveFilePath.createNewFile();
                            voiceRecorder.startRecording(saveFilePath, getApplicationContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                            v.setPressed(false);
                            if (wakeLock.isHeld())
                                wakeLock.release();
                            if (voiceRecorder != null)
                                voiceRecorder.discardRecording();
                            mRecordAnimationV.setVisibility(View.INVISIBLE);
                            ToastUtils.showLong(context, R.string.record_fail);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // currentTime is updated only when a recording ends, so the 400 ms gap is
                    // measured from the last real release.
                    if (voiceRecorder.isRecording()) {
                        currentTime = System.currentTimeMillis();
                        if (pressAccepted) {
                            v.setPressed(false);
                            mRecordAnimationV.setVisibility(View.INVISIBLE);
                            if (wakeLock.isHeld())
                                wakeLock.release();
                            // A release above the top edge of the button (negative y) cancels and
                            // discards the recording.
                            if (event.getY() < 0) {
                                voiceRecorder.discardRecording();
                            } else {

                                int length = voiceRecorder.stopRecoding();
                                Log.i(TAG, "record length:" + length);
                                // The -1011 check must stay before the general length <= 0 case,
                                // which would otherwise catch it and show the "too short" message
                                // instead of the permission one.
                                if (length > 0) {
                                    ChatBean item = getVoiceBean(length, voiceRecorder.getVoiceFilePath());
                                    uploadFile(item);
                                    sendMessage(item, WHAT_SINGLE_ADD);
                                } else if (length == -1011) {
                                    ToastUtils.showLong(context, R.string.dont_have_record_permission);
                                } else if (length <= 0) {
                                    ToastUtils.showLong(context, R.string.record_time_short);
                                }

                            }
                        }
                    }
                    break;

                // While the finger is above the button, the hint switches to "release to cancel"
                // with a background, and it switches back when the finger returns.
                case MotionEvent.ACTION_MOVE: {
                    if (voiceRecorder.isRecording() && pressAccepted) {
                        if (event.getY() < 0) {
                            recordingHint.setText(getString(R.string.release_to_cancel));
                            recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                        } else {
                            recordingHint.setText(getString(R.string.move_up_to_cancel));
                            recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    break;
                }

                // Other actions, such as ACTION_CANCEL, discard an accepted recording and hide the
                // overlay. pressAccepted stays true, so repeated events take this path again.
                default:
                    if (!pressAccepted) {
                        break;
                    } else {
                        mRecordAnimationV.setVisibility(View.INVISIBLE);
                        if (wakeLock.isHeld())
                            wakeLock.release();
                        if (voiceRecorder != null)
                            voiceRecorder.discardRecording();
                        return false;
                    }
            }
            // Returning true claims the gesture, so the later MOVE and UP events come to this
            // listener.
            return true;
        }

    }

    /**
     * Uploads the file at media_path under the "p_appVoice" key. On success the returned url goes
     * to sendTalkToServer. Every failure stores upload status 1, and refreshUI is then called
     * directly from this callback rather than through the handler.
     */
    private void uploadFile(final ChatBean item) {
        if (item != null) {
            mTempList.add(item);
            Log.i(TAG, "正在上传对讲音频文件...");
            Log.i(TAG, "文件本地路径：" + media_path);
            NetWorkManager.getInstance().upload("p_appVoice", media_path, item.getSenderId(), new NetResult() {
                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    if (data != null) {
                        try {
                            JSONObject obj = new JSONObject(new String(data));
                            int retCode = obj.getInt("retCode");
                            if (retCode == 0) {
                                String url = obj.getString("url");
                                Log.i(TAG, "音频url:" + url);
                                sendTalkToServer(url, item);
                            } else {
                                ToastUtils.showLong(context, R.string.tback_upload_fail);
                                item.setUploadstatus(1);
                                TalkBackDBOper.getInstance(context).updateItemByTalkBackBean(mAck.userId, mAck.sn, item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setUploadstatus(1);
                            TalkBackDBOper.getInstance(context).updateItemByTalkBackBean(mAck.userId, mAck.sn, item);
                        }
                    } else {
                        item.setUploadstatus(1);
                        TalkBackDBOper.getInstance(context).updateItemByTalkBackBean(mAck.userId, mAck.sn, item);
                        ToastUtils.showLong(context, R.string.tback_upload_fail);
                    }
                    refreshUI(true);
                }

            });
        }
    }

    /**
     * Posts one message with its location, server file url, start date, duration and text.
     * filesize comes from getFileSize, so text messages with no url send 0. Every outcome updates
     * the stored row and posts WHAT_REFRESH_LIST.
     */
    private void sendTalkToServer(String url, final ChatBean item) {
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("sn", item.getSn()));
        params.add(new HttpParam("userId", String.valueOf(item.getUserId())));
        params.add(new HttpParam("lat", String.valueOf(lat)));
        params.add(new HttpParam("lon", String.valueOf(lon)));
        params.add(new HttpParam("url", url));
        params.add(new HttpParam("starttime", item.getDate()));
        params.add(new HttpParam("soundtime", String.valueOf(item.getDuration())));
        params.add(new HttpParam("filesize", String.valueOf(getFileSize(item.getUrl()))));
        params.add(new HttpParam("type", "1"));
        params.add(new HttpParam("infoType", String.valueOf(item.getInfoType())));
        params.add(new HttpParam("text", item.getText()));
        params.add(new HttpParam("nickname", mAck.nickName));
        NetWorkManager.getInstance().sendTalkBackMsg(params, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");
                        if ("0".equals(retCode)) {
                            Log.i(TAG, "上传对讲音频成功");
                            item.setUploadstatus(2);
                            // When "data" is absent, optString gives an empty string, the
                            // JSONArray constructor throws, and the catch below stores upload
                            // status 1.
                            JSONArray array = new JSONArray(jo.optString("data"));
                            if (array != null && array.length() > 0) {
                                // The server's time for the first returned record replaces the
                                // local send date, so later sorts use the server clock.
                                JSONObject o = array.getJSONObject(0);
                                String time = o.getString("time");
                                item.setDate(time);
                            }

                            TalkBackDBOper.getInstance(context).updateItemByTalkBackBean(mAck.userId, mAck.sn, item);
                            sendMessage(item, WHAT_REFRESH_LIST);
                        } else {
                            item.setUploadstatus(1);
                            TalkBackDBOper.getInstance(context).updateItemByTalkBackBean(mAck.userId, mAck.sn, item);
                            sendMessage(item, WHAT_REFRESH_LIST);
                            if (TextUtils.isEmpty(message)) {
                                ToastUtils.showLong(context, R.string.request_send_fail);
                            } else {
                                ToastUtils.showLong(context, message);
                            }
                            Log.i(TAG, "sendMessage:" + message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showLong(context, R.string.tback_try_again);
                        item.setUploadstatus(1);
                        TalkBackDBOper.getInstance(context).updateItemByTalkBackBean(mAck.userId, mAck.sn, item);
                        sendMessage(item, WHAT_REFRESH_LIST);
                    }
                } else {
                    ToastUtils.showLong(context, R.string.tback_try_again);
                    item.setUploadstatus(1);
                    TalkBackDBOper.getInstance(context).updateItemByTalkBackBean(mAck.userId, mAck.sn, item);
                    sendMessage(item, WHAT_REFRESH_LIST);
                }
            }

        });
    }

    private void registerReceiver() {
        // This private no-argument method registers the receiver under the single action that
        // TalkBackReceiver.onReceive checks.
        IntentFilter filter = new IntentFilter("LvMeng_action_talk_back");
        registerReceiver(receiver, filter);
    }

    private void unRegistReceiver() {
        unregisterReceiver(receiver);
    }

    /**
     * Parses the date into msgTime; a date that cannot be parsed leaves msgTime as it was. A media
     * message whose url is not yet in the list and that is type 2 (received) starts a download
     * before the message is appended.
     */
    private void addMessageToList(ChatBean bean) {
        bean.toString();
        try {
            Date date = format.parse(bean.getDate());
            bean.setMsgTime(date.getTime());
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        if (bean.getInfoType() != 2 && !checkTalkBackBeanEx(bean)) {
            Log.e("locke", "add");
            if (bean.getType() == 2) {
                downMedia(bean.getUrl());
            }
        }
        mList.add(bean);
    }

    /**
     * Returns true when any message already in mList has a non-null url equal to bean's url.
     * addMessageToList and dataProcess use it to avoid downloading the same media twice.
     */
    private boolean checkTalkBackBeanEx(ChatBean bean) {
        Iterator<ChatBean> it = mList.iterator();
        boolean flag = false;
        while (it.hasNext()) {
            ChatBean _bean = it.next();
            if (_bean.getUrl() != null && _bean.getUrl().equals(bean.getUrl())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Returns a new list: list1 first, then every item of list that matches none of the entries
     * already collected. A match is the same non-empty serviceId, the same non-empty url, or the
     * same object when url is empty. For example, list1 [A(id 5)] and list [B(id 5), C(id 6)] give
     * [A, C].
     */
    private List<ChatBean> dataProcess(List<ChatBean> list, List<ChatBean> list1) {
        List<ChatBean> tempList = new ArrayList<ChatBean>();
        tempList.addAll(list1);
        if (mList == null || mList.size() < 0) {
            tempList.addAll(list);
        }
        Iterator<ChatBean> it = list.iterator();
        while (it.hasNext()) {
            ChatBean bean = it.next();
            Iterator<ChatBean> itt = tempList.iterator();
            boolean isAdd = true;
            while (itt.hasNext()) {
                ChatBean item = itt.next();
                if (!TextUtils.isEmpty(bean.getServiceId())) {
                    if (bean.getServiceId().equals(item.getServiceId())) {
                        isAdd = false;
                    }
                }
                if (!TextUtils.isEmpty(bean.getUrl())) {
                    if (bean.getUrl().equals(item.getUrl())) {
                        isAdd = false;
                    }
                } else if (bean == item) {
                    isAdd = false;
                }
            }
            bean.toString();
            try {
                Date date = format.parse(bean.getDate());
                bean.setMsgTime(date.getTime());
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            // The download check runs against mList for every incoming item, including ones
            // dropped as duplicates below.
            if (bean.getInfoType() != 2 && !checkTalkBackBeanEx(bean)) {
                Log.e("locke", "add");
                if (bean.getType() == 2) {
                    downMedia(bean.getUrl());
                }
            }
            if (isAdd) {
                tempList.add(bean);
            }
        }
        return tempList;
    }

    /**
     * Bubble sort by date, oldest first, to the second. It swaps only when the left date is
     * strictly later, so equal times keep their order, for example "10:00:05" before "10:00:01" is
     * swapped. A date that cannot be parsed counts as 0 and moves to the front.
     */
    private void sort(List<ChatBean> list) {
        int len = list.size();
        int i, j;
        for (i = 0; i < len - 1; i++) {        //头标记
            for (j = 1; j < len - i; j++) {   //尾下标（不包括尾）
                ChatBean tin1 = list.get(j - 1);
                ChatBean tin2 = list.get(j);

                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dt1 = null;
                try {
                    dt1 = sdf1.parse(tin1.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long time1 = 0;
                if (dt1 != null) {
                    time1 = dt1.getTime() / 1000;
                }

                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dt2 = null;
                try {
                    dt2 = sdf2.parse(tin2.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long time2 = 0;
                if (dt2 != null) {
                    time2 = dt2.getTime() / 1000;
                }

                if (time1 > time2) {
                    ChatBean temp = list.get(j - 1);
                    list.set(j - 1, list.get(j));
                    list.set(j, temp);
                }
            }
        }
    }

    /**
     * Hides the header on the last page or when there are no pages; only WHAT_LIST_HEADER_CONTROL
     * shows it again. It swaps in the empty-state text when mList is empty and scrolls to position
     * mList.size() - 1 when asked.
     */
    private void refreshUI(boolean isScroller) {
        Log.e("locke", "curPage:" + curPage + "  totalPage:" + totalPage);
        if (curPage == totalPage || totalPage == 0) {
            headerV.setVisibility(View.GONE);
        }
        if (mList.size() > 0) {
            tvNoData.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            tvNoData.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        if (isScroller) {
            if (mList.size() > 0) {
                listView.setSelection(mList.size() - 1);
            }
        }
    }

    /**
     * Asks DownladManager to cache a received media file. Success and failure are only logged, and
     * playback later looks the file up through MediaUitl.getNetworkVoicePath.
     */
    private void downMedia(String path) {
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
     * Counts how many reads into a 1024-byte buffer return data before end of stream. When each
     * read fills the buffer, a 2500-byte file gives 3. A blank path or any read error gives 0 or a
     * partial count.
     */
    private int getFileSize(String path) {
        int size = 0;
        if (!TextUtils.isEmpty(path)) {
            try {
                File file = new File(path);
                InputStream is = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                while ((is.read(buffer)) != -1) {
                    size++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    private boolean deleteFile(File file) {
        if (file != null) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * A message sent from here (type 1) is removed only locally. Any other message is first
     * removed on the server, and only when it has a non-empty service id. It is removed locally
     * once the reply parses as JSON, whatever its retCode says.
     */
    public void delTalkback(final ChatBean bean) {
        if (bean.getType() == 1) {
            sendMessage(bean, WHAT_SINGLE_DELE);
        } else {
            if (!TextUtils.isEmpty(bean.getServiceId())) {
                NetWorkManager.getInstance().removeTalkBackRecord(bean.getServiceId(), new NetResult() {

                    @Override
                    public void onResult(int callingId, int reNet, byte[] data) {
                        if (data != null) {
                            try {
                                JSONObject jo = new JSONObject(new String(data));
                                if (jo != null) {
                                    sendMessage(bean, WHAT_SINGLE_DELE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Joins the service ids of received messages, adding a comma after each except at the last
     * index of mList. For example, [received 7, received 8, local] gives "7,8,", trimmed below to
     * "7,8". With no received messages everything is cleared locally; otherwise the server must
     * answer retCode "0" first.
     */
    public void delAllTalkback() {
        String ids = "";
        for (int i = 0; i < mList.size(); i++) {
            ChatBean bean = mList.get(i);
            if (bean.getType() != 1) {
                if (i == mList.size() - 1) {
                    ids += bean.getServiceId();
                } else {
                    ids += bean.getServiceId() + ",";
                }
            }
        }

        if (TextUtils.isEmpty(ids)) {
            sendMessage(null, WHAT_BATCH_DELE);
        } else {
            // strip the trailing separator only
            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }
            if (!TextUtils.isEmpty(ids)) {
                NetWorkManager.getInstance().removeTalkBackRecord(ids, new NetResult() {

                    @Override
                    public void onResult(int callingId, int reNet, byte[] data) {
                        if (data != null) {
                            try {
                                JSONObject jo = new JSONObject(new String(data));
                                if (jo != null) {
                                    String retCode = jo.getString("retCode");
                                    if ("0".equals(retCode)) {
                                        sendMessage(null, WHAT_BATCH_DELE);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Restores the routing seen in initView. Like both helpers it does nothing once mMediaPlayer
     * is null.
     */
    private void resetAudioMode() {
        Log.d(TAG, "2SysSpeakerphone--------------->" + SysSpeakerphone);
        if (SysSpeakerphone) {
            setModeNormal();
        } else {
            setInCallBySdk();
        }
    }

    @SuppressWarnings("deprecation")
    public void setSpeakerphoneOn(boolean isSpeakerphoneOn) {
        Speakerphone = isSpeakerphoneOn;
        saveSpeakerState(isSpeakerphoneOn);
    }

    @SuppressWarnings("deprecation")
    public boolean isSpeakerphone() {
        return Speakerphone;
    }

    @SuppressWarnings("deprecation")
    public List<String> getExpressionRes(int getSum) {
        List<String> reslist = new ArrayList<String>();
        for (int x = 1; x <= getSum; x++) {
            String filename = "ee_" + x;

            reslist.add(filename);

        }
        return reslist;

    }

    private void setInCallBySdk() {
        // Both the audio manager and a player are needed, because the player's stream type is set
        // here too.
        if (mAudioManager == null || mMediaPlayer == null)
            return;

        // From Lollipop on, MODE_IN_COMMUNICATION is used; earlier versions get MODE_IN_CALL. With
        // the speaker off and the voice-call stream, sound goes to the earpiece.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }

        try {
            mAudioManager.setSpeakerphoneOn(false);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setModeNormal() {
        if (mAudioManager == null || mMediaPlayer == null)
            return;

        try {
            // Turns the speaker on, sets MODE_NORMAL and plays on the ring stream, so the note is
            // heard aloud.
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取表情的gridview的子view
     */
    private View getGridChildView(int i) {

        // Page 1 takes names 0 to 19 and page 2 takes 20 to the end (15 of 35). Any other number
        // gives a page with only the delete key, which is always added last.
        View view = View.inflate(this, R.layout.expression_gridview, null);
        ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        if (i == 1) {
            list.addAll(reslist.subList(0, 20));
        } else if (i == 2) {
            list.addAll(reslist.subList(20, reslist.size()));
        }
        list.add("delete_expression");
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works only in text mode. An emoji name is looked up as a public static field of
                // SmileUtils, and its value is converted by getSmiledText and appended. Any
                // exception, such as a missing field, is swallowed and the tap does nothing.
                String filename = expressionAdapter.getItem(position);
                try {
                    // 文字输入框可见时，才可输入表情
                    // 按住说话可见，不让输入表情
                    if (btn_set_mode_keyboard.getVisibility() != View.VISIBLE) {

                        if (filename != "delete_expression") { // 不是删除键，显示表情
                            // 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
                            Class<?> clz = Class.forName("com.quarirex.vbaby.utils.SmileUtils");
                            Field field = clz.getField(filename);
                            mEditTextContent.append(SmileUtils.getSmiledText(ChatActivity.this, (String) field.get(null)));
                        } else { // 删除文字或者表情
                            if (!TextUtils.isEmpty(mEditTextContent.getText())) {

                                int selectionStart = mEditTextContent.getSelectionStart();// 获取光标的位置
                                if (selectionStart > 0) {
                                    String body = mEditTextContent.getText().toString();
                                    String tempStr = body.substring(0, selectionStart);
                                    // For example, in "ab[key]" with the cursor at 7, '[' is at 2.
                                    // If "[key]" is a SmileUtils key, 2 to 7 is deleted and "ab"
                                    // remains; otherwise only the last character is removed.
                                    int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
                                    if (i != -1) {
                                        CharSequence cs = tempStr.substring(i, selectionStart);
                                        if (SmileUtils.containsKey(cs.toString()))
                                            mEditTextContent.getEditableText().delete(i, selectionStart);
                                        else
                                            mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
                                    } else {
                                        mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
                                    }
                                }
                            }

                        }
                    }

                } catch (Exception e) {
                }
            }
        });
        return view;
    }

    private void hideNotification() {
        // Cancels the notification with id Constant.TYPE_TALK_BACK, the one whose messages this
        // screen shows.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(Constant.TYPE_TALK_BACK);
    }

    private void initTitleBar() {
        TextView title_tv = (TextView) fView(R.id.title_tv);
        title_tv.setText(R.string.chat);
        // The title-bar back button opens MainActivity and then finishes, unlike the system back
        // key, which first closes the "more" area.
        fView(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, MainActivity.class));
                ChatActivity.this.finish();
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler micImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int index = msg.arg1;
                    if (index > -1 && index < micImages.length) {
                        micImage.setImageDrawable(micImages[msg.arg1]);
                    }
                    break;
                case 2:// 恢复按钮背景色
                    btn_press_to_speak.setPressed(false);
                    mRecordAnimationV.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    int lengh = msg.arg1;
                    String path = (String) msg.obj;
                    ChatBean item = getVoiceBean(lengh, path);
                    uploadFile(item);
                    // The qualified call is needed because inside a Handler subclass an
                    // unqualified sendMessage would resolve to Handler.sendMessage(Message). After
                    // this the case falls through to default, which only breaks.
                    ChatActivity.this.sendMessage(item, WHAT_SINGLE_ADD);
                default:
                    break;
            }
        }
    };

    /**
     * A message with no argument gets arg1 = -1, which WHAT_BATCH_ADD treats as "do not scroll".
     */
    private void sendMessage(Object obj, int what) {
        sendMessage(obj, what, -1);
    }

    private void sendMessage(Object obj, int what, int arg) {
        // This handler was created on the main thread, so worker threads and network callbacks can
        // call this to move their results onto it.
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg;
        handler.sendMessage(msg);
    }

    private boolean removeMessageFromList(ChatBean bean) {
        // ArrayList.remove(Object) removes the first element that ChatBean.equals matches and
        // returns false when none does.
        return mList.remove(bean);
    }

    /**
     * This is the only place batches and deletions change mList. Running them all on the main
     * thread keeps the adapter's list and notifyDataSetChanged in step.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_SINGLE_ADD:
                    ChatBean bean = (ChatBean) msg.obj;
                    addMessageToList(bean);
                    refreshUI(true);
                    break;
                case WHAT_BATCH_ADD:
                    try {
                        // Merging again catches messages added while the worker sorted, for
                        // example a WHAT_SINGLE_ADD from a new recording. A second sort is needed
                        // only if the merge actually added something.
                        List<ChatBean> beans = dataProcess(mList, (List<ChatBean>) msg.obj);//并入处理期间加入列表的消息
                        if (beans.size() > ((List<ChatBean>) msg.obj).size()) {
                            sort(beans);
                        }
                        mList.clear();
                        mList.addAll(beans);
                        // arg1 1 scrolls to the newest row; 0 and -1 keep the position.
                        refreshUI(msg.arg1 == 1 ? true : false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Removes the message from the list and the database. A media message also loses
                // its file: a local one at its url, and a received one at its cached download
                // path.
                case WHAT_SINGLE_DELE:
                    ChatBean _bean = (ChatBean) msg.obj;
                    removeMessageFromList(_bean);
                    TalkBackDBOper.getInstance(context).deleteItem(_bean);
                    if (_bean.getInfoType() != 2) {
                        String path;
                        if (_bean.getType() == 1) {
                            path = _bean.getUrl();
                        } else {
                            path = MediaUitl.getNetworkVoicePath(context, _bean.getUrl());
                        }
                        deleteFile(new File(path));
                    }
                    refreshUI(false);
                    break;
                // Deletes every media file first while mList still lists them, then the database
                // rows for this device, then the list.
                case WHAT_BATCH_DELE:
                    for (ChatBean talkBackBean : mList) {
                        if (talkBackBean.getInfoType() != 2) {
                            String path1;
                            if (talkBackBean.getType() == 1) {
                                path1 = talkBackBean.getUrl();
                            } else {
                                path1 = MediaUitl.getNetworkVoicePath(context, talkBackBean.getUrl());
                            }
                            deleteFile(new File(path1));
                        }
                    }
                    TalkBackDBOper.getInstance(context).delAll(mAck);
                    mList.clear();
                    refreshUI(true);
                    break;
                case WHAT_REFRESH_LIST:
                    refreshUI(true);
                    break;
                case WHAT_BATCH_PROCESS:
                    try {
                        // obj is expected to be a List<ChatBean>. A wrong type throws here and is
                        // caught below; a null list is skipped.
                        final List<ChatBean> _beans = (List<ChatBean>) msg.obj;
                        final int arg1 = msg.arg1;
                        if (_beans != null) {
                            mListCopy.clear();
                            mListCopy.addAll(mList);
                            final List<ChatBean> list = dataProcess(_beans, mListCopy);
                            new Thread(new Runnable() {
                                public void run() {
                                    sort(list);
                                    ChatActivity.this.sendMessage(list, WHAT_BATCH_ADD, arg1);
                                }
                            }).start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case WHAT_LIST_HEADER_CONTROL:
                    // The header stays visible only while older pages remain, for example on
                    // curPage 1 of totalPage 3.
                    if (curPage >= totalPage) {
                        headerV.setVisibility(View.GONE);
                    } else {
                        headerV.setVisibility(View.VISIBLE);
                    }
                    break;
                case App.ACTION_LOCATION_CHANGE:
                    // Only stores the coordinates; they are read the next time sendTalkToServer
                    // builds its parameters.
                    LocationInfo info = (LocationInfo) msg.obj;
                    lat = info.lat;
                    lon = info.lon;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Hides the notification and posts the "name_talk_back" extra, expected to be a
     * List<ChatBean>, as a batch that scrolls to the bottom. The post is made from a new thread,
     * and the cast happens later inside the handler.
     */
    class TalkBackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "Receiver:" + action);
            if ("LvMeng_action_talk_back".equals(action)) {
                try {
                    hideNotification();
                    new Thread(new Runnable() {
                        public void run() {
                            sendMessage(intent.getSerializableExtra("name_talk_back"), WHAT_BATCH_PROCESS, 1);
                        }
                    }).start();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
