package com.quarirex.vbaby;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quarirex.vbaby.activity.GuidActivity;
import com.quarirex.vbaby.activity.LoginActivity;
import com.txtws.lvmeng.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the platform stand-in running from its seed, the app's setting written (AppTestBase), the launcher
 * activity opened as the manifest names it, past its splash; what the screen shows goes to target/start-*.png.
 * Run alone with: mvn -q test -Dtest=AppStartTest
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void firstStartShowsTheGuideAndTheNextOneTheLoginScreen() throws IOException {
        assertTrue(app instanceof App);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity first = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        createStartedService(first);
        GuidActivity guide = next(first, GuidActivity.class);
        assertEquals(6, ((ViewPager) guide.findViewById(R.id.viewpager)).getAdapter().getCount());
        screenshot(guide, "target/start-guide.png");

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        View splash = again.findViewById(R.id.startover_iv);
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, splash.getVisibility());
        assertNull(shadowOf(again).peekNextStartedActivity());
        screenshot(again, "target/start-login.png");
    }

    private static void screenshot(Activity activity, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
