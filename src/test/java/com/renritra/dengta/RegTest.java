/*
 * Drives sign-up, the terms screen and password recovery from the login screen against
 * DengTaServer, reading SMS texts from the server's sms list. Registration goes through three
 * screens: mobile number, SMS code with a resend countdown, then password with the location taken
 * during sign-up. The test ends by logging in with the new account.
 */
package com.renritra.dengta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RegTest extends Screens {

    private String lastSms() {
        List<String> sms = server.sms;
        // The newest text; this fails when no SMS has been sent yet.
        return sms.get(sms.size() - 1);
    }

    @Test
    public void registerWithAnSmsCodeThenLogIn() throws Exception {
        // Location permissions let the sign-up record where the user is.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        account("13800000001", "secret1");
        RegActivity reg = next(clickAndReturn(loginScreen(), R.id.btnReg));

        type(reg, R.id.edtMobile, "12345");
        click(reg, R.id.btnNext);
        // "12345" is not a full mobile number; the next number already has an account, so the
        // server refuses it.
        assertEquals("请输入一个合法的中国大陆手机号码", alert());
        type(reg, R.id.edtMobile, "13800000001");
        click(reg, R.id.btnNext);
        assertEquals("此手机号码已经被注册，请重新选择。", alert());

        type(reg, R.id.edtMobile, "13812345678");
        click(reg, R.id.btnNext);
        Reg2Activity reg2 = next(reg);
        // The number is shown grouped 3-4-4.
        assertEquals("138 1234 5678", text(reg2.getWindow().getDecorView(), R.id.txtMobile));
        Button resend = reg2.findViewById(R.id.btnResend);
        assertFalse(resend.isEnabled());
        // The countdown may have ticked once before the check, so 60 or 59 is accepted.
        assertTrue(resend.getText().toString().matches("重发验证码 (60|59)"));
        waitFor(() -> server.sms.size() == 1);
        // The code is whatever follows the last full-width colon of the text.
        String code = lastSms().replaceAll(".*：", "");
        assertTrue(lastSms().startsWith("13812345678:"));
        // Advancing the main looper 61 seconds runs the countdown out and re-enables the resend
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        assertEquals("重发验证码", resend.getText().toString());

        type(reg2, R.id.edtVC, "12345");
        click(reg2, R.id.btnNext);
        assertEquals("验证码错误，请重新输入。", alert());
        // A six-digit code that surely differs from the real one, so the refusal is not only about
        // length.
        type(reg2, R.id.edtVC, code.equals("000000") ? "000001" : "000000");
        click(reg2, R.id.btnNext);
        assertEquals("验证码错误，请重新输入。", alert());
        type(reg2, R.id.edtVC, code);
        click(reg2, R.id.btnNext);
        Reg3Activity reg3 = next(reg2);

        Location guangzhou = new Location(LocationManager.GPS_PROVIDER);
        guangzhou.setLatitude(23.1);
        guangzhou.setLongitude(113.3);
        type(reg3, R.id.edtPswd, "12345");
        click(reg3, R.id.btnNext);
        assertEquals("密码长度在6-20位之间，请重新输入。", alert());
        // The position is delivered and handled before the password is saved, so the registered
        // place is 广州.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(guangzhou);
        shadowOf(Looper.getMainLooper()).idle();
        type(reg3, R.id.edtPswd, "new#pass1");
        click(reg3, R.id.btnNext);
        assertEquals("注册成功！", confirm());
        // Success closes all three sign-up screens and opens the login screen with the new number
        // filled in.
        assertTrue(reg.isFinishing() && reg2.isFinishing() && reg3.isFinishing());

        LoginActivity login = next(reg3);
        assertEquals("13812345678", text(login.getWindow().getDecorView(), R.id.edtMobile));
        type(login, R.id.edtPswd, "new#pass1");
        click(login, R.id.btnLogin);
        assertTrue(next(login) instanceof DengTaActivity);
        assertEquals("new#pass1", server.accounts.get("13812345678").pswd);
        // The place chosen at sign-up is kept in the local profile file under "loc".
        assertEquals("广州", new JSONObject(DT.ReadTextFileLocally("profile", app)).getString("loc"));
    }

    private LoginActivity clickAndReturn(LoginActivity login, int id) {
        // Returns the login screen itself so next() can open whatever the click started.
        click(login, id);
        return login;
    }

    @Test
    public void termsOfUseOpenFromRegistration() throws Exception {
        RegActivity reg = next(clickAndReturn(loginScreen(), R.id.btnReg));
        click(reg, R.id.txtTermsOfUse);
        TermsOfUseActivity terms = next(reg);
        // The terms screen shows the termsofuse_content string exactly.
        assertTrue(shows(terms, terms.getString(R.string.termsofuse_content)));
        click(terms, R.id.btnBack);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void forgottenPasswordIsSentBySms() throws Exception {
        account("13800000001", "secret1");
        FPActivity fp = next(clickAndReturn(loginScreen(), R.id.btnFP));

        type(fp, R.id.edtMobile, "1380000");
        click(fp, R.id.btnGetPswd);
        assertEquals("手机号码错误，请重新输入。", alert());

        type(fp, R.id.edtMobile, "13899999999");
        click(fp, R.id.btnGetPswd);
        // An unknown number gets a server error and no SMS is sent.
        assertEquals("服务器错误，密码发送失败，请稍后再试。", alert());
        assertTrue(server.sms.isEmpty());

        type(fp, R.id.edtMobile, "13800000001");
        click(fp, R.id.btnGetPswd);
        assertEquals("密码短信已发送，请查收。", confirm());
        // The password is sent in plain text to the registered number, and the screen closes.
        assertEquals("13800000001:您的灯塔密码是：secret1", lastSms());
        assertTrue(fp.isFinishing());
    }
}
