package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.utils.SPUtils;
import com.torteren.datacenter.aidl.HttpParam;
import com.torteren.datacenter.dataOperator.RecPacketOper;
import com.torteren.datacenter.dataOperator.SendPacketOper;
import com.torteren.datacenter.databuffer.NetDataEncode;
import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.entity.TypeDefine;
import com.torteren.datacenter.utils.EncryptUntils;
import com.torteren.datacenter.utils.KeyManager;
import com.torteren.datacenter.utils.Utils;
import com.txtws.lvmeng.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import watchplatform.Seed;

/**
 * Each test signs in through the real screens against the fake platform and checks what the
 * platform stored.
 */
public class GuardianActivityTest extends AppTestBase {

    /** the admin adds 舅舅 from the contacts, removes 妈妈 and hands the watch to 舅舅; both get the platform's pushes */
    @Test
    public void adminAddsRemovesAndHandsOverAdmin() throws IOException {
        // Both phones are online before anything changes, so no push sent to them is missed.
        OtherPhone mom = new OtherPhone(GUARDIAN, GUARDIAN_PWD);
        OtherPhone uncle = new OtherPhone(NO_WATCH, NO_WATCH_PWD);
        GuardianActivity guardians = openGuardians(ADMIN, ADMIN_PWD);
        ListView list = guardians.findViewById(R.id.guardian_lv);
        // The list loads asynchronously. The seed has two guardians: the admin and 妈妈.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("我(爸爸)", text(row(list, 0), R.id.relation_tv));

        // added from the phone's contacts
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        guardians.findViewById(R.id.right_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.get_phone_num_iv).performClick();
        Intent pick = shadowOf(guardians).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(guardians).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("舅舅", ((EditText) add.findViewById(R.id.nick_name_edt)).getText().toString());
        // The contact's spaced number must reach the field in the same form as NO_WATCH.
        assertEquals(NO_WATCH, ((EditText) add.findViewById(R.id.phone_num_edt)).getText().toString());
        add.findViewById(R.id.dialog_ok_btn).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("舅舅", text(row(list, 2), R.id.relation_tv));
        assertEquals(NO_WATCH, text(row(list, 2), R.id.account_tv));
        // Binding is the uncle's first push, so it is at index 0.
        waitFor(() -> command(uncle, 0).equals("watch_bind_device"));

        // 妈妈 removed
        row(list, 1).findViewById(R.id.mark_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        waitForToast(guardians.getString(R.string.unbind_success));
        // The count is checked once the toast is shown, without waiting again.
        assertEquals(2, list.getAdapter().getCount());
        waitFor(() -> command(mom, 0).equals("watch_unBind"));

        // the watch handed over to 舅舅
        guardians.findViewById(R.id.transfer_admin_btn).performClick();
        RadioGroup choice = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.guardian_rg);
        // The dialog labels each choice as relation(phone), so the uncle is found by that text.
        for (int i = 0; i < choice.getChildCount(); i++) {
            View v = choice.getChildAt(i);
            if (v instanceof RadioButton && ((RadioButton) v).getText().toString().equals("舅舅(" + NO_WATCH + ")")) {
                v.performClick();
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        waitForToast(guardians.getString(R.string.transfer_success));
        assertTrue(guardians.isFinishing());
        // The default true makes this fail if the flag was never written.
        assertFalse(SPUtils.getBooleanValue(guardians, "isAdmin", true));
        // Index 1 because the bind push came first.
        waitFor(() -> command(uncle, 1).equals("watch_become_admin"));
        assertEquals(SN, push(uncle, 1).get("des").getAsString());
        synchronized (server.seed) {
            Seed.Watch w = server.seed.watch(SN);
            // 10002 (妈妈) is gone. The uncle (10003) becomes admin (role 0) and the old admin
            // (10001) a guardian (role 1).
            assertNull(w.guardian(10002));
            assertEquals(0, w.guardian(10003).role);
            assertEquals("舅舅", w.guardian(10003).relation_named);
            assertEquals(1, w.guardian(10001).role);
        }
    }

    /** a phone with no account is invited by SMS; a wrong phone and one already guarding are refused */
    @Test
    public void phoneWithoutAccountIsInvitedAndWrongOnesRefused() {
        GuardianActivity guardians = openGuardians(ADMIN, ADMIN_PWD);
        ListView list = guardians.findViewById(R.id.guardian_lv);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Seven digits are refused on the phone with a toast, before any call to the platform.
        typeGuardian(guardians, "奶奶", "1370000");
        assertEquals(guardians.getString(R.string.entry_correct_phone_num), ShadowToast.getTextOfLatestToast());

        typeGuardian(guardians, "奶奶", "13700000009");
        waitForToast(guardians.getString(R.string.add_success));
        // A number with no account opens an SMS draft to it, carrying the watch's IMEI.
        Intent sms = shadowOf(guardians).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13700000009", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("860000000000001"));

        typeGuardian(guardians, "妈妈", GUARDIAN);
        waitForToast("该用户已是此手表的监护人");
        synchronized (server.seed) {
            // The invitation and the refused duplicate leave the watch with its two guardians.
            assertEquals(2, server.seed.watch(SN).guardians.size());
        }
    }

    /** a guardian sees the list but none of the admin's controls */
    @Test
    public void guardianHasNoAdminControls() {
        GuardianActivity guardians = openGuardians(GUARDIAN, GUARDIAN_PWD);
        ListView list = guardians.findViewById(R.id.guardian_lv);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("我(妈妈)", text(row(list, 1), R.id.relation_tv));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_marker).getVisibility());
        assertEquals(View.GONE, guardians.findViewById(R.id.right_btn).getVisibility());
        assertEquals(View.GONE, guardians.findViewById(R.id.transfer_admin_btn).getVisibility());
    }

    /** the new admin's phone: the platform's watch_become_admin for the watch shown marks the user admin */
    @Test
    public void pushMakesTheNewAdminAdmin() throws IOException {
        GuardianActivity guardians = openAs(GUARDIAN, GUARDIAN_PWD, GuardianActivity.class, new Intent());
        // Before the push the stored flag is false.
        assertFalse(SPUtils.getBooleanValue(app, "isAdmin", false));
        // the admin hands the watch over on their phone
        assertEquals("0", adminPhoneCalls("transferAdmin", "sn", SN, "toUserId", "10002", "userId", "10001"));
        // The push arrives asynchronously and raises a dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        assertTrue(SPUtils.getBooleanValue(app, "isAdmin", false));
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(guardians).getNextStartedActivity().getComponent().getClassName());
    }

    /** a business call as the admin's own phone makes it, signed; answers its retCode */
    private String adminPhoneCalls(String name, String... params) throws IOException {
        List<HttpParam> list = new ArrayList<>();
        // Parameters come in pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            list.add(new HttpParam(params[i], params[i + 1]));
        }
        // The sign is computed over the parameters before it is appended, so it does not cover
        // itself.
        list.add(new HttpParam("sign", HttpResultParser.getMd5Sign(list, server.bizTokenkey)));
        StringBuilder form = new StringBuilder();
        for (HttpParam p : list) {
            // Values are not URL-encoded, so none may contain & or =.
            form.append(form.length() == 0 ? "" : "&").append(p.getName()).append('=').append(p.getValue());
        }
        HttpURLConnection http = (HttpURLConnection) new URL(server.httpBase() + "/biz/" + name).openConnection();
        // setDoOutput makes HttpURLConnection send a POST.
        http.setDoOutput(true);
        http.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .get("retCode").getAsString();
        }
    }

    /** signs in, lets the home screen learn the user's role, and opens 监护人 from the settings tab */
    private GuardianActivity openGuardians(String account, String password) {
        MainActivity main = openMain(account, password);
        main.findViewById(R.id.guardian_tv).performClick();
        return next(main, GuardianActivity.class);
    }

    private static void typeGuardian(GuardianActivity guardians, String relation, String phone) {
        guardians.findViewById(R.id.right_btn).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.nick_name_edt)).setText(relation);
        ((EditText) add.findViewById(R.id.phone_num_edt)).setText(phone);
        add.findViewById(R.id.dialog_ok_btn).performClick();
    }

    private static View row(ListView list, int i) {
        // The adapter builds a new row on each call (no convertView), so the list needs no layout
        // pass.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static JsonObject push(OtherPhone phone, int i) {
        return JsonParser.parseString(phone.pushes.get(i)).getAsJsonObject();
    }

    private static String command(OtherPhone phone, int i) {
        // Gives "" while the push has not arrived, so waitFor can poll without an index error.
        return phone.pushes.size() > i ? push(phone, i).get("command").getAsString() : "";
    }

    /** the phone's contacts as the picker's provider gives them: 舅舅 with a mobile number */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A query on /contacts gets the contact with a phone. Any other query gets the
            // phone-number row.
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER});
                // HAS_PHONE_NUMBER 1 makes the picker go on to read the contact's numbers.
                c.addRow(new Object[] {7, 1});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {Phone.NUMBER, Phone.DISPLAY_NAME, Phone.TYPE});
            c.addRow(new Object[] {"138 0000 0003", "舅舅", Phone.TYPE_MOBILE});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** another user's phone signed in to the platform (check-in, then the session), keeping the pushes it gets */
    private class OtherPhone {
        /**
         * The reader thread adds pushes while the test thread reads them, so the list must be
         * thread-safe.
         */
        final List<String> pushes = new CopyOnWriteArrayList<>();
        private final String token;
        private final Socket socket;

        OtherPhone(String account, String password) throws IOException {
            // The password is hashed twice with MD5, the form the check-in takes.
            String md5 = Utils.getMD5Str(Utils.getMD5Str(password, 0, 32), 0, 32);
            JsonObject checkIn;
            try (InputStream in = new URL(server.httpBase() + "/checkin?userId=" + account + "&password=" + md5)
                    .openStream()) {
                checkIn = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            token = checkIn.get("token").getAsString();
            int userId = checkIn.get("userId").getAsInt();
            SendPacketOper body = new SendPacketOper(64);
            // Arrays.copyOf pads the session id with zero bytes to a fixed 33-byte field, or cuts
            // a longer one.
            body.write(Arrays.copyOf(checkIn.get("sessionId").getAsString().getBytes(StandardCharsets.UTF_8), 33));
            body.write(userId);
            // The body is encrypted with the check-in token. head.len carries the encrypted
            // length.
            byte[] crypt = EncryptUntils.encrypt(body.getData(), token);
            TypeDefine.XT_HEAD head = new TypeDefine.XT_HEAD();
            NetDataEncode.initHead(head);
            head.cmd = (short) BaseDefine.CMD_CLIENT_LOGIN;
            head.sid = userId;
            head.len = crypt.length;
            // The packet is the header size plus the encrypted body.
            SendPacketOper packet = new SendPacketOper(TypeDefine.XT_HEAD.getSize() + crypt.length);
            packet.writeHead(head);
            packet.write(crypt);
            socket = new Socket("127.0.0.1", server.tcpPort());
            socket.getOutputStream().write(packet.getData());
            Thread reader = new Thread(this::read, "phone-" + account);
            // As a daemon the reader never keeps the JVM alive after the tests.
            reader.setDaemon(true);
            reader.start();
            // Returns only once the platform marks the session online, so pushes sent afterwards
            // reach this phone.
            waitFor(() -> server.session(userId).online);
        }

        /** until the platform closes the session: each push (0x9002) is a wide string holding [{type, timer, content}] */
        private void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] headBytes = new byte[TypeDefine.XT_HEAD.getSize()];
                while (true) {
                    // readFully blocks until a whole header arrives. A closed socket throws
                    // EOFException and ends the loop.
                    in.readFully(headBytes);
                    TypeDefine.XT_HEAD head = new TypeDefine.XT_HEAD();
                    new RecPacketOper(headBytes, headBytes.length).readHead(head);
                    byte[] crypt = new byte[head.len];
                    in.readFully(crypt);
                    // cmd is a short, so 0x9002 (36866) reads back negative. Masking with 0xffff
                    // compares it unsigned.
                    if ((head.cmd & 0xffff) == BaseDefine.CMD_CLIENT_P2P) {
                        // Other commands are still read in full, so the stream stays aligned on
                        // packet boundaries.
                        byte[] body = KeyManager.xDecryptWithKey(crypt, token.getBytes());
                        StringBuffer sb = new StringBuffer();
                        new RecPacketOper(body, body.length).readSpecialStrW(sb);
                        for (JsonElement msg : JsonParser.parseString(sb.toString()).getAsJsonArray()) {
                            pushes.add(msg.getAsJsonObject().get("content").getAsString());
                        }
                    }
                }
            } catch (IOException e) {
                // the platform closed the session
            }
        }
    }
}
