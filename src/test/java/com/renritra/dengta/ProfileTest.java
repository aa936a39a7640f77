/*
 * Covers the profile tab and the screens it opens, driving the real activities and checking both
 * the views and the account record kept by DengTaServer. profileTab() creates and logs in one
 * account and opens the tab, and me() reads that account's server record, so every edit is checked
 * on screen and on the server. The tests cover nickname, gender and birthday dialogs; locating the
 * user or hiding the place; taking a photo, cropping it and uploading it as the avatar; changing
 * the password; and the photo framing screens, including a file that is not an image.
 */
package com.renritra.dengta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.DengTaServer;

public class ProfileTest extends Screens {
    static final String A = "13800000001";

    /**
     * Waiting until the mobile number is shown ensures the profile has loaded before a test
     * touches the tab.
     */
    private ProfileActivity profileTab() throws Exception {
        account(A);
        DengTaActivity main = login(A, "secret");
        main.findViewById(R.id.nav2).performClick();
        ProfileActivity tab = next(main);
        waitFor(() -> shows(tab, A));
        return tab;
    }

    private DengTaServer.Account me() {
        return server.accounts.get(A);
    }

    private AlertDialog dialog() {
        // The most recently built alert dialog; after a dialog is rejected and reopened, this is
        // the new instance, not the old one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void writeJpeg(String path, int color, int w, int h) throws Exception {
        // A solid-colour image lets later checks read any pixel and expect that colour, allowing
        // for JPEG loss at quality 90.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(path);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void profileTabShowsTheStoredProfileAndAvatar() throws Exception {
        ProfileActivity tab = profileTab();
        // A fresh account has no nickname, gender, birthday or place, so the tab shows
        // placeholders, and the avatar is the 64-pixel default.
        assertTrue(shows(tab, "请设置昵称"));
        assertEquals("保密", text(tab.getWindow().getDecorView(), R.id.txtGender));
        assertEquals("保密", text(tab.getWindow().getDecorView(), R.id.txtBirthday));
        assertEquals("保密", text(tab.getWindow().getDecorView(), R.id.txtLocation));
        Bitmap avatar = ((BitmapDrawable) ((ImageView) tab.findViewById(R.id.avatarImg)).getDrawable()).getBitmap();
        assertEquals(64, avatar.getWidth());
    }

    @Test
    public void editNicknameGenderAndBirthday() throws Exception {
        ProfileActivity tab = profileTab();

        click(tab, R.id.txtNickname);
        ((EditText) dialog().findViewById(R.id.edtFloat)).setText("1abc");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("昵称为4至20个汉字、英文字母、数字，或他们的组合。请注意昵称不能以数字开头。", confirm());
        // After a rejection the dialog reopens with the typed text kept, so the user can correct
        // it.
        EditText again = dialog().findViewById(R.id.edtFloat);
        assertEquals("1abc", again.getText().toString());
        again.setText("灯塔用户01");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> me().nick.equals("灯塔用户01"));
        assertTrue(shows(tab, "灯塔用户01"));

        click(tab, R.id.genderArea);
        // Item 1 stores gender 0 and shows 女; item 2 stores -1.
        shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> me().gender == 0);
        assertEquals("女", text(tab.getWindow().getDecorView(), R.id.txtGender));
        click(tab, R.id.genderArea);
        shadowOf(dialog()).clickOnItem(2);
        waitFor(() -> me().gender == -1);

        click(tab, R.id.ageArea);
        ((DatePicker) dialog().findViewById(R.id.dtpkrBirthday)).updateDate(2100, 0, 1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("生日不能比当前时间晚。", confirm());
        DatePicker reopened = dialog().findViewById(R.id.dtpkrBirthday);
        assertEquals(2100, reopened.getYear());
        // DatePicker months start at 0, so month 6 is July and the stored text is "1990-7-5",
        // without zero padding.
        reopened.updateDate(1990, 6, 5);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> me().birth.equals("1990-7-5"));
        assertEquals("1990-7-5", text(tab.getWindow().getDecorView(), R.id.txtBirthday));
        click(tab, R.id.ageArea);
        // The neutral button hides the birthday by storing "2099-12-31", which the tab shows as
        // 保密.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> me().birth.equals("2099-12-31"));
        assertEquals("保密", text(tab.getWindow().getDecorView(), R.id.txtBirthday));
    }

    @Test
    public void locationFromThePositionOrHidden() throws Exception {
        // Location permissions are granted before the tab opens, so choosing to locate can read a
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ProfileActivity tab = profileTab();

        click(tab, R.id.locArea);
        // Item 0 locates; the label shows the locating text until a position arrives.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("正在定位所在地…", text(tab.getWindow().getDecorView(), R.id.txtLocation));
        Location hangzhou = new Location(LocationManager.NETWORK_PROVIDER);
        hangzhou.setLatitude(30.3);
        hangzhou.setLongitude(120.2);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(hangzhou);
        waitFor(() -> shows(tab, "杭州"));
        // The simulated position near 30.3 N, 120.2 E is expected to resolve to 杭州, which is both
        // shown and saved.
        assertEquals("杭州", me().loc);

        click(tab, R.id.locArea);
        // Item 1 clears the place after the user confirms, and the tab shows 保密.
        shadowOf(dialog()).clickOnItem(1);
        confirm();
        waitFor(() -> me().loc.isEmpty());
        assertEquals("保密", text(tab.getWindow().getDecorView(), R.id.txtLocation));

        click(tab, R.id.locArea);
        shadowOf(dialog()).clickOnItem(0);
        // With the server stopped, a new position cannot be saved; the tab reports the lost
        // connection and re-enables the location row so it can be retried.
        server.stop();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(hangzhou);
        waitFor(() -> "网络连接已断开".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tab.findViewById(R.id.locArea).isEnabled());
    }

    @Test
    public void avatarFromTheCameraOrGalleryIsUploaded() throws Exception {
        ProfileActivity tab = profileTab();
        String oldAvatar = me().avt;

        click(tab, R.id.avatarImg);
        shadowOf(dialog()).clickOnItem(0);
        Intent camera = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data; the app then opens a crop request whose EXTRA_OUTPUT
        // names the file it will read.
        shadowOf(tab).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, crop.getAction());
        String path = ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // The test plays the cropper's part by writing a 120×120 red image where the app asked for
        // the crop.
        writeJpeg(path, Color.RED, 120, 120);
        shadowOf(tab).receiveResult(crop, Activity.RESULT_OK, null);

        waitFor(() -> "头像更改成功".equals(ShadowToast.getTextOfLatestToast()));
        // The upload changes the server's avatar field and keeps a local copy, which must still be
        // the red 120-pixel image.
        assertNotEquals(oldAvatar, me().avt);
        Bitmap saved = BitmapFactory.decodeFile(Profile.AVATAR_PATH + "my_avatar.jpg");
        assertEquals(120, saved.getWidth());
        int px = saved.getPixel(60, 60);
        assertTrue(Color.red(px) > 200 && Color.green(px) < 60);
        assertEquals(120, ((BitmapDrawable) ((ImageView) tab.findViewById(R.id.avatarImg)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void changePasswordThenOnlyTheNewOneLogsIn() throws Exception {
        ProfileActivity tab = profileTab();
        click(tab, R.id.btnChangePswd);
        ChangePasswordActivity change = next(tab);
        // Each row is old password, new password, repeat, and the alert expected: old too short,
        // new too short, repeats differ, new equals old, wrong old.
        String[][] refused = {
                {"12345", "newpass1", "newpass1", "当前密码长度在6-20位之间，请重新输入。"},
                {"secret", "12345", "12345", "新密码长度在6-20位之间，请重新输入。"},
                {"secret", "newpass1", "newpass2", "两次输入的密码不相同，请重新输入。"},
                {"secret", "secret", "secret", "新密码与旧密码相同，没有修改的必要，请重新输入。"},
                {"wrong12", "newpass1", "newpass1", "当前密码错误，请重新输入。"}};
        for (String[] r : refused) {
            type(change, R.id.edtOldPswd, r[0]);
            type(change, R.id.edtNewPswd1, r[1]);
            type(change, R.id.edtNewPswd2, r[2]);
            click(change, R.id.btnSave);
            // Dismissing the alert leaves the screen open for the next row.
            assertEquals(r[3], alert());
        }
        type(change, R.id.edtOldPswd, "secret");
        type(change, R.id.edtNewPswd1, "newpass1");
        type(change, R.id.edtNewPswd2, "newpass1");
        click(change, R.id.btnSave);
        assertEquals("新密码已经修改并保存，请用新密码重新登录！", confirm());
        CoverActivity cover = next(change);
        // A successful change clears the saved login and returns to the cover, so only the new
        // password can sign in.
        assertEquals("", DT.ReadTextFileLocally("useridentity", app));

        click(cover, R.id.btnLogin);
        LoginActivity login = next(cover);
        // The login screen reuses the mobile number; only the password is typed.
        type(login, R.id.edtPswd, "secret");
        click(login, R.id.btnLogin);
        assertEquals("手机号码或密码错误", alert());
        type(login, R.id.edtPswd, "newpass1");
        click(login, R.id.btnLogin);
        assertTrue(next(login) instanceof DengTaActivity);
    }

    @Test
    public void framingScreensOpenWithAPhoto() throws Exception {
        String photo = new File(app.getCacheDir(), "photo.jpg").getPath();
        writeJpeg(photo, Color.BLUE, 300, 200);

        // The framing screen takes the photo path as its "photopath" extra.
        MyScaleActivity scale = launch(MyScaleActivity.class, new Intent("com.renritra.dengta.MyScaleActivity").putExtra("photopath", photo));
        Bitmap shown = ((BitmapDrawable) ((ImageView) scale.findViewById(R.id.img_display)).getDrawable()).getBitmap();
        int side = scale.findViewById(R.id.avatarMask).getLayoutParams().width;
        // The photo is scaled to a height 20 pixels larger than the square mask, keeping its
        // ratio. With a 200-pixel mask: height 220, width round(1.5*220) = 330.
        assertEquals(side + 20, shown.getHeight());
        assertEquals(Math.round(300 / 200.0 * (side + 20)), shown.getWidth());
        View img = scale.findViewById(R.id.img_display);
        // A drag of (60, 30) moves the image before the quarter turn.
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 160, 130, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 130, 0));
        scale.onClickRotatePicture(null);
        click(scale, R.id.btnSave);
        Intent rect = shadowOf(scale).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scale).getResultCode());
        // The result reports the mask width, the photo's original width and its path with the crop
        // rectangle, so the caller can cut the original.
        assertEquals(side, rect.getIntExtra("mskw", 0));
        assertEquals(300, rect.getIntExtra("oriw", 0));
        assertEquals(photo, rect.getStringExtra("imgpath"));
        // turned a quarter, centred on the window
        assertEquals(shown.getHeight(), rect.getIntExtra("width", 0));
        assertEquals(shown.getWidth(), rect.getIntExtra("height", 0));
        // The checks allow one pixel of rounding, and expect the turn to re-centre the image on
        // the mask, so the earlier drag does not show.
        assertEquals(rect.getIntExtra("mskx", 0) + side / 2 - shown.getHeight() / 2, rect.getIntExtra("imgx", 0), 1);
        assertEquals(rect.getIntExtra("msky", 0) + side / 2 - shown.getWidth() / 2, rect.getIntExtra("imgy", 0), 1);

        AvatarProcessActivity process = launch(AvatarProcessActivity.class, new Intent("com.renritra.dengta.AvatarProcessActivity").putExtra("photopath", photo));
        assertNotNull(process.findViewById(R.id.imgAvatarPhoto));
        click(process, R.id.btnCancel);
        assertTrue(process.isFinishing());

        String junk = new File(app.getCacheDir(), "junk.jpg").getPath();
        Files.write(new File(junk).toPath(), "not a photo".getBytes());
        // A file that cannot be decoded closes the framing screen at once, cancelled.
        MyScaleActivity unreadable = launch(MyScaleActivity.class, new Intent("com.renritra.dengta.MyScaleActivity").putExtra("photopath", junk));
        assertTrue(unreadable.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
        AvatarProcessActivity unreadable2 = launch(AvatarProcessActivity.class, new Intent("com.renritra.dengta.AvatarProcessActivity").putExtra("photopath", junk));
        // The avatar screen reports a bad image only once its window has focus, then closes after
        // the alert is confirmed.
        unreadable2.onWindowFocusChanged(true);
        assertEquals("图片尺寸过大，请选择其它图片。", confirm());
        assertTrue(unreadable2.isFinishing());
    }
}
