package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quarirex.vbaby.entity.Linkman;
import com.txtws.lvmeng.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FamilyNumActivityTest extends SettingsScreens {

    /** the admin changes a number, adds one, swipe-deletes one and saves: the watch gets them and they come back */
    @Test
    public void savedNumbersComeBack() {
        TerminalSetActivity hub = hub(ADMIN, ADMIN_PWD);
        FamilyNumActivity family = open(hub, R.id.family_num_rl, FamilyNumActivity.class);
        ListView list = (ListView) family.findViewById(R.id.id_swipelistview);
        // The list always has four rows. Row 1 is the seeded 妈妈.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("妈妈", ((Linkman) list.getAdapter().getItem(1)).alias);

        edit(list, 1, "妈妈", "13800000012");
        edit(list, 2, "奶奶", "13700000003");
        family.findViewById(R.id.right_btn).performClick();
        // The right button adds a number through the same dialog.
        fill("爷爷", "13700000004");
        // Deleting row 2 drops 奶奶, which was just typed in, so only 爷爷 and the changed number
        // reach the watch.
        list.getAdapter().getView(2, null, list).findViewById(R.id.del_btn).performClick();
        family.findViewById(R.id.confirm_btn).performClick();
        waitFor(family::isFinishing);
        assertEquals(family.getString(R.string.instruction_has_been_issued), ShadowToast.getTextOfLatestToast());
        synchronized (server.seed) {
            String dear = server.seed.watch(SN).addressBook.get("dearphone").toString();
            assertTrue(dear, dear.contains("13800000012") && dear.contains("爷爷") && !dear.contains("奶奶"));
            // Saving sends the family numbers to the watch as a watch_dearphone command.
            assertEquals("watch_dearphone", lastCommand(SN).command);
        }

        ListAdapter again = ((ListView) open(hub, R.id.family_num_rl, FamilyNumActivity.class)
                .findViewById(R.id.id_swipelistview)).getAdapter();
        // On reopening, the four rows come back from the platform, with 爷爷 in row 2.
        waitFor(() -> again.getCount() == 4 && "爷爷".equals(((Linkman) again.getItem(2)).alias));
        assertEquals("13800000012", ((Linkman) again.getItem(1)).number);
    }

    /** a name and a number are needed, a number only once, and four rows stay */
    @Test
    public void ownChecksRefuse() {
        FamilyNumActivity family = open(hub(ADMIN, ADMIN_PWD), R.id.family_num_rl, FamilyNumActivity.class);
        ListView list = (ListView) family.findViewById(R.id.id_swipelistview);
        waitFor(() -> list.getAdapter().getCount() == 4);
        edit(list, 2, "", "13700000003");
        // A refused dialog stays the latest one, so the next fill retypes the same dialog.
        assertEquals(family.getString(R.string.entry_name), ShadowToast.getTextOfLatestToast());
        fill("奶奶", "");
        assertEquals(family.getString(R.string.entry_family_num), ShadowToast.getTextOfLatestToast());
        fill("奶奶", "13800000001");
        // 13800000001 is already row 0's number, so adding it again is refused.
        assertEquals(family.getString(R.string.exist_repeat_phone_num), ShadowToast.getTextOfLatestToast());
        list.getAdapter().getView(0, null, list).findViewById(R.id.del_btn).performClick();
        // Deleting row 0 is refused: there are still four rows and row 0 is unchanged.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("13800000001", ((Linkman) list.getAdapter().getItem(0)).number);
    }

    /** a watch that was never given family numbers: four empty rows to fill, and what is saved is kept */
    @Test
    public void aWatchWithoutNumbersGetsItsFirst() {
        synchronized (server.seed) {
            // Without a dearphone entry the screen still shows four empty rows.
            server.seed.watch(SN).addressBook.remove("dearphone");
        }
        FamilyNumActivity family = open(hub(ADMIN, ADMIN_PWD), R.id.family_num_rl, FamilyNumActivity.class);
        ListView list = (ListView) family.findViewById(R.id.id_swipelistview);
        waitFor(() -> list.getAdapter().getCount() == 4);
        edit(list, 0, "爸爸", "13800000001");
        family.findViewById(R.id.confirm_btn).performClick();
        waitFor(family::isFinishing);
        synchronized (server.seed) {
            assertTrue(server.seed.watch(SN).addressBook.get("dearphone").toString().contains("13800000001"));
        }
    }

    /** taps the row's number and fills its dialog */
    private static void edit(ListView list, int row, String name, String phone) {
        // A new row view from the adapter holds the same click handler, so tapping it opens that
        // row's dialog.
        list.getAdapter().getView(row, null, list).findViewById(R.id.phone_tv).performClick();
        fill(name, phone);
    }

    private static void fill(String name, String phone) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.name_et)).setText(name);
        ((EditText) dialog.findViewById(R.id.phone_et)).setText(phone);
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
    }
}
