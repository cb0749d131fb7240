package com.quarirex.vbaby.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.utils.PathUtil;
import com.quarirex.vbaby.utils.mediautils.MediaUitl;
import com.txtws.lvmeng.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import watchplatform.Seed;

/** the family chat with the watch */
public class ChatActivityTest extends AppTestBase {

    /**
     * the watch's voice message arrives (dot, notification), is listed and plays; a text with an emoji and a held
     * recording are sent and kept for the watch and the other guardian; delete all removes what was received
     */
    @Test
    public void chatSentAndReceived() throws Exception {
        // The watch's voice message is pushed after sign-in, so the new-message dot and the
        // notification both come from a live push.
        MainActivity main = openMain(ADMIN, ADMIN_PWD);
        server.bizCalls.voiceFromWatch(SN, 3);
        View dot = main.findViewById(R.id.weichat_has_new_iv);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(5);
        assertEquals("语音消息", shadowOf(n).getContentTitle().toString());
        assertEquals(ChatActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Only the signed-in admin's copy of the watch's message changes its srcount; the other
        // guardian's copy (10002) keeps 0.
        waitFor(() -> copies(null, 10001).size() == 1 && copies(null, 10001).get(0).srcount > 0);
        assertEquals(0, copies(null, 10002).get(0).srcount);

        main.findViewById(R.id.chat_tv).performClick();
        ChatActivity chat = next(main, ChatActivity.class);
        ListView list = (ListView) chat.findViewById(R.id.talk_lv);
        waitFor(() -> shown(list).size() == 1 && SN.equals(shown(list).get(0).getSenderId()));
        ChatBean fromWatch = shown(list).get(0);
        assertEquals(3, fromWatch.getDuration());
        // Playback reads the downloaded copy, so the click must wait until the file is cached.
        File cached = new File(MediaUitl.getNetworkVoicePath(chat, fromWatch.getUrl()));
        waitFor(cached::exists);
        // Robolectric's ShadowMediaPlayer needs media info for a data source before it can play
        // it, so this must come before the click. The 3000 ms matches the 3 s duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(list, 0).findViewById(R.id.item_message_ll).performClick();
        // The player is read from the field because the screen shows no playing state to assert
        // on.
        MediaPlayer player = ReflectionHelpers.getField(chat, "mMediaPlayer");
        assertTrue(player.isPlaying());

        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("晚上吃什么[):]");
        chat.findViewById(R.id.btn_send).performClick();
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        File recorded = holdToSpeak(chat, 2100);
        // Rows 1 and 2 are the text and the recording. Both must reach uploadstatus 2 before the
        // server's copies are checked.
        waitFor(() -> shown(list).size() == 3 && shown(list).get(1).getUploadstatus() == 2 && shown(list).get(2).getUploadstatus() == 2);
        // Each sent message is kept once for the watch (0) and once for the other guardian
        // (10002).
        for (int receiver : new int[] {0, 10002}) {
            List<Seed.TalkBack> kept = copies("10001", receiver);
            assertEquals(2, kept.size());
            assertEquals("晚上吃什么[):]", kept.get(0).text);
            // The stored duration must equal the one the row shows for the recording.
            assertEquals(shown(list).get(2).getDuration(), kept.get(1).soundtime);
            try (InputStream served = new URL(kept.get(1).url).openStream()) {
                // The served file must match the recorded bytes exactly, so the upload keeps the
                // file unchanged.
                assertArrayEquals(Files.readAllBytes(recorded.toPath()), served.readAllBytes());
            }
        }

        // A long press on any row opens the popup that offers delete all.
        row(list, 0).findViewById(R.id.item_message_ll).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.del_all_btn).performClick();
        waitFor(() -> shown(list).isEmpty());
        // Delete all removes only the admin's copies. The other guardian still holds 3: the
        // watch's voice, the text and the recording.
        assertTrue(copies(null, 10001).isEmpty());
        assertEquals(3, copies(null, 10002).size());
    }

    /** a recording under a second is refused with its toast and nothing is sent */
    @Test
    public void tooShortRecordingIsRefused() throws Exception {
        ChatActivity chat = openAs(ADMIN, ADMIN_PWD, ChatActivity.class, new Intent());
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        // A hold of 0 ms writes only the 6-byte header, so the recording is under a second.
        holdToSpeak(chat, 0);
        waitForToast("录音时间太短");
        assertTrue(shown((ListView) chat.findViewById(R.id.talk_lv)).isEmpty());
        // Refusing the recording also means no copy reaches the platform.
        assertTrue(copies("10001", 0).isEmpty());
    }

    /** a recording the system cancels (a call comes in) lets the screen sleep again */
    @Test
    public void cancelledRecordingLetsTheScreenSleep() {
        ChatActivity chat = openAs(ADMIN, ADMIN_PWD, ChatActivity.class, new Intent());
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        assertCancelledRecordingLetsTheScreenSleep(chat, chat.findViewById(R.id.btn_press_to_speak));
    }

    /**
     * eleven texts sent earlier: the ten newest are listed, the oldest comes with "more"; a text sent while that
     * page is on its way is listed too
     */
    @Test
    public void olderTextsAndOneSentMeanwhileAreAllListed() throws Exception {
        ChatActivity chat = openAs(ADMIN, ADMIN_PWD, ChatActivity.class, new Intent());
        for (int i = 1; i <= 11; i++) {
            send(chat, "第" + i + "条");
        }
        waitFor(() -> copies("10001", 0).size() == 11);
        // The activity is finished so that the next one reads the history from scratch and shows
        // the ten newest.
        chat.finish();

        ChatActivity again = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView shown = (ListView) again.findViewById(R.id.talk_lv);
        waitFor(() -> shown(shown).size() == 10);
        // Tapping the header asks for the older page, which holds the eleventh text.
        again.findViewById(R.id.chat_header_tv).performClick();
        Handler handler = ReflectionHelpers.getField(again, "handler");
        // This loop polls on real time and never runs the main looper. Message 6 therefore stays
        // queued while 第12条 is sent.
        long deadline = System.currentTimeMillis() + 10000;
        while (!handler.hasMessages(6)) { // the older page is read from the phone's store and waits for the screen
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // This text is sent while the older page is still waiting, so both must end up listed: 10
        // + 1 older + 1 new = 12.
        send(again, "第12条");
        waitFor(() -> shown(shown).size() == 12);
        List<String> texts = new ArrayList<>();
        for (ChatBean bean : shown(shown)) {
            texts.add(bean.getText());
        }
        for (int i = 1; i <= 12; i++) {
            assertTrue(texts.toString(), texts.contains("第" + i + "条"));
        }
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    /** holds the speak button for the given time; the microphone records into the file the app opened for it */
    private static File holdToSpeak(ChatActivity chat, long millis) throws Exception {
        View speak = chat.findViewById(R.id.btn_press_to_speak);
        long start = System.currentTimeMillis();
        // On ACTION_DOWN the app opens the file it records into, so the file can only be looked up
        // after the down event.
        speak.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 20, 20, 0));
        File[] files = new File(PathUtil.getVoicePath(chat)).listFiles();
        assertNotNull(files);
        // The newest file in the voice folder is the one this press opened. Older recordings from
        // the same test are skipped.
        File recorded = files[0];
        for (File f : files) {
            recorded = f.lastModified() > recorded.lastModified() ? f : recorded;
        }
        // This is the AMR header "#!AMR\n" plus one byte per 20 ms held, e.g. 2100 ms gives 6 +
        // 105 = 111 bytes and 0 ms gives the 6 header bytes only.
        byte[] amr = new byte[6 + (int) (millis / 20)];
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1), 0, amr, 0, 6);
        Files.write(recorded.toPath(), amr);
        // The hold length is measured in real time between the down and up events.
        waitFor(() -> System.currentTimeMillis() - start >= millis);
        speak.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
        return recorded;
    }

    /** the messages of the watch kept for the receiver (0 = the watch), from the sender (null = any), oldest first */
    private List<Seed.TalkBack> copies(String sender, int receiver) {
        List<Seed.TalkBack> kept = new ArrayList<>();
        // The seed is shared with the test server, so it is only read under its lock.
        synchronized (server.seed) {
            for (Seed.TalkBack t : server.seed.watch(SN).talkBacks) {
                if (t.receiver == receiver && (sender == null || sender.equals(t.userId))) {
                    kept.add(t);
                }
            }
        }
        return kept;
    }

    private static List<ChatBean> shown(ListView list) {
        List<ChatBean> shown = new ArrayList<>();
        // The adapter also counts the list's header row, whose item is not a ChatBean, so items
        // are filtered by type.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ChatBean) {
                shown.add((ChatBean) list.getAdapter().getItem(i));
            }
        }
        return shown;
    }

    /** the list's row of the i-th message, laid out (the list has a header row first) */
    private static View row(ListView list, int i) {
        // Idling lets the list lay out its rows before a child view is taken.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Child views start at the first visible position and are offset by the header, e.g.
        // message 0 with no scroll is child 1.
        return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
    }
}
