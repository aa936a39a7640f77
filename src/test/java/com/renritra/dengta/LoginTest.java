/*
 * Robolectric tests of signing in, run through screen helpers inherited from Screens against a
 * test server that can be stopped. They check what a successful login leaves behind: the stored
 * identity, user id, profile, avatar, the started polling service and the key count. They also
 * check that a password with form characters and a device without an IMEI can still sign in, and
 * that the cover screen skips ahead once a session is stored. The last test checks each input
 * error and the network error.
 */
package com.renritra.dengta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.provider.Settings;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Screens {

    @Test
    public void logInOpensTheMainScreenAndStartsPolling() throws Exception {
        account("13812345678", "secret1");
        DengTaActivity main = login("13812345678", "secret1");

        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // The stored identity must be 17 to 200 digits or capital letters.
        assertTrue(DT.MatchRegexp(DT.ReadTextFileLocally("useridentity", app), "^[0-9A-Z]{17,200}$"));
        assertEquals("13812345678", DT.ReadTextFileLocally("userid", app));
        JSONObject profile = new JSONObject(DT.ReadTextFileLocally("profile", app));
        assertEquals("13812345678", profile.getString("nick"));
        File avatar = new File(Profile.AVATAR_PATH + "my_avatar.jpg");
        assertTrue(BitmapFactory.decodeFile(avatar.getPath()).getWidth() > 0);
        // The next service started after login must be DengTaService.
        assertEquals(DengTaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("0/20", text(main.getWindow().getDecorView(), R.id.txtKeyCount));
    }

    @Test
    public void aDeviceWithoutAnImeiLogsInWithAnyCharactersInThePassword() throws Exception {
        // # and & would split a form body if they were sent unencoded, so this password shows they
        // reach the server intact.
        account("13812345678", "ab#cd&12");
        device(null);
        // With device(null) there is no IMEI, so the ANDROID_ID set here is what must end up
        // stored as deviceid.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertTrue(login("13812345678", "ab#cd&12") instanceof DengTaActivity);
        assertEquals("a1b2c3d4e5f60718", DT.ReadTextFileLocally("deviceid", app));
        assertEquals("ok_none", DT.NewMessageHint(app));
    }

    @Test
    public void coverWithAStoredSessionGoesStraightToTheMainScreen() throws Exception {
        account("13812345678", "secret1");
        login("13812345678", "secret1");

        CoverActivity cover = launch(CoverActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(cover.isFinishing());
        assertTrue(next(cover) instanceof DengTaActivity);
    }

    @Test
    public void loginRefusesBadInputAndAWrongPassword() throws Exception {
        account("13812345678", "secret1");
        LoginActivity login = loginScreen();

        // Each attempt changes only the field under test; the other field keeps its last text.
        type(login, R.id.edtMobile, "12345");
        type(login, R.id.edtPswd, "secret1");
        click(login, R.id.btnLogin);
        assertEquals("手机号码错误，请检查。", alert());

        type(login, R.id.edtMobile, "13812345678");
        type(login, R.id.edtPswd, "12345");
        click(login, R.id.btnLogin);
        assertEquals("密码过短，应大于等于6位，请检查。", alert());

        // This password is 21 characters, one over the limit of 20.
        type(login, R.id.edtPswd, "123456789012345678901");
        click(login, R.id.btnLogin);
        assertEquals("密码过长，应小于等于20位，请检查。", alert());

        type(login, R.id.edtPswd, "wrong12");
        click(login, R.id.btnLogin);
        assertEquals("手机号码或密码错误", alert());
        assertEquals("", DT.ReadTextFileLocally("useridentity", app));

        // With the server gone, the same valid login gets the network error.
        server.stop();
        type(login, R.id.edtPswd, "secret1");
        click(login, R.id.btnLogin);
        assertEquals("网络连接已断开", alert());
    }
}
