package com.quarirex.vbaby.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.entity.WishTreeBean;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.txtws.lvmeng.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import watchplatform.Seed;

public class WishTreeActivityTest extends AppTestBase {

    /** an empty task and one of 16 characters are refused; a text task is issued to the watch and listed today; marked done it waters the tree */
    @Test
    public void releasedTaskMarkedDoneGrowsTheTree() {
        WishTreeActivity tree = openTree();
        TextView water = tree.findViewById(R.id.water_num_tv);
        ListView days = tree.findViewById(R.id.listview);
        // The seed starts at 3 of 5 water with three day rows.
        waitFor(() -> "3/5".equals(water.getText().toString()) && days.getAdapter().getCount() == 3);

        tree.findViewById(R.id.release_task_btn).performClick();
        Intent request = shadowOf(tree).getNextStartedActivity();
        ReleaseTaskActivity release = Robolectric.buildActivity(ReleaseTaskActivity.class, request).setup().get();
        release.findViewById(R.id.confirm_btn).performClick();
        assertEquals(release.getString(R.string.entry_task), ShadowToast.getTextOfLatestToast());
        // An empty task is refused before anything is sent: no command is recorded.
        assertNull(lastCommand(SN));

        release.findViewById(R.id.task_content_tv).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.dialog_edit)).setText("每天晚上九点以前上床睡觉不玩手表");
        edit.findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals(release.getString(R.string.task_length_limit), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.dialog_edit)).setText("给爷爷打个电话");
        edit.findViewById(R.id.dialog_ok_btn).performClick();
        // The second award is chosen here. It later shows as award2_iv and as awardCount 2 in the
        // seed.
        release.findViewById(R.id.award2_rb).performClick();
        release.findViewById(R.id.confirm_btn).performClick();
        waitFor(release::isFinishing);
        passCountdownTo(tree.getString(R.string.instruction_issued_success));
        assertEquals("watch_treepushtask", lastCommand(SN).command);

        // The tree reloads on the result. The new task is a fourth day row, at day 0, position 0.
        shadowOf(tree).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> days.getAdapter().getCount() == 4);
        View task = task(days, 0, 0);
        assertEquals("给爷爷打个电话", ((TextView) task.findViewById(R.id.task_name_tv)).getText().toString());
        assertEquals(View.VISIBLE, task.findViewById(R.id.award2_iv).getVisibility());
        task.findViewById(R.id.award_status_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        // One task done adds one water: 3/5 becomes 4/5, and the tree image moves to level 4.
        waitFor(() -> "4/5".equals(water.getText().toString()));
        ImageView treeImage = tree.findViewById(R.id.tree_iv);
        assertEquals(R.drawable.ic_tree_4, shadowOf(treeImage.getDrawable()).getCreatedFromResId());

        // a task of an earlier day can be reported not done: no water
        task(days, 1, 0).findViewById(R.id.award_status_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_cancel_btn).performClick();
        Seed.Watch watch = server.seed.watch(SN);
        waitFor(() -> {
            synchronized (server.seed) {
                // That earlier task sits at index 3 of the seed's tasks. It reads status 3 when
                // reported not done, where the done task below reads 4.
                return watch.wishTasks.get(3).status == 3;
            }
        });
        synchronized (server.seed) {
            Seed.WishTask released = watch.wishTasks.get(watch.wishTasks.size() - 1);
            assertEquals(4, released.status);
            assertEquals(2, released.awardCount);
            assertEquals("给爷爷打个电话", released.content);
            // Finished tasks and level both reach 4, matching the 4/5 shown on screen.
            assertEquals(4, watch.wishTrees.get(0).finishTaskNumber);
            assertEquals(4, watch.wishTrees.get(0).level);
        }
    }

    /** a voice task: recorded, uploaded, issued, and it plays in the tree's list */
    @Test
    public void voiceTaskIsRecordedAndPlays() throws Exception {
        // External storage has to read as mounted before the screen opens, since the voice task
        // works with files there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WishTreeActivity tree = openTree();
        ListView days = tree.findViewById(R.id.listview);
        waitFor(() -> days.getAdapter().getCount() == 3);
        tree.findViewById(R.id.release_task_btn).performClick();
        Intent request = shadowOf(tree).getNextStartedActivity();
        ReleaseTaskActivity release = Robolectric.buildActivity(ReleaseTaskActivity.class, request).setup().get();
        release.findViewById(R.id.voice_task_rb).performClick();

        View record = release.findViewById(R.id.voice_record_btn);
        // Pressing starts a recording. The file it opens must be the only one in the local voice
        // folder for recording[0] to be it.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        File[] recording = new File(MediaUitl.getLocalVoicePath(release)).listFiles();
        byte[] voice = "#!AMR\n|||||||||||||||||||||||||".getBytes("ISO-8859-1");
        // Known bytes written over the recording let the downloaded copy be compared byte for byte
        // after the upload.
        Files.write(recording[0].toPath(), voice); // what the microphone gives
        long start = System.currentTimeMillis();
        // This spins on wall-clock time, and 1100 ms gives a margin past one second.
        waitFor(() -> System.currentTimeMillis() - start > 1100); // held for a second
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, release.findViewById(R.id.voice_play_btn).getVisibility());
        release.findViewById(R.id.confirm_btn).performClick();
        waitFor(release::isFinishing);

        shadowOf(tree).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> days.getAdapter().getCount() == 4);
        Seed.WishTask released;
        synchronized (server.seed) {
            Seed.Watch watch = server.seed.watch(SN);
            released = watch.wishTasks.get(watch.wishTasks.size() - 1);
        }
        // Type 2 is what the platform records for this voice task.
        assertEquals(2, released.type);
        String local = MediaUitl.getNetworkVoicePath(tree, released.voiceUrl);
        waitFor(() -> new File(local).exists());
        assertArrayEquals(voice, Files.readAllBytes(new File(local).toPath()));
        // The shadow player errors on a data source with no registered media info, so it is
        // registered before the tap plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(1000, 0));
        task(days, 0, 0).findViewById(R.id.task_name_tv).performClick();
        assertPlaying(tree, local);
    }

    /** on the tree, the watch's wish brings wish_notice: the gifts count it, and the notice opens the wishes */
    @Test
    public void wishNoticeOpensTheWishes() throws Exception {
        WishTreeActivity tree = openTree();
        TextView gifts = tree.findViewById(R.id.gift_num_tv);
        waitFor(() -> "1".equals(gifts.getText().toString()));
        // The platform records a wish for the watch, and its notice reaches the open tree screen
        // as a dialog.
        server.bizCalls.recordWish(SN);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("小宝在心愿树上许了一个新心愿, 快去听听吧",
                ((TextView) notice.findViewById(R.id.dialog_title)).getText().toString());
        // The gift count goes from the seeded 1 to 2 with the new wish.
        waitFor(() -> "2".equals(gifts.getText().toString()));
        notice.findViewById(R.id.dialog_ok_btn).performClick();

        WishListActivity wishes = next(tree, WishListActivity.class);
        ListView list = wishes.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        // The new wish is listed first and dated today, in yyyy-MM-dd.
        assertTrue(((TextView) first.findViewById(R.id.create_time_tv)).getText().toString().contains(today()));
        assertEquals(wishes.getString(R.string.wish_unRealize), ((TextView) first.findViewById(R.id.status_tv)).getText());
        String local = downloaded(wishes, list);
        first.findViewById(R.id.play_iv).performClick();
        assertPlaying(wishes, local);
        synchronized (server.seed) {
            assertEquals(2, server.seed.watch(SN).wishTrees.get(0).wishCount);
        }
    }

    /**
     * the last tasks done grow the tree; a shake picks its one wish, which plays and is realized; then a new tree; the
     * grown tree, opened from the history, shows its own tasks
     */
    @Test
    public void oneWishTreeIsRealizedByAShake() throws Exception {
        WishTreeActivity tree = openTree();
        ListView days = tree.findViewById(R.id.listview);
        waitFor(() -> days.getAdapter().getCount() == 3);
        TextView water = tree.findViewById(R.id.water_num_tv);
        // Two tasks done take the water from 3/5 to 4/5, then to 5/5. The fifth finishes the tree,
        // which closes and starts the realize screen at level 5.
        task(days, 0, 0).findViewById(R.id.award_status_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        waitFor(() -> "4/5".equals(water.getText().toString()));
        task(days, 0, 1).findViewById(R.id.award_status_btn).performClick();
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        last.findViewById(R.id.dialog_ok_btn).performClick();
        waitFor(() -> shadowOf(tree).peekNextStartedActivity() != null);
        assertTrue(tree.isFinishing());
        Intent grown = shadowOf(tree).getNextStartedActivity();
        assertEquals(5, ((WishTreeBean) grown.getSerializableExtra("wishTreeBean")).level);

        // The activity is only created here so the accelerometer exists before start and resume
        // register the screen's listener. Added later, the shake would reach no listener.
        ActivityController<RealizeWishTreeActivity> controller = Robolectric.buildActivity(RealizeWishTreeActivity.class, grown)
                .create();
        RealizeWishTreeActivity realize = controller.get();
        SensorManager sensors = (SensorManager) realize.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        controller.start().resume().visible();
        ListView list = realize.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        String local = downloaded(realize, list);

        // The values give a magnitude of about 20.6 m/s² (sqrt(18² + 2² + 9.8²) = sqrt(424.04)),
        // roughly twice gravity alone.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {18f, 2f, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // This waits for a dialog other than the last task's confirmation, which was the latest
        // one until now.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last);
        AlertDialog wish = ShadowAlertDialog.getLatestAlertDialog();
        assertPlaying(realize, local);
        wish.findViewById(R.id.dialog_ok_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wish);
        AlertDialog plant = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(realize.getString(R.string.reCreate_wish_tree),
                ((TextView) plant.findViewById(R.id.dialog_title)).getText().toString());
        plant.findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals(CreateWishTreeActivity.class.getName(),
                shadowOf(realize).getNextStartedActivity().getComponent().getClassName());
        synchronized (server.seed) {
            Seed.Watch watch = server.seed.watch(SN);
            // Wish status 2 is recorded once it is realized, and the tree's next step becomes
            // creating a new one.
            assertEquals(2, watch.wishes.get(0).status);
            assertEquals(WishTreeBean.CREATE_WISH_TREE, watch.wishTrees.get(0).nextStep);
        }
        // its history, once a new tree is planted, holds it with the time it grew
        CreateWishTreeActivity create = Robolectric.buildActivity(CreateWishTreeActivity.class).setup().get();
        create.findViewById(R.id.plant_btn).performClick();
        // Waiting for the next screen to start means the plant request has returned before the
        // history is opened.
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        ActivityController<WishTreeHistoryActivity> historyController = Robolectric.buildActivity(WishTreeHistoryActivity.class).setup();
        WishTreeHistoryActivity history = historyController.get();
        ListView past = history.findViewById(R.id.listview);
        waitFor(() -> past.getAdapter().getCount() == 1);
        String finishTime;
        synchronized (server.seed) {
            finishTime = server.seed.watch(SN).wishTrees.get(0).finishTime;
        }
        assertEquals(history.getString(R.string.mature_time, finishTime),
                ((TextView) past.getAdapter().getView(0, null, past).findViewById(R.id.mature_time_tv)).getText().toString());
        // the grown tree opened from its history shows its own water and tasks, not the new tree's
        ActivityController<WishTreeActivity> pastTree = Robolectric.buildActivity(WishTreeActivity.class, new Intent()
                .setFlags(WishTreeActivity.FLAG_HISTORY).putExtra("wishTreeBean", (WishTreeBean) past.getAdapter().getItem(0))).setup();
        TextView pastWater = pastTree.get().findViewById(R.id.water_num_tv);
        ListView pastDays = pastTree.get().findViewById(R.id.listview);
        waitFor(() -> pastDays.getAdapter().getCount() == 3 && "5/5".equals(pastWater.getText().toString()));
        // closed, each screen lets its player go
        pastTree.pause().stop().destroy();
        assertReleased(pastTree.get());
        historyController.pause().stop().destroy();
        assertReleased(history);
        controller.pause().stop().destroy();
        assertReleased(realize);
    }

    /** a recording the system cancels (a call comes in) lets the screen sleep again */
    @Test
    public void cancelledVoiceTaskLetsTheScreenSleep() {
        WishTreeActivity tree = openTree();
        tree.findViewById(R.id.release_task_btn).performClick();
        ReleaseTaskActivity release = Robolectric.buildActivity(ReleaseTaskActivity.class,
                shadowOf(tree).getNextStartedActivity()).setup().get();
        release.findViewById(R.id.voice_task_rb).performClick();
        assertCancelledRecordingLetsTheScreenSleep(release, release.findViewById(R.id.voice_record_btn));
    }

    private static void assertReleased(Activity activity) {
        // The private field is read by name, so renaming mMediaPlayer breaks these checks.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private WishTreeActivity openTree() {
        return openAs(ADMIN, ADMIN_PWD, WishTreeActivity.class, new Intent().setFlags(WishTreeActivity.FLAG_CURRENT));
    }

    /** the task view i of the day row `day` */
    private static View task(ListView days, int day, int i) {
        View row = days.getAdapter().getView(day, null, days);
        return ((LinearLayout) row.findViewById(R.id.rask_layout)).getChildAt(i);
    }

    /** the local copy of the first wish's recording, once downloaded */
    private static String downloaded(Activity activity, ListView list) {
        String url = ((com.quarirex.vbaby.entity.WishBean) list.getAdapter().getItem(0)).voiceUrl;
        String local = MediaUitl.getNetworkVoicePath(activity, url);
        // This waits for content, not just for the file to exist, before the shadow player is
        // given its 5000 ms info.
        waitFor(() -> new File(local).length() > 6);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return local;
    }

    private static void assertPlaying(Activity activity, String local) {
        // Running the main looper's queue lets a posted start of playback happen before the player
        // is checked.
        shadowOf(getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getField(activity, "mMediaPlayer");
        assertEquals(DataSource.toDataSource(local), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    private static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }
}
