package com.quarirex.vbaby.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.view.PickerView;
import com.txtws.lvmeng.R;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the watch-settings tests share: the way in (sign-in, the home screen that learns from the platform whether
 * the user is the watch's admin, the settings tab), the time picker, the edit screens' results and what a row shows.
 */
abstract class SettingsScreens extends AppTestBase {

    /** settings tab → 终端设置 */
    protected TerminalSetActivity hub(String account, String password) {
        // Signs in, opens the home screen, then taps the terminal-settings tile.
        return open(openMain(account, password), R.id.terminal_set_rl, TerminalSetActivity.class);
    }

    /** taps the view and builds the screen it starts */
    protected static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        from.findViewById(id).performClick();
        return next(from, cls);
    }

    /** how many commands the platform has sent to the watch */
    protected int sentCommands() {
        synchronized (server.seed) {
            return server.seed.watch(SN).commands.size();
        }
    }

    /** taps a view that sends the watch a command: once the platform has sent it, the spinner's countdown runs out */
    protected void tapCommand(Activity screen, int id) {
        tapCommand(screen, screen.findViewById(id));
    }

    protected void tapCommand(Activity screen, View view) {
        // Counted before the tap, so the wait ends only on this tap's command.
        int sent = sentCommands();
        view.performClick();
        waitFor(() -> sentCommands() > sent);
        // Older toasts are dropped so only those shown after this command count while the
        // countdown runs.
        ShadowToast.reset();
        passCountdownTo(screen.getString(R.string.instruction_issued_success));
    }

    /** taps the time field and picks hh:mm in its dialog */
    protected static void pickTime(Activity screen, int field, String hh, String mm) {
        screen.findViewById(field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((PickerView) dialog.findViewById(R.id.hour_pv)).setSelected(hh);
        ((PickerView) dialog.findViewById(R.id.minute_pv)).setSelected(mm);
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
    }

    /** once the edit screen has closed, hands its result to the list that started it, as the system does */
    protected static void closeInto(Activity list, Activity edit) {
        waitFor(edit::isFinishing);
        // The list reloads only from this result, as from the system's activity result.
        shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static int image(Activity screen, int id) {
        return image(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** the drawable resource the image shows */
    protected static int image(View view, int id) {
        ImageView image = (ImageView) view.findViewById(id);
        // 0 when nothing is shown, so it never matches a real resource id.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
