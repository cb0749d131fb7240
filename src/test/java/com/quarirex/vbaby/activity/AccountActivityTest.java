package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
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
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.AppTestBase;
import com.quarirex.vbaby.entity.UserBean;
import com.txtws.lvmeng.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import watchplatform.Seed;

public class AccountActivityTest extends AppTestBase {

    /** avatar from the camera, nickname, sex and signature: kept by the platform and back at the next sign-in */
    @Test
    public void editedProfileIsKeptAndShownAtTheNextSignIn() throws IOException {
        LoginActivity login = openLogin();
        signIn(login, ADMIN, ADMIN_PWD);
        // The screen is built with no intent. It shows the signed-in user from the sign-in.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("小宝爸爸", text(account, R.id.nick_name_detail_tv));

        edit(account, R.id.nick_rl, "大宝爸爸");
        // Each change is seen on the platform before the next one is made.
        waitFor(() -> "大宝爸爸".equals(me(a -> a.nickName)));
        edit(account, R.id.sign_rl, "天天向上");
        waitFor(() -> "天天向上".equals(me(a -> a.signature)));
        account.findViewById(R.id.sex_rl).performClick();
        AlertDialog sex = ShadowAlertDialog.getLatestAlertDialog();
        sex.findViewById(R.id.fowle_rb).performClick();
        sex.findViewById(R.id.dialog_ok_btn).performClick();
        // The platform keeps sex 2 for the fowle_rb choice.
        waitFor(() -> me(a -> a.sex) == 2);
        account.findViewById(R.id.head_icon_iv).performClick();
        FeedbackActivityTest.takePhoto(account);
        waitFor(() -> me(a -> a.headLogoUrl) != null);
        waitForToast(account.getString(R.string.save_user_info_success));
        String avatar = me(a -> a.headLogoUrl);
        // The avatar is uploaded to the platform's file store and must be fetchable with content.
        assertTrue(avatar, avatar.startsWith(server.httpBase() + "/file/"));
        try (InputStream in = new URL(avatar).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        // a fresh start of the app: the profile comes from the sign-in alone
        signOut();
        // The in-memory user is cleared as a fresh process would have it. Otherwise the values
        // below could come from memory instead of the sign-in.
        UserBean.getInstance().nickName = UserBean.getInstance().signature = UserBean.getInstance().photoId = null;
        UserBean.getInstance().sex = 1;
        signIn(login, ADMIN, ADMIN_PWD);
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("大宝爸爸", text(again, R.id.nick_name_detail_tv));
        assertEquals("天天向上", text(again, R.id.sign_show_tv));
        assertEquals(again.getString(R.string.fowle), text(again, R.id.sex_tv));
        // After the sign-in, photoId holds the avatar URL the platform kept.
        assertEquals(avatar, UserBean.getInstance().photoId);
    }

    /** 修改密码 from the account screen: a wrong old password is refused; the new one signs in, the old one no longer */
    @Test
    public void passwordChangedWithTheOldOneSignsInWithTheNewOne() {
        LoginActivity login = openLogin();
        signIn(login, ADMIN, ADMIN_PWD);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.pwd_alter_rl).performClick();
        ModifyPasswordActivity modify = next(account, ModifyPasswordActivity.class);
        // "000000" is not the old password, so the platform refuses it and nothing changes.
        changePassword(modify, "000000", "abc12345");
        waitForToast("原密码错误");
        changePassword(modify, ADMIN_PWD, "abc12345");
        waitForToast(modify.getString(R.string.update_pwd_success));
        assertTrue(modify.isFinishing());
        // The platform now holds the new password as typed.
        assertEquals("abc12345", me(a -> a.password));

        signOut();
        // The old password gets the platform's refusal message.
        assertEquals("用户名或密码错误", signInRefused(login, ADMIN, ADMIN_PWD));
        Intent main = signIn(login, ADMIN, "abc12345");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    /** a photo picked in a gallery app whose provider gives no file path: the screen says so and goes on */
    @Test
    public void photoFromAGalleryWithoutAFilePathShowsItsHint() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // This registers Gallery under the authority "gallery", the one in the uri handed back
        // below.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        account.findViewById(R.id.head_icon_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.choose_album_tv).performClick();
        Intent pick = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Gallery's cursor has only DISPLAY_NAME, so no file path can be had from this uri.
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/photos/7")));
        assertEquals(account.getString(R.string.image_path_get_fail), ShadowToast.getTextOfLatestToast());
        // No avatar was uploaded.
        assertNull(me(a -> a.headLogoUrl));
    }

    /** a gallery app's photos: a name and no file path */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every uri gets the same one-row cursor, whatever projection is asked for.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {"IMG_0007.jpg"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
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

    /** what the platform keeps for the account */
    private <T> T me(Function<Seed.Account, T> field) {
        // The server thread writes the seed, so reads happen under its lock.
        synchronized (server.seed) {
            return field.apply(server.seed.account(ADMIN));
        }
    }

    /**
     * Opens the row's edit dialog, types the value and confirms it.
     */
    private static void edit(AccountActivity account, int row, String value) {
        account.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText(value);
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
    }

    /**
     * The new password goes into both the new and the confirm field, so only the old one can be
     * wrong.
     */
    private static void changePassword(ModifyPasswordActivity modify, String old, String password) {
        ((EditText) modify.findViewById(R.id.old_psw_edt)).setText(old);
        ((EditText) modify.findViewById(R.id.password_edt)).setText(password);
        ((EditText) modify.findViewById(R.id.submit_pwd_edt)).setText(password);
        modify.findViewById(R.id.submit_btn).performClick();
    }

    private static String text(AccountActivity account, int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }
}
