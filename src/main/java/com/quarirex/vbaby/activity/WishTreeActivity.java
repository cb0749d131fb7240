/*
 * Shows one wish tree: its finished/total task count, wish count, a level image and a day-by-day
 * list of tasks, where voice tasks can be played and issued tasks can be marked finished or
 * unfinished through a dialog. onCreate reads the tree and the mode from the launching intent, and
 * onResume calls initData. In history mode initData loads the tasks and wishes of the tree it was
 * given; otherwise it first fetches the current tree and then loads the same two lists. Every
 * server reply is JSON with retCode and message, where "0" means success, and results go into
 * mTaskList and mWishList, which the adapter and the header read. One MediaPlayer plays task
 * voices, and curTaskBean tracks the task it last started. When setupView sees that the tree's
 * next step is a wish step, it hands off to RealizeWishTreeActivity and closes this screen.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.WishBean;
import com.quarirex.vbaby.entity.WishTreeBean;
import com.quarirex.vbaby.entity.WishTreeTaskBean;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.mediautils.DownladManager;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.txtws.lvmeng.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishTreeActivity extends BaseActivity implements OnClickListener {

    private static final int AWARD_1=1;
    private static final int AWARD_2=2;
    /**
     * The activity itself, used as the Context for toasts, dialogs, inflation and intents.
     */
    private Context context=this;
    private Gson gson=new Gson();

    private ListView listView;
    private View listTopLayout;
    CommonAdapter<WishTreeTaskBean> mAdapter;

    private TextView tvWaterNum,tvGiftNum;
    private ImageView ivWishTree;
    private static final int LEVEL_WISH_TREE_1=1;
    private static final int LEVEL_WISH_TREE_2=2;
    private static final int LEVEL_WISH_TREE_3=3;
    private static final int LEVEL_WISH_TREE_4=4;
    private static final int LEVEL_WISH_TREE_5=5;

    public static final int FLAG_CURRENT=0;
    public static final int FLAG_HISTORY=1;
    
    /**
     * Stays -1 until onCreate copies the intent's flags here. onCreate treats any value other than
     * FLAG_CURRENT (0) as history for its UI setup. initData treats only FLAG_HISTORY (1) with a
     * non-null tree as history.
     */
    private int flag=-1;
    /******点播*********/
    private MediaPlayer mMediaPlayer;
    /**
     * The task whose voice playVoice last started. The completion listener passes it to stopVoice
     * so its play flag is cleared when the audio ends.
     */
    private WishTreeTaskBean.TaskBean curTaskBean;
    /******点播*********/
    private WishTreeBean mWishTreeBean;
    /**
     * Used by checkReleaseTask: today's day entry may hold at most this many tasks before that
     * check returns false.
     */
    private static final int TODAY_TASK_CEILING=3;
    private boolean isAdamin=false;

    private List<WishBean> mWishList=new ArrayList<>();
    /**
     * This is the adapter's backing list. It is cleared and refilled in place so the adapter keeps
     * the same reference.
     */
    private List<WishTreeTaskBean> mTaskList=new ArrayList<>();

    /**
     * Parses the day strings the server sends in the yyyy-MM-dd pattern. checkReleaseTask also
     * uses it to format today's date for comparison.
     */
    SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Re-formats a parsed day for display without the year, so a yyyy-MM-dd value shows as MM-dd.
     */
    SimpleDateFormat sdf =new SimpleDateFormat("MM-dd");

    /**
     * Created once so that initReceiver and unRegistReceiver act on the same instance.
     */
    private MyBroadcastReceiver receiver=new MyBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_tree);
        initTitleBar();
        initReceiver();

        // This may be null when the caller passes no tree. In current mode the tree is then
        // fetched from the server in onResume.
        mWishTreeBean=(WishTreeBean)getIntent().getSerializableExtra("wishTreeBean");
        // The mode travels in the intent's flags field, so the caller must set exactly
        // FLAG_CURRENT or FLAG_HISTORY. Any extra flag bits would make the value match neither
        // constant.
        flag=getIntent().getFlags();

        isAdamin=SPUtils.getBooleanValue(context, "isAdmin", false);

        /******点播*********/
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // When a clip ends, the task that was playing is reset so its button text goes back to
        // play.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopVoice(curTaskBean);
            }
        });
        /******点播*********/
        if(flag==WishTreeActivity.FLAG_CURRENT){//当前
            // Only the current view gets the title-bar button that opens the history list.
            Button btnRight=(Button)fView(R.id.right_btn);
            btnRight.setBackgroundResource(R.drawable.ic_history);
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnClickListener(this);
        }else{//历史
            // A past tree cannot receive new tasks, so the release area is hidden.
            fView(R.id.release_task_layout).setVisibility(View.GONE);
        }

        tvWaterNum=(TextView)fView(R.id.water_num_tv);
        tvGiftNum=(TextView)fView(R.id.gift_num_tv);
        ivWishTree=(ImageView)fView(R.id.tree_iv);
        listTopLayout=fView(R.id.list_top_layout);
        fView(R.id.release_task_btn).setOnClickListener(this);
        fView(R.id.gift_layout).setOnClickListener(this);
        TextView tvEmpty=(TextView)fView(R.id.empty_tv);
        listView=(ListView)fView(R.id.listview);
        // The empty text shows whenever the adapter has no rows, which is the case until the task
        // request returns.
        listView.setEmptyView(tvEmpty);
        // The adapter must exist before setAdapter. It starts empty and is filled by
        // getWishTreeTaskListByWishTreeId.
        initAdapter();

        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the counts and lists after the user returns from the
        // wish list, release or history screens.
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.gift_layout:
                // The wish list screen opens only when the tree reports at least one wish;
                // otherwise a toast explains there is none.
                if(mWishTreeBean!=null&&mWishTreeBean.wishCount>0){//有心愿,
                    Intent intent=new Intent(this,WishListActivity.class);
                    intent.putExtra("wishingTreeId",mWishTreeBean.id);
                    startActivity(intent);
                }else{
                    ToastUtils.showLong(context,R.string.dont_have_wish);
                }

                break;
            case R.id.release_task_btn:
                if(mWishTreeBean!=null){
                    Intent intent=new Intent(this,ReleaseTaskActivity.class);
                    intent.putExtra("wishingTreeId",mWishTreeBean.id);
                    // Request code 0. onActivityResult reloads the task list when this screen
                    // returns RESULT_OK.
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.right_btn://history
                startActivity(new Intent(context,WishTreeHistoryActivity.class));
                break;
        }
    }

    private void initAdapter(){
        // Binds one day entry: the date header, one child row per task of that day, and a
        // separator line below every day but the last.
        mAdapter = new CommonAdapter<WishTreeTaskBean>(this, mTaskList, R.layout.item_wish_tree_task) {
            @Override
            public void convert(ViewHolder holder, final WishTreeTaskBean item) {
                // If the day string fails to parse, the stack trace is printed and the date text
                // is left unset for this row.
                try {
                    Date date =format.parse(item.time);
                    holder.setTextView(R.id.time_tv, sdf.format(date));
                }catch (Exception e) {
                    e.printStackTrace();
                }

                LinearLayout taskLayout=(LinearLayout)holder.getView(R.id.rask_layout);
                // Holders are recycled, so the previous day's task rows must be removed before new
                // ones are added. Without this, rows would pile up on scroll.
                taskLayout.removeAllViews();
                for(final WishTreeTaskBean.TaskBean task:item.taskList){
                    View child;
                    if(task.type==WishTreeTaskBean.TASK_TYPE_VOICE){//voice
                        child=LayoutInflater.from(WishTreeActivity.this).inflate(R.layout.item_voice_task, null);
                    }else{//text
                        child=LayoutInflater.from(WishTreeActivity.this).inflate(R.layout.item_text_task, null);
                    }
                    TextView tvTaskName=(TextView)child.findViewById(R.id.task_name_tv);
                    // Text tasks show their content and are disabled, so their click listener does
                    // not fire. Voice tasks show play or stop depending on the task's current play
                    // flag.
                    if(task.type==WishTreeTaskBean.TASK_TYPE_TEXT) {//text
                        setTaskName(tvTaskName,task.content);
                        tvTaskName.setEnabled(false);
                    }else{//voice
                        if(task.voicePlayStatus){
                            tvTaskName.setText(R.string.stop);
                        }else {
                            tvTaskName.setText(R.string.play);
                        }
                        tvTaskName.setEnabled(true);
                    }
                    // Tapping toggles playback: a playing task is stopped, and any other task
                    // starts playing and takes over the single player.
                    tvTaskName.setOnClickListener( new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(task.voicePlayStatus){//点击正在播放的
                                stopVoice(task);
                            }else{
                                playVoice(task);
                            }
                        }
                    });

                    ImageView ivAward1=(ImageView)child.findViewById(R.id.award1_iv);
                    ImageView ivAward2=(ImageView)child.findViewById(R.id.award2_iv);
                    // Shows two, one or no award icons. Any count other than 1 or 2, such as 0 or
                    // 3, hides both.
                    setAwardNum(ivAward1,ivAward2,task.awardCount);
                    Button btnStatus=(Button)child.findViewById(R.id.award_status_btn);
                    // Only issued tasks, or tasks with an unknown status, get an enabled button,
                    // so the dialog can open only for those.
                    setAwardStatus(btnStatus,task.status);
                    btnStatus.setOnClickListener( new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The day counts as today when its time string equals the currentTime
                            // string sent with the same day entry.
                            showUpdateTaskStatusDialog(task,item.time.equals(item.currentTime));
                        }
                    });
                    taskLayout.addView(child);
                }
                // The last day hides its separator with INVISIBLE, which keeps the line's space in
                // the layout.
                if(mTaskList.indexOf(item)<mTaskList.size()-1){
                    holder.getView(R.id.line_v).setVisibility(View.VISIBLE);
                }else{
                    holder.getView(R.id.line_v).setVisibility(View.INVISIBLE);
                }
            }
        };
    }
    private void setTaskName(TextView tv,String taskName){
        tv.setText(taskName);
    }
    private void setAwardNum(ImageView iv1,ImageView iv2,int awardNum){
        if(awardNum==2){
            iv1.setVisibility(View.VISIBLE);
            iv2.setVisibility(View.VISIBLE);
        }else if(awardNum==1){
            iv1.setVisibility(View.VISIBLE);
            iv2.setVisibility(View.GONE);
        }else{
            iv1.setVisibility(View.GONE);
            iv2.setVisibility(View.GONE);
        }
    }
    /**
     * Draft, unfinished and finished tasks get a grey, disabled button with their status text.
     * Issued tasks and any unlisted status get the theme background and stay clickable.
     */
    private void setAwardStatus(Button btn,int status){
        switch (status){
            case WishTreeTaskBean.TASK_STATUS_DRAFT://草稿
                btn.setVisibility(View.VISIBLE);
                btn.setText(R.string.task_status_draft);
                btn.setBackgroundResource(R.drawable.gainsboro);
                btn.setEnabled(false);
                break;
            case WishTreeTaskBean.TASK_STATUS_ISSUED://已发布
                btn.setVisibility(View.VISIBLE);
                btn.setText(R.string.task_status_issued);
                btn.setBackgroundResource(R.drawable.theme_drawable);
                btn.setEnabled(true);
                break;
            case WishTreeTaskBean.TASK_STATUS_UNFINISHED://未完成
                btn.setVisibility(View.VISIBLE);
                btn.setText(R.string.task_status_unfinished);
                btn.setBackgroundResource(R.drawable.gainsboro);
                btn.setEnabled(false);
                break;
            case WishTreeTaskBean.TASK_STATUS_FINISHED://已完成
                btn.setVisibility(View.VISIBLE);
                btn.setText(R.string.task_status_finished);
                btn.setBackgroundResource(R.drawable.gainsboro);
                btn.setEnabled(false);
                break;
            default:
                btn.setVisibility(View.VISIBLE);
                btn.setText(R.string.task_status_issued);
                btn.setBackgroundResource(R.drawable.theme_drawable);
                btn.setEnabled(true);
                break;
        }
    }

    /**
     * The finish button always sends TASK_STATUS_FINISHED. For today's tasks the other button
     * keeps its layout text and only closes the dialog. For an earlier day it is relabelled
     * unfinished and sends TASK_STATUS_UNFINISHED.
     */
    private void showUpdateTaskStatusDialog(final WishTreeTaskBean.TaskBean task, final boolean isToday) {
        View view=LayoutInflater.from(context).inflate(R.layout.dialog_update_task_status, null);
        final AlertDialog dialog= new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
        Button btnFinish=(Button)view.findViewById(R.id.dialog_ok_btn);
        Button btnUnFinish=(Button)view.findViewById(R.id.dialog_cancel_btn);
        if(!isToday){
            btnUnFinish.setText(R.string.task_status_unfinished);
        }
        view.findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                updateTaskStatus(task,WishTreeTaskBean.TASK_STATUS_FINISHED);
            }
        });
        btnUnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isToday)
                    updateTaskStatus(task,WishTreeTaskBean.TASK_STATUS_UNFINISHED);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void initData() {
        // The tree passed in is shown directly. The two list requests run asynchronously while
        // setupView fills the header from the passed bean at once.
        if(flag==WishTreeActivity.FLAG_HISTORY&&mWishTreeBean!=null){//历史：显示传入的那棵树
            getWishTreeTaskListByWishTreeId(mWishTreeBean.id);
            getWishListByWishTreeId(mWishTreeBean.id);
            setupView();
            return;
        }
        // Current mode always asks the server for the tree first. The lists load from that tree's
        // callback.
        getWishTree();
    }

    private void getWishTree(){
        CommonHelper.showProgress(this, R.string.pulling_data);
        // The progress dialog opened here is closed at the start of the reply callback, whatever
        // the outcome.
        NetWorkManager.getInstance().getWishTree(mAck.sn,mAck.userId, 1, new NetResult() {


            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if(data!=null){
                    try {
                        JSONObject jo=new JSONObject(new String(data));
                        String retCode=jo.getString("retCode");
                        String message=jo.getString("message");
                        if("0".equals(retCode)){
                            JSONArray treeArr=jo.getJSONArray("data");
                            // Only the first tree in the data array is used. An empty array makes
                            // getString(0) throw, which the catch below prints, and nothing
                            // further is loaded.
                            mWishTreeBean=gson.fromJson(treeArr.getString(0),WishTreeBean.class);
                                if(mWishTreeBean!=null){
                                    getWishTreeTaskListByWishTreeId(mWishTreeBean.id);
                                    getWishListByWishTreeId(mWishTreeBean.id);
                                    setupView();
                                }

                        }else{
                            ToastUtils.showLong(context, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void setupView() {
        // Builds "finished/total", so 2 finished of 5 tasks displays as 2/5.
        tvWaterNum.setText(new StringBuilder(String.valueOf(mWishTreeBean.finishTaskNumber)).append("/").append(mWishTreeBean.taskNumber).toString());
        // This is a first value only. getWishListByWishTreeId later overwrites it with the size of
        // the loaded wish list.
        tvGiftNum.setText(String.valueOf(mWishTreeBean.wishCount));
        // Levels 1 to 5 each pick their own tree image. Any other level leaves whatever image is
        // already set.
        switch (mWishTreeBean.level){
            case  LEVEL_WISH_TREE_1:
                ivWishTree.setImageResource(R.drawable.ic_tree_1);
                break;
            case LEVEL_WISH_TREE_2:
                ivWishTree.setImageResource(R.drawable.ic_tree_2);
                break;
            case LEVEL_WISH_TREE_3:
                ivWishTree.setImageResource(R.drawable.ic_tree_3);
                break;
            case LEVEL_WISH_TREE_4:
                ivWishTree.setImageResource(R.drawable.ic_tree_4);
                break;
            case LEVEL_WISH_TREE_5:
                ivWishTree.setImageResource(R.drawable.ic_tree_5);
                break;
        }
        // When the tree has reached a wish-handling step, the wish screen takes over and this one
        // finishes. This also applies when a status update returns such a tree.
        if(mWishTreeBean.nextStep==WishTreeBean.HANDLER_WISH||mWishTreeBean.nextStep==WishTreeBean.REMIND_WISH){//实现心愿
            Intent intent=new Intent(context, RealizeWishTreeActivity.class);
            intent.putExtra("wishTreeBean",mWishTreeBean);
            startActivity(intent);
            finish();
        }
    }

    private void getWishTreeTaskListByWishTreeId(String wishingTreeId){

        NetWorkManager.getInstance().getTaskList(mAck.sn,mAck.userId, wishingTreeId, new NetResult() {


            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                try {
                    if(data!=null){
                        JSONObject jo=new JSONObject(new String(data));
                        String retCode=jo.getString("retCode");
                        String message=jo.getString("message");
                        if("0".equals(retCode)){
                            // The data is a list of day entries, each holding that day's tasks.
                            List<WishTreeTaskBean> temp=gson.fromJson(jo.getString("data"), new TypeToken<List<WishTreeTaskBean>>(){}.getType());
                            if(temp!=null){
                                mTaskList.clear();
                                for(WishTreeTaskBean bean:temp){
                                    for(WishTreeTaskBean.TaskBean task:bean.taskList){
                                        // A download is started for the voiceUrl of every task of
                                        // every day before the day is added, so playback can later
                                        // read a local copy.
                                        downMedia(task.voiceUrl);//下载音频文件
                                    }
                                    mTaskList.add(bean);
                                }
                                // The list header is shown only when at least one day exists.
                                // INVISIBLE keeps its space.
                                if(mTaskList.size()>0){
                                    listTopLayout.setVisibility(View.VISIBLE);
                                }else{
                                    listTopLayout.setVisibility(View.INVISIBLE);
                                }
                                // Must follow the in-place refill so the ListView rebinds against
                                // the new contents.
                                mAdapter.notifyDataSetChanged();
                            }
                        }else{
                            ToastUtils.showLong(context, message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getWishListByWishTreeId(final String wishingTreeId){

        NetWorkManager.getInstance().getWishList(wishingTreeId,new NetResult() {


            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if(data!=null){
                    try {
                        JSONObject jo=new JSONObject(new String(data));
                        String retCode=jo.getString("retCode");
                        String message=jo.getString("message");
                        if("0".equals(retCode)){
                            List<WishBean> temp=gson.fromJson(jo.getString("data"), new TypeToken<List<WishBean>>(){}.getType());
                            if(temp!=null){
                                mWishList.clear();
                                mWishList.addAll(temp);
                                // The shown wish count becomes the number of wishes actually
                                // returned.
                                tvGiftNum.setText(String.valueOf(mWishList.size()));
                            }
                        }else{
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
     * Sends the new status for one task. The local bean changes only after the server confirms.
     */
    private void updateTaskStatus(final WishTreeTaskBean.TaskBean bean,final int status){
        CommonHelper.showProgress(this, R.string.task_status_issued_ing);
        NetWorkManager.getInstance().updateTaskStatus(mAck.sn, bean.id,status, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if(data!=null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message = jo.getString("message");
                        if ("0".equals(retCode)) {
                            // The row is updated from the local copy, then the reply's data,
                            // parsed as a tree, refreshes the header. That refresh may redirect to
                            // the wish screen.
                            bean.status=status;
                            mAdapter.notifyDataSetChanged();
                            WishTreeBean wishTreeBean=gson.fromJson(jo.getString("data"),WishTreeBean.class);
                            if(wishTreeBean!=null){
                                mWishTreeBean=wishTreeBean;
                                setupView();
                            }
                        }else{
                            // The server's message is preferred. A generic failure string is used
                            // when the message is empty, when parsing fails or when there is no
                            // reply data.
                            if(!TextUtils.isEmpty(message)){
                                ToastUtils.showLong(context,message);
                            }else{
                                ToastUtils.showLong(context, R.string.update_fail);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showLong(context, R.string.update_fail);
                    }
                }else{
                    ToastUtils.showLong(context, R.string.update_fail);
                }
            }
        });

    }

    /******点播*********/
    private void stopVoice(WishTreeTaskBean.TaskBean bean){
        // Clears the task's play flag first, so the row shows play even if stopping the player
        // fails. A null bean, as passed from onDestroy, only stops the player.
        try {
            if(bean!=null){
                bean.voicePlayStatus=false;
            }
            if(mMediaPlayer!=null){
                boolean isPlaying=false;
                // isPlaying throws IllegalStateException in some player states, such as after a
                // failed prepare. That case is treated as not playing.
                try {
                    isPlaying=mMediaPlayer.isPlaying();
                }catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if(isPlaying){
                    mMediaPlayer.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rebinds the rows so the button text changes back to play.
        mAdapter.notifyDataSetChanged();
    }
    private void playVoice(WishTreeTaskBean.TaskBean bean){
        // Only one task may show stop at a time, so the previous task's flag is cleared before a
        // new clip starts.
        if(curTaskBean!=null&&curTaskBean.voicePlayStatus){
            curTaskBean.voicePlayStatus=false;
        }
        try {
            // reset returns the player to its idle state, which setDataSource requires. The path
            // comes from MediaUitl for this voiceUrl. prepare is synchronous and holds the calling
            // thread until the source is ready.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(MediaUitl.getNetworkVoicePath(context, bean.voiceUrl));
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            bean.voicePlayStatus=true;
            curTaskBean=bean;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the task stays in play state and curTaskBean keeps its old value.
            bean.voicePlayStatus=false;
        }
        mAdapter.notifyDataSetChanged();
    }
    /******点播*********/

    private void downMedia(String path){
        Log.e(TAG, "下载路径："+path);
        // The listener only logs success or failure. Progress updates are ignored.
        DownladManager.getInstance(this).downloadVideo(path, new DownladManager.VideoCacheManagerDownLoadListener() {
            @Override
            public void onDownLoadSucceed() {
                Log.d(TAG, "下载成功");
            }

            @Override
            public void onDonwLoading(int progress) {

            }

            @Override
            public void onDownLoadFailure() {
                Log.d(TAG, "下载失败");
            }
        });
    }

    /**
     * Returns true when no days are loaded, when the first day entry is not dated today, or when
     * today's entry has fewer than TODAY_TASK_CEILING tasks. For example, today with 2 tasks gives
     * true, and today with 3 gives false.
     */
    private boolean checkReleaseTask() {
        if (!mTaskList.isEmpty()) {
            WishTreeTaskBean bean = mTaskList.get(0);
            String today = format.format(new Date());
            return !today.equals(bean.time)||bean.taskList.size()<TODAY_TASK_CEILING;
        }
        return true;
    }

    /**
     * Registered in onCreate for the action set in initReceiver. It reloads the wish list when a
     * new-wish notice arrives.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if("LvMeng_device_wish_notice".equals(action)){//心愿新增提醒
                // Before the tree has loaded there is no id to query, so the notice is ignored.
                if(mWishTreeBean!=null)
                    getWishListByWishTreeId(mWishTreeBean.id);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful release from ReleaseTaskActivity reloads only the task list. onResume also
        // reloads everything afterwards.
        if(resultCode==RESULT_OK&&mWishTreeBean!=null)
            getWishTreeTaskListByWishTreeId(mWishTreeBean.id);//刷新任务列表
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LvMeng_device_wish_notice");
        // Paired with unRegistReceiver in onDestroy, so this registration lasts for the whole
        // activity lifetime.
        this.registerReceiver(receiver, filter);
    }
    private void unRegistReceiver() {
        this.unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        // Closes any open progress dialog, stops playback and rebinds the list, then releases the
        // player and unregisters the receiver. The player cannot be used after release, so
        // stopVoice must come before it.
        CommonHelper.closeProgress();
        super.onDestroy();
        stopVoice(null);
        mMediaPlayer.release();
        unRegistReceiver();
    }

    /**
     * Sets the wish tree title and makes the back button finish the activity.
     */
    private void initTitleBar(){
        ((TextView)findViewById(R.id.title_tv)).setText(R.string.wish_tree);
        findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
