package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.txtws.lvmeng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void sharesTheAppThroughTheSystemChooser() {
        // Setup alone starts the chooser; the screen finishes itself, with nothing to tap.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(share.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.isFinishing());
    }
}
