package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.utils.record.Recorder;
import com.txtws.lvmeng.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedbackActivityTest extends AppTestBase {

    /** text, a photo from the camera and one from the gallery, a voice note, no call-back: uploaded, then sent */
    @Test
    public void feedbackWithPhotosAndVoiceIsSentAndAnEmptyOneRefused() throws IOException {
        FeedbackActivity feedback = openAs(ADMIN, ADMIN_PWD, FeedbackActivity.class, new Intent());
        // With the content still empty, OK is refused by a toast and nothing is uploaded.
        feedback.findViewById(R.id.more_yjfk_ok).performClick();
        assertEquals(feedback.getString(R.string.set_feedback_null_forbidden), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.more_yjfk_content)).setText("定位有时不准");
        feedback.findViewById(R.id.fback_add_img).performClick();
        takePhoto(feedback);
        feedback.findViewById(R.id.fback_add_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.choose_album_tv).performClick();
        Intent gallery = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = writeJpeg(new File(app.getCacheDir(), "picked.jpg"));
        shadowOf(feedback).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // the voice note: held a little over a second (the recorder times it on the device's clock) while the
        // microphone writes its AMR file; the recorder's one-second ticks wait meanwhile (Robolectric's sleep is instant)
        byte[] amr = amr(1);
        View sound = feedback.findViewById(R.id.fback_sound_btn);
        // Holding the recorder's monitor is what keeps its ticks waiting until the finger is
        // lifted.
        synchronized (Recorder.getInstance()) {
            sound.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // The recorder creates its file on ACTION_DOWN. Exactly one .amr must be there, so the
            // voice directory has to start empty.
            File[] recording = app.getExternalFilesDir("voice").listFiles((dir, name) -> name.endsWith(".amr"));
            assertEquals(1, recording.length);
            // The fake AMR bytes replace whatever was recorded, so the upload can be compared byte
            // for byte at the end.
            Files.write(recording[0].toPath(), amr);
            long pressed = System.nanoTime();
            // 1_200_000_000 ns is 1.2 s, above the one-second minimum the short-note test runs
            // into.
            waitFor(() -> System.nanoTime() - pressed > 1_200_000_000L);
            // The event time of 1200 ms matches the 1.2 s wait above.
            sound.dispatchTouchEvent(MotionEvent.obtain(0, 1200, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.fback_sound_ll).getVisibility());
        feedback.findViewById(R.id.unreturn_visit_rb).performClick();

        feedback.findViewById(R.id.more_yjfk_ok).performClick();
        waitForToast(feedback.getString(R.string.feedback_received_thankyou));
        assertTrue(feedback.isFinishing());
        Map<String, String> sent;
        // The fake server records calls under its seed lock, so they are read under the same lock.
        synchronized (server.seed) {
            assertEquals(1, server.bizCalls.feedbacks.size());
            sent = server.bizCalls.feedbacks.get(0);
        }
        assertEquals("定位有时不准", sent.get("remark"));
        // The no call-back choice (unreturn_visit_rb) is sent as "2".
        assertEquals("2", sent.get("isCallback"));
        assertEquals("10001", sent.get("userId"));
        assertEquals(ADMIN, sent.get("mobile"));
        // Both photos come back as one comma-separated list of URLs.
        String[] pictures = sent.get("picUrl").split(",");
        assertEquals(2, pictures.length);
        for (String url : pictures) {
            assertTrue(download(url).length > 0);
        }
        assertArrayEquals(amr, download(sent.get("voiceUrl")));
    }

    /** a voice note under a second is refused and not listed: the feedback goes without it */
    @Test
    public void tooShortVoiceNoteIsNotSent() {
        FeedbackActivity feedback = openAs(ADMIN, ADMIN_PWD, FeedbackActivity.class, new Intent());
        ((EditText) feedback.findViewById(R.id.more_yjfk_content)).setText("表带断了");
        View sound = feedback.findViewById(R.id.fback_sound_btn);
        sound.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        sound.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(feedback.getString(R.string.tback_key_to_short), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, feedback.findViewById(R.id.fback_sound_ll).getVisibility());

        feedback.findViewById(R.id.more_yjfk_ok).performClick();
        waitForToast(feedback.getString(R.string.feedback_received_thankyou));
        synchronized (server.seed) {
            assertEquals("表带断了", server.bizCalls.feedbacks.get(0).get("remark"));
            assertEquals("", server.bizCalls.feedbacks.get(0).get("voiceUrl"));
        }
    }

    /** the photo dialog's camera: the screen asks for a picture at EXTRA_OUTPUT, the camera writes a JPEG there */
    static void takePhoto(Activity screen) throws IOException {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.photograph_tv).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the path of the Uri the screen put in EXTRA_OUTPUT.
        writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // No result data: the screen must read the picture from the file it asked for.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private static File writeJpeg(File file) throws IOException {
        // A small 64x48 image is enough to give a non-empty JPEG to upload.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** AMR-NB as a phone's recorder writes it: the header, then a 20 ms frame (silence) after another */
    private static byte[] amr(int seconds) {
        // A 6-byte header plus 50 one-byte frames per second (1000 ms / 20 ms). amr(1) is 6 + 50 =
        // 56 bytes.
        byte[] amr = new byte[6 + seconds * 50];
        Arrays.fill(amr, (byte) 0x7C);
        // ISO-8859-1 gives one byte per character, so the header fills exactly the first 6 bytes
        // over the fill.
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1), 0, amr, 0, 6);
        return amr;
    }

    private static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
