package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import watchplatform.Seed;

public class SoundRecordActivityTest extends AppTestBase {

    /** recording issues watch_record_start (recorded, echoed back) and the watch's recording comes into the list */
    @Test
    public void recordingIsIssuedAndTheWatchsRecordingIsListed() {
        // The list below starts empty, so the single row that appears after the tap can only be
        // the watch's recording.
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        SoundRecordActivity records = Robolectric.buildActivity(SoundRecordActivity.class).setup().get();
        ListView list = (ListView) records.findViewById(R.id.listview);
        assertEquals(0, list.getAdapter().getCount());

        records.findViewById(R.id.record_btn).performClick();
        // The row comes from the platform's reply, not the tap itself, so the count is polled
        // until it reaches 1.
        waitFor(() -> list.getAdapter().getCount() == 1);
        TextView soundTime = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sound_time_tv);
        assertEquals(records.getString(R.string.sound_time, "15"), soundTime.getText().toString());
        Seed.Command command;
        // The seed is read under its own monitor, the lock the server side's writes to it use.
        synchronized (server.seed) {
            command = server.seed.watches.get(0).commands.get(0);
        }
        assertEquals("watch_record_start", command.command);
        assertEquals(10001, command.userId);
        // Only the first broadcast with this action is checked: if it carries another command, the
        // lambda returns false every time and the wait runs out.
        waitFor(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("LvMeng_receive_instruct_result".equals(sent.getAction())) {
                    return "echo.watch_record_start".equals(sent.getStringExtra("command"));
                }
            }
            return false;
        });
    }
}
