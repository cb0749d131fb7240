/*
 * Feeds a chat list with four row layouts, chosen by whether the current user sent the message and
 * whether it is text or voice. getView inflates or reuses a row and fills its holder. It then
 * picks the avatar source and renders either smiley text or a voice bubble whose width is
 * simulated with repeated characters. It shows a timestamp only when the message is not close in
 * time to the one before it. Voice playback goes through the MyMediaPlayerListener given to
 * setPlayerListener, and the adapter remembers the last started animation and row so that only one
 * bubble animates. A Handler, bound to the thread that creates the adapter, applies every add,
 * remove and clear of the queue of voice messages waiting to play.
 */
package com.quarirex.vbaby.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarirex.vbaby.activity.ChatActivity;
import com.quarirex.vbaby.database.TalkBackDBOper;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.utils.DateUtils;
import com.quarirex.vbaby.utils.SmileUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 对讲适配器
 * @Package com.quarirex.vbaby.adapter
 * @Filename ChatAdapter.java
 */
public class ChatAdapter extends BaseAdapter {

    private static final String TAG = "TalkBackAdapter";

    /**
     * Row view types. Their values run 0 to 3 because getItemViewType must return a value in the
     * range 0 to getViewTypeCount() - 1.
     */
    private static final int MESSAGE_TYPE_SENT_TXT = 0;
    private static final int MESSAGE_TYPE_RECV_TXT = 1;
    private static final int MESSAGE_TYPE_SENT_VOICE = 2;
    private static final int MESSAGE_TYPE_RECV_VOICE = 3;

    /**
     * Must equal the number of distinct values getItemViewType can return, or the list could
     * recycle a row of the wrong layout for a message.
     */
    private static final int TYPE_COUNT = 4; // 总的样式数量

    private Context context;
    private List<ChatBean> list; // 每条聊天记录实体
    /**
     * Its userId is compared with each message's senderId to tell sent from received messages. Its
     * sn marks messages that came from the monitored device.
     */
    private UserBean ack;                // 当前用户的信息
    /**
     * Taken by casting the constructor's context, so that context must be a ChatActivity.
     */
    private ChatActivity activity;
    private MyMediaPlayerListener listener; // 播放接口

    /**
     * The animation and row most recently started by a click. stopOtherAnima resets them, and the
     * click handler uses them to decide between stopping and starting.
     */
    private AnimationDrawable lastAnima;
    private ViewHolder lastHolder;

    private static final int WHAT_PLAY_NEXT = 0; // 播放下一段语音
    private static final int WHAT_DEL_LAST = 1; // 移除一条音频
    private static final int WHAT_ADD_ITEM = 2; // 添加一条音频
    private static final int WHAT_DEL_ALL = 3; // 删除全部未播放的音频
    /**
     * Voice messages queued for playback. Adds, removes and clears happen only inside mHandler, so
     * they run in message order on one thread.
     */
    private List<ChatBean> mNeedPlays = new ArrayList<ChatBean>();
    /**
     * Index in mNeedPlays of the message being played, or -1 when none is playing or playback was
     * stopped.
     */
    private int mPlayIndex = -1;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_PLAY_NEXT: // 播放下一段语音
                    // Reads the queue at mPlayIndex, so whoever posts WHAT_PLAY_NEXT must first
                    // make the index valid; at -1 the get throws.
                    ChatBean bean = mNeedPlays.get(mPlayIndex);
                    // For this message type, obj must carry an Integer list position.
                    int lastVisiblePosition = (Integer) msg.obj; // 获得最后可见的Item位置
                    if (bean != null) {
                        // A row below the last visible position has no live view to click, so it
                        // is played directly. For example, with last visible 5 and the bean at 8,
                        // toPlayVoice runs. If the bean is not in the list, indexOf gives -1 and
                        // the click branch is taken instead.
                        if (lastVisiblePosition < list.indexOf(bean)) // 需要播放的音频不在可见范围内，直接播放
                        {
                            toPlayVoice(bean);
                        } else // 需要播放的音频在可见范围内，模拟点击事件播放
                        {
                            // The bean's tag must hold its row's message layout; clicking it runs
                            // the same handler as a user tap, which also starts the animation. A
                            // null tag skips playback.
                            LinearLayout llMessage = (LinearLayout) bean.getTag();
                            if (llMessage != null)
                                llMessage.performClick();
                        }
                    }
                    break;
                case WHAT_DEL_LAST: // 移除一条语音
                    ChatBean releaseBean = (ChatBean) msg.obj;
                    // Removes by equals, so if the same bean was queued twice only the first copy
                    // goes.
                    mNeedPlays.remove(releaseBean);
                    break;
                case WHAT_ADD_ITEM: // 添加一条语音
                    ChatBean addbean = (ChatBean) msg.obj;
                    mNeedPlays.add(addbean);
                    Log.i(TAG, "ADD_ITEM:" + mNeedPlays.size());
                    break;
                case WHAT_DEL_ALL: // 删除全部语音
                    mNeedPlays.clear();
                    break;
            }
        }

    };

    public ChatAdapter(Context context, UserBean ack, List<ChatBean> list) {
        super();
        this.context = context;
        this.ack = ack;
        activity = (ChatActivity) context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Overrides the base method only to log the row count after notifying observers.
     */
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.i(TAG, "notifyDataSetChanged:" + list.size());
    }

    @Override
    public ChatBean getItem(int position) {
        // Returns null when position is at or past the end. getItemViewType and getView use the
        // result without a null check, so they rely on valid positions.
        return list != null && position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        ChatBean msg = getItem(position);
        // The comparison is on strings, so userId 42 matches senderId "42" but not "042".
        boolean isSend = String.valueOf(ack.userId).equals(msg.getSenderId());
        // Info type 1 is voice and 2 is text; any other value falls back to a voice layout.
        switch (msg.getInfoType()) {
            case 1: // 音频
                type = isSend ? MESSAGE_TYPE_SENT_VOICE : MESSAGE_TYPE_RECV_VOICE;
                break;
            case 2: // 文字
                type = isSend ? MESSAGE_TYPE_SENT_TXT : MESSAGE_TYPE_RECV_TXT;
                break;
            default: // 音频,默认
                type = isSend ? MESSAGE_TYPE_SENT_VOICE : MESSAGE_TYPE_RECV_VOICE;
                break;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * Inflating with a null parent means layout_ attributes on the root of each item layout are
     * not applied.
     */
    private View createViewByMessage(int direct, int position) {
        View convertView;
        switch (direct) {
            case MESSAGE_TYPE_SENT_TXT:
                convertView = LayoutInflater.from(context).inflate(R.layout.item_send_txt, null);
                break;
            case MESSAGE_TYPE_RECV_TXT:
                convertView = LayoutInflater.from(context).inflate(R.layout.item_received_txt, null);
                break;
            case MESSAGE_TYPE_SENT_VOICE:
                convertView = LayoutInflater.from(context).inflate(R.layout.item_send_voice, null);
                break;
            case MESSAGE_TYPE_RECV_VOICE:
                convertView = LayoutInflater.from(context).inflate(R.layout.item_received_voice, null);
                break;
            default:
                convertView = LayoutInflater.from(context).inflate(R.layout.item_send_voice, null);
                break;
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ChatBean bean = getItem(position);
        final int type = getItemViewType(position);
        ViewHolder holder = null;
        // A holder is built only when a fresh view is inflated. A recycled view keeps its holder,
        // which stays correct because the view type guarantees the same layout.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createViewByMessage(type, position);
            // Only the sent-text layout has a state icon and progress bar; in received text rows
            // they stay null, which handleTextMessage checks for.
            if (bean.getInfoType() == 2) // 文字
            {
                if (type == MESSAGE_TYPE_SENT_TXT) {
                    holder.imgState = (ImageView) fView(convertView, R.id.item_state_iv);
                    holder.pb_uploadstate = (ProgressBar) fView(convertView, R.id.pb_uploadstate);
                }
                holder.imgHead = (ImageView) fView(convertView, R.id.item_head_iv);
                holder.tvText = (TextView) fView(convertView, R.id.item_text_tv);
            } else // 音频
            {
                // Sent voice rows get an upload progress bar and received ones get the new marker.
                // The other field stays null for that row type.
                if (type == MESSAGE_TYPE_SENT_VOICE) {
                    holder.pb_uploadstate = (ProgressBar) fView(convertView, R.id.pb_uploadstate);
                } else {
                    holder.isNew = fView(convertView, R.id.item_new_img);
                }
                holder.imgHead = (ImageView) fView(convertView, R.id.item_head_iv);
                holder.llMessage = (LinearLayout) fView(convertView, R.id.item_message_ll);
                holder.imgVoice = (ImageView) fView(convertView, R.id.item_voice_img);
                holder.tvText = (TextView) fView(convertView, R.id.item_text_tv);
                holder.tvDuration = (TextView) fView(convertView, R.id.item_duration_tv);
                holder.voiceBg = fView(convertView, R.id.item_voice_bg);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        boolean isSend = String.valueOf(ack.userId).equals(bean.getSenderId());
        if (isSend) // 当前用户发送的消息
        {
            setUserHeadIcon(ack.sex, ack.photoId, holder); // 当前用户头像
        } else // 其他用户发送的消息
        {
            // A received message whose sender equals the device serial gets the device avatar. Any
            // other sender gets a user avatar, with the male default as fallback.
            if (ack.sn.equals(bean.getSenderId())) // 监视设备的消息
            {
                setDeviceHeadIcon(CurDeviceInfo.getInstance().getHeadIconPath(), holder); // 设备头像
            } else {
                setUserHeadIcon(1, bean.getHeadPath(), holder); // 其他用户头像
            }
        }

        if (bean.getInfoType() != 2) // 语音
        {
            // 使用字符模拟语音长度显示
            StringBuilder sb = new StringBuilder();
            // Two characters per second of duration, capped at 10 seconds, widen the bubble.
            // Duration 3 gives 6 characters, and duration 25 gives 20.
            for (int i = 0; i < bean.getDuration() && i < 10; i++)
                sb.append("AA");

            holder.tvText.setText(sb.toString());
            // Shows the duration followed by a double quote, for example 7".
            holder.tvDuration.setText(new StringBuilder(String.valueOf(bean.getDuration())).append("\"").toString());

            switch (type) {
                case MESSAGE_TYPE_SENT_VOICE: // 自己发送的
                    if (holder.pb_uploadstate != null) {
                        // Upload status 0 shows the spinner and hides the duration, status 1 shows
                        // the duration in one colour, and any other value shows it in another.
                        if (bean.getUploadstatus() == 0) {
                            holder.pb_uploadstate.setVisibility(View.VISIBLE);
                            holder.tvDuration.setVisibility(View.GONE);
                        } else if (bean.getUploadstatus() == 1) {
                            holder.pb_uploadstate.setVisibility(View.GONE);
                            holder.tvDuration.setTextColor(0xFFCD5C5C);
                            holder.tvDuration.setVisibility(View.VISIBLE);
                        } else {
                            holder.pb_uploadstate.setVisibility(View.GONE);
                            holder.tvDuration.setTextColor(0xFFa9a9a9);
                            holder.tvDuration.setVisibility(View.VISIBLE);
                        }
                    }
                    holder.imgVoice.setBackgroundResource(R.anim.chat_to_voice);
                    break;
                case MESSAGE_TYPE_RECV_VOICE: // 被发送的
                	// Status 1 shows the new marker. toPlayVoice sets status to 0, so the marker
                	// disappears the next time the row is bound.
                	if(bean.getStatus() == 1) { holder.isNew.setVisibility(View.VISIBLE); }
                	else{ holder.isNew.setVisibility(View.GONE); }
                    holder.imgVoice.setBackgroundResource(R.anim.chat_from_voice);
                    break;
                case MESSAGE_TYPE_SENT_TXT:
                    break;
                case MESSAGE_TYPE_RECV_TXT:
                    break;
            }

            // The background was just set from an animation resource, so the cast assumes that
            // resource is an animation list. setOneShot(false) makes it loop until it is stopped.
            final AnimationDrawable anima = ((AnimationDrawable) holder.imgVoice.getBackground());
            anima.setOneShot(false);
            // Listeners are rebound on every call because a recycled holder may now show a
            // different message.
            handleVoiceMessage(holder, bean, anima); // 设置监听事件
            // Animation state is driven by the bean rather than the view, so a recycled row shows
            // whether its own message is playing.
            if (bean.isPlaying()) // 判断需不需要播放动画
            {
                holder.voiceBg.setVisibility(View.GONE);
                holder.imgVoice.setVisibility(View.VISIBLE);
                anima.start();
            } else {
                holder.voiceBg.setVisibility(View.VISIBLE);
                holder.imgVoice.setVisibility(View.GONE);
                anima.stop();
            }
        } else // 文本
        {
            handleTextMessage(type, holder, bean);
        }

        /**
         * 显示时间戳
         */
        TextView timestamp = (TextView) convertView.findViewById(R.id.item_timestamp_tv);
        // The first row always shows its time. A later row hides it when isCloseEnough says it is
        // near the previous message's time.
        if (position == 0) {
            timestamp.setText(DateUtils.getTimestampString(this.context, new Date(bean.getMsgTime())));
            timestamp.setVisibility(View.VISIBLE);
        } else {
            ChatBean prevMessage = getItem(position - 1);
            if (prevMessage != null && DateUtils.isCloseEnough(bean.getMsgTime(), prevMessage.getMsgTime())) {
                timestamp.setVisibility(View.GONE);
            } else {
                timestamp.setText(DateUtils.getTimestampString(this.context, new Date(bean.getMsgTime())));
                timestamp.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * 获得用户头像，若url无法加载成功，显示默认头像
     * @Methodname setUserHeadIcon
     */
    private void setUserHeadIcon(int sex, String url, ViewHolder holder) {
        // 设置头像
        if (!TextUtils.isEmpty(url) && !"null".equals(url)) {
            // A non-empty url other than the literal text "null" is loaded through the cache
            // manager, with the sex-based default shown on failure. Otherwise the default is set
            // directly. Sex 1 selects the male icon and every other value the lady icon.
            Drawable drawable;
            if (1 == sex) {
                drawable = activity.getResources().getDrawable(R.drawable.ic_user_male);
            } else {
                drawable = activity.getResources().getDrawable(R.drawable.ic_user_lady);
            }
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(drawable).build();
            BitmapCacheManager.getInstance(activity).displayImage(url, holder.imgHead, options);
        } else {
            if (sex == 1) {
                holder.imgHead.setImageResource(R.drawable.ic_user_male);
            } else {
                holder.imgHead.setImageResource(R.drawable.ic_user_lady);
            }
        }
    }

    private void setDeviceHeadIcon(String url, ViewHolder holder) {
        // 设置头像
        if (!TextUtils.isEmpty(url) && !"null".equals(url)) {
            DisplayImageOptions options;
            // The device's sex comes from the CurDeviceInfo singleton rather than from the
            // message, for both the failure image and the no-url default.
            if (CurDeviceInfo.getInstance().getSex() == 1) // 男
            {
                options = new DisplayImageOptions.Builder().showImageOnFail(
                        activity.getResources().getDrawable(R.drawable.ic_boy)).build();
            } else {
                options = new DisplayImageOptions.Builder().showImageOnFail(
                        activity.getResources().getDrawable(R.drawable.ic_girl)).build();
            }
            BitmapCacheManager.getInstance(activity).displayImage(url, holder.imgHead, options);
        } else if (CurDeviceInfo.getInstance().getSex() == 1) // 男
        {
            holder.imgHead.setImageResource(R.drawable.ic_boy);
        } else {
            holder.imgHead.setImageResource(R.drawable.ic_girl);
        }
    }

    /**
     * 处理文本消息
     * @Methodname handleTextMessage
     * @param type
     * @param holder
     * @param bean
     */
    private void handleTextMessage(int type, final ViewHolder holder, final ChatBean bean) {
        // Only sent text rows have the progress bar and state icon, so the null check skips
        // received rows.
        if (type == MESSAGE_TYPE_SENT_TXT && holder.pb_uploadstate != null) {
            // Status 0 shows the spinner, status 1 shows the state icon, and any other value hides
            // both.
            if (bean.getUploadstatus() == 0) {
                holder.pb_uploadstate.setVisibility(View.VISIBLE);
                holder.imgState.setVisibility(View.GONE);
            } else if (bean.getUploadstatus() == 1) {
                holder.pb_uploadstate.setVisibility(View.GONE);
                holder.imgState.setVisibility(View.VISIBLE);
            } else {
                holder.pb_uploadstate.setVisibility(View.GONE);
                holder.imgState.setVisibility(View.GONE);
            }
        }

        // 文本消息处理表情
        Spannable span = SmileUtils.getSmiledText(context, bean.getText());
        holder.tvText.setText(span, TextView.BufferType.SPANNABLE);

        holder.tvText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                showLongClickPopup(holder, v, bean);

                // Returning false leaves the long press unconsumed, unlike the voice row's
                // handler, which returns true.
                return false;
            }
        });
    }

    /**
     * 处理语音
     * @Methodname handleVoiceMessage
     * @param holder
     * @param bean
     * @param anima
     */
    private void handleVoiceMessage(final ViewHolder holder, final ChatBean bean, final AnimationDrawable anima) {
        // 点击播放语音
        holder.llMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A message with no url cannot be played, so a toast is shown instead.
                if (!TextUtils.isEmpty(bean.getUrl())) {
                    // Tapping the row that is already animating stops it. Holders do not override
                    // hashCode, so this compares object identity with the last started row. Any
                    // other tap stops the previous animation and starts this one.
                    if (anima.isRunning() && holder.hashCode() == lastHolder.hashCode()) // 判断当前动画正在播放
                    {
                        holder.voiceBg.setVisibility(View.VISIBLE);
                        holder.imgVoice.setVisibility(View.GONE);
                        anima.stop();
                        listener.mMediaStop(); // 停止语音播放
                        // Reset so that no queued item counts as playing after a manual stop.
                        mPlayIndex = -1;
                    } else {
                        stopOtherAnima(); // 停止上次播放的动画
                        holder.voiceBg.setVisibility(View.GONE);
                        holder.imgVoice.setVisibility(View.VISIBLE);
                        if (holder.isNew != null) {
                            holder.isNew.setVisibility(View.GONE);
                        }
                        anima.start();
                        // Recorded so the next tap on this row is seen as a stop and a tap
                        // elsewhere can stop this animation.
                        lastAnima = anima;
                        lastHolder = holder;

                        toPlayVoice(bean);
                    }
                } else {
                    ToastUtils.showLong(context, R.string.tback_file_null); // 文件解析失败
                }
            }

        });

        holder.llMessage.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showLongClickPopup(holder, v, bean);
                // Returns true to consume the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
    }

    /**
     * 语音文件长按删除popu
     * @Methodname showLongClickPopup
     * @param holder
     * @param v
     * @param bean
     */
    private void showLongClickPopup(final ViewHolder holder, View v, final ChatBean bean) {
        View view = LayoutInflater.from(context).inflate(R.layout.talkback_del_pop, null);
        TextView tvTelephoneReceiver = (TextView) view.findViewById(R.id.telephone_receiver_btn); // 听筒、扬声器切换
        // 扬声器开启时显示听筒字样，否则显示扬声器字样
        tvTelephoneReceiver.setText(activity.isSpeakerphone() ? R.string.tback_telephone_receiver : R.string.tback_loudspeaker);
        if (!TextUtils.isEmpty(bean.getUrl())) // 录音文件为空不显示扬声器、听筒开关
        {
            tvTelephoneReceiver.setVisibility(View.VISIBLE);
        } else {
            tvTelephoneReceiver.setVisibility(View.GONE);
        }

        final PopupWindow pw = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setBackgroundDrawable(new BitmapDrawable()); // 点击外部消失
        pw.setOutsideTouchable(true);

        tvTelephoneReceiver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the audio route and then simulates a tap on the row. If this row is
                // already animating, that tap stops playback instead of replaying it.
                activity.setSpeakerphoneOn(!activity.isSpeakerphone());
                holder.llMessage.performClick();
                pw.dismiss();
            }
        });

        view.findViewById(R.id.del_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.delTalkback(bean); // 删除语音
                // The activity deletes the record, then the queue removal is posted through the
                // handler.
                sendMessage(bean, WHAT_DEL_LAST);
                pw.dismiss();
            }
        });

        // 删除所有的语音
        view.findViewById(R.id.del_all_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.delAllTalkback(); // 删除全部语音
                sendMessage(null, WHAT_DEL_ALL);
                pw.dismiss();
            }
        });

        // Shown 10 px right of the anchor and raised by one and a half times its height. For a
        // height of 80 the y offset is -120.
        pw.showAsDropDown(v, 10, -v.getHeight() * 3 / 2);
    }

    /**
     * @Description 停止其他正在播放的语音动画
     */
    public void stopOtherAnima() {
        // Both fields stay null until the first tap starts playback, so nothing happens before
        // that.
        if (lastAnima != null && lastHolder != null) {
            lastAnima.stop();
            lastHolder.voiceBg.setVisibility(View.VISIBLE);
            lastHolder.imgVoice.setVisibility(View.GONE);
        }
    }

    /**
     * Only stops the current animation; nothing is played from here.
     */
    public void playNext(int lastVisiblePosition) {
        stopOtherAnima();
    }

    /**
     * 获取item
     * @Methodname fView
     * @param view
     * @param id
     * @return
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T fView(View view, int id) {
        // Because of erasure, the cast to T is unchecked here. A type mismatch therefore surfaces
        // at the caller's assignment, not inside this try. An id missing from the layout gives
        // null.
        T v;
        try {
            v = (T) view.findViewById(id);
        } catch (Exception e) {
            v = null;
        }
        return v;
    }

    /**
     * Fields a given layout lacks stay null, so code that uses them checks the row type or tests
     * for null first.
     */
    private class ViewHolder {
        public ImageView imgHead;        // 用户头像
        public LinearLayout llMessage;   // 语音布局
        public ImageView imgVoice;       // 语音图片
        public TextView tvText;          // 文本
        public TextView tvDuration;      // 语音时长
        public View voiceBg;             // 语音静态图片
        public View isNew;               // 是否是新录音
        public ImageView imgState;        // 文本发送状态（成功、失败）
        public ProgressBar pb_uploadstate; // 发送状态（进度条、显示动画）
    }

    /**
     * Must be called before any voice row is tapped or any queued voice is played, since the play
     * and stop paths call the listener directly.
     */
    public void setPlayerListener(MyMediaPlayerListener listener) {
        this.listener = listener;
    }

    public interface MyMediaPlayerListener {
        void mMediaPlay(ChatBean bean); // 播放语音

        void mMediaStop(); // 停止语音
    }

    /**
     * @Description 播放语音
     */
    private void toPlayVoice(ChatBean bean) {
        // Marks the message as played, which hides its new marker on the next bind and is
        // persisted below.
        bean.setStatus(0); // 设置为已读
        // indexOf gives -1 when the bean was never queued, and then no removal is posted.
        mPlayIndex = mNeedPlays.indexOf(bean); // 当前播放的语音
        if (mPlayIndex != -1) // bean存在于需要播放的音频集合中
        {
            // The removal runs later on the handler, so until then mPlayIndex still points at the
            // bean's old slot.
            sendMessage(bean, WHAT_DEL_LAST); // 移除itme
        }
        listener.mMediaPlay(bean); // 再播放音频文件
        // updateItem's count is only logged; a failed update does not stop playback.
        if (TalkBackDBOper.getInstance(context).updateItem(bean) <= 0) // 修改语音状态
        {
            Log.i(TAG, "语音状态未修改成功");
        } else {
            Log.i(TAG, "语音状态修改成功");
        }
    }

    private void sendMessage(Object obj, int what) {
        // Reuses a pooled Message already targeted at mHandler.
        Message msg = mHandler.obtainMessage(); // 从消息池中取出，省资源
        msg.what = what;
        msg.obj = obj;
        // Delivery is asynchronous, so handleMessage runs after the current call returns.
        mHandler.sendMessage(msg); // 发送消息
    }

}
