package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.txtws.lvmeng.R;

import org.junit.Test;

public class QueryTelepPhoneActivityTest extends SettingsScreens {

    /** balance and data use as the SIM's operator answers them, logged on the screen and kept for the next opening */
    @Test
    public void balanceAndDataAreLoggedAndKept() {
        TerminalSetActivity hub = hub(ADMIN, ADMIN_PWD);
        QueryTelepPhoneActivity sim = open(hub, R.id.query_phone_flow_rl, QueryTelepPhoneActivity.class);
        ListView log = (ListView) sim.findViewById(R.id.lv);
        sim.findViewById(R.id.btn_querytl).performClick();
        // Each query adds two rows, its label then the operator's answer, so the first query
        // leaves 2 rows and the second 4.
        waitFor(() -> log.getAdapter().getCount() == 2);
        sim.findViewById(R.id.btn_queryfl).performClick();
        waitFor(() -> log.getAdapter().getCount() == 4);
        String balance, data;
        // The seed is read under its own lock, as everywhere in these tests, since the platform
        // server reads and writes it too.
        synchronized (server.seed) {
            balance = server.seed.watch(SN).simBalance;
            data = server.seed.watch(SN).simData;
        }
        String shown = sim.getString(R.string.phone_charge) + "|" + balance + "|" + sim.getString(R.string.flow_charge)
                + "|" + data;
        assertEquals(shown, texts(log));

        ListView again = (ListView) open(hub, R.id.query_phone_flow_rl, QueryTelepPhoneActivity.class)
                .findViewById(R.id.lv);
        assertEquals(shown, texts(again));
    }

    /**
     * Joins the rows' texts with "|", e.g. label|answer|label|answer; an empty list gives "".
     */
    private static String texts(ListView log) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < log.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : "|").append(text(log.getAdapter().getView(i, null, log), R.id.item_text_tv));
        }
        return sb.toString();
    }
}
