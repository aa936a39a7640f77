/*
 * Robolectric tests of the last tab and the screens it opens. They cover the tab's rows and its
 * new-version and new-game marks, the about text, and the three settings switches and their effect
 * on alerts. They also cover the update check and download, deleting the account, the games list,
 * and moving between the five tabs. server.version and server.games change mid-test so the app
 * sees a newer version and more games. downloads places a file for the server to hand out.
 */
package com.renritra.dengta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class OthersTest extends Screens {
    static final String A = "13800000001";
    /**
     * A games entry has the form key:caption:action, and entries are joined with semicolons. The
     * games list shows the caption and starts the action.
     */
    static final String POKER = "poker:超级扑克:com.renritra.dengta.SuperPokerActivity";

    private OthersActivity othersTab(DengTaActivity main) throws Exception {
        main.findViewById(R.id.nav5).performClick();
        OthersActivity tab = next(main);
        // Idles the main looper so that work the tab posts while opening has run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return tab;
    }

    private void downloads(String file, int size) throws Exception {
        // Creates a new temporary directory on each call, holding one file of the given size
        // filled with zero bytes. External storage is reported as mounted so the download can be
        // saved.
        server.downloadDir = Files.createTempDirectory("download").toFile();
        Files.write(new File(server.downloadDir, file).toPath(), new byte[size]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void othersRowsOpenTheirScreensAndMarkNews() throws Exception {
        account(A);
        DengTaActivity main = login(A, "secret");
        OthersActivity tab = othersTab(main);
        // games.txt filling up shows the tab has fetched the games list.
        waitFor(() -> DT.ReadTextFileLocally("games.txt", app).length() > 0);
        // With the current version and a matching games list, neither mark shows.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.updNew).getVisibility());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.gameNew).getVisibility());

        int[] rows = {R.id.gameArea, R.id.setupArea, R.id.privArea, R.id.aboutArea};
        Class<?>[] screens = {GamesActivity.class, SetupActivity.class, TermsOfUseActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // Each row must open its own screen, in the order listed.
            click(tab, rows[i]);
            assertEquals(screens[i], next(tab).getClass());
        }

        // A higher version and an extra game must light both marks on a newly opened tab.
        server.version = "1.1";
        server.games = POKER + ";game:新游戏:com.example.newgame.NewGameActivity";
        OthersActivity again = launch(OthersActivity.class, new Intent("com.renritra.dengta.OthersActivity"));
        waitFor(() -> again.findViewById(R.id.updNew).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, again.findViewById(R.id.gameNew).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        AboutActivity about = launch(AboutActivity.class, new Intent("com.renritra.dengta.AboutActivity"));
        // The name line joins the app name and the version name.
        assertEquals("灯塔 1.0", text(about.getWindow().getDecorView(), R.id.txtName));
    }

    @Test
    public void settingsSwitchesAreKeptAndObeyed() throws Exception {
        account(A);
        account("13800000002");
        say(A, "今天去海边玩了");
        DengTaActivity main = login(A, "secret");
        // The settings screen is opened directly by its action, not through the tab.
        SetupActivity setup = launch(SetupActivity.class, new Intent("com.renritra.dengta.SetupActivity"));
        int[] switches = {R.id.switch_push, R.id.switch_sound, R.id.switch_vibe};
        String[] files = {"push.txt", "sound.txt", "vibe.txt"};
        for (int i = 0; i < 3; i++) {
            ImageView sw = setup.findViewById(switches[i]);
            // All three switches start on; each tap turns one off and writes 0 to its file.
            assertEquals(R.drawable.switch_on, shadowOf(sw.getDrawable()).getCreatedFromResId());
            sw.performClick();
            assertEquals(R.drawable.switch_off, shadowOf(sw.getDrawable()).getCreatedFromResId());
            assertEquals("0", DT.ReadTextFileLocally(files[i], app));
        }
        ImageView push = setup.findViewById(R.id.switch_push);
        push.performClick();
        assertEquals("1", DT.ReadTextFileLocally("push.txt", app));
        // A reopened settings screen reads the files back: push is on again and sound is still
        // off.
        SetupActivity reopened = launch(SetupActivity.class, new Intent("com.renritra.dengta.SetupActivity"));
        assertEquals(R.drawable.switch_on, shadowOf(((ImageView) reopened.findViewById(R.id.switch_push)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.switch_off, shadowOf(((ImageView) reopened.findViewById(R.id.switch_sound)).getDrawable()).getCreatedFromResId());

        List<ShadowMediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        service();
        reply("13800000002", "海边玩耍真开心", "你好", A);
        ImageButton navM = main.findViewById(R.id.navMessage);
        waitFor(() -> shadowOf(navM.getDrawable()).getCreatedFromResId() == R.drawable.nav_msg_hint);
        // With sound and vibration off, the new-line hint still shows, but nothing plays or
        // vibrates.
        assertTrue(played.isEmpty());
        assertEquals(0, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void checkForUpdate() throws Exception {
        account(A);
        DengTaActivity main = login(A, "secret");
        OthersActivity tab = othersTab(main);

        click(tab, R.id.updateArea);
        // The server reports the same version, so no update is offered.
        assertEquals("已经是最新版本", alert());

        server.version = "1.1";
        downloads("DengTa_v11.apk", 5000);
        // After the confirm is accepted, a progress dialog names the download and closes when
        // nearly done. The file is not a real package, so it is gone afterwards and no installer
        // starts.
        click(tab, R.id.updateArea);
        assertEquals("有新版本，是否下载并安装？", confirm());
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("http://127.0.0.1:8765/download/DengTa_v11.apk", text(progress.getWindow().getDecorView(), R.id.update_filename));
        File apk = new File(Environment.getExternalStorageDirectory(), "DengTa/Update/DengTa_v11.apk");
        waitFor(() -> !progress.isShowing());
        assertTrue(((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress() > 90);
        assertFalse(apk.exists());
        assertNull(shadowOf(tab).getNextStartedActivity());

        server.stop();
        // With the server stopped, the version cannot be fetched.
        OthersActivity offline = launch(OthersActivity.class, new Intent("com.renritra.dengta.OthersActivity"));
        click(offline, R.id.updateArea);
        assertEquals("无法获取版本信息，请检查网络", alert());
    }

    @Test
    public void destroyAccount() throws Exception {
        account(A);
        DengTaActivity main = login(A, "secret");
        OthersActivity tab = othersTab(main);
        click(tab, R.id.btnLogout);
        // Accepting the confirm removes the account on the server, clears the stored identity and
        // returns to the cover, with both tab screens finishing.
        assertTrue(confirm().length() > 0);
        assertTrue(next(tab) instanceof CoverActivity);
        assertFalse(server.accounts.containsKey(A));
        assertEquals("", DT.ReadTextFileLocally("useridentity", app));
        assertTrue(main.isFinishing() && tab.isFinishing());
    }

    @Test
    public void gamesListStartsPokerAndInstallsNewGames() throws Exception {
        account(A);
        DengTaActivity main = login(A, "secret");
        OthersActivity tab = othersTab(main);
        // Waits until the games list stored locally matches the server's single poker entry.
        waitFor(() -> DT.ReadTextFileLocally("games.txt", app).equals(POKER));
        click(tab, R.id.gameArea);
        GamesActivity games = next(tab);
        LinearLayout list = games.findViewById(R.id.gameList);
        assertEquals(1, list.getChildCount());
        assertEquals("超级扑克", text(list.getChildAt(0), R.id.capG));
        assertEquals(R.drawable.ico_poker, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.icoG)).getDrawable()).getCreatedFromResId());
        list.getChildAt(0).performClick();
        // The row starts the entry's third field as an intent action.
        assertEquals("com.renritra.dengta.SuperPokerActivity", shadowOf(games).getNextStartedActivity().getAction());

        server.games = POKER + ";game:新游戏:com.example.newgame.NewGameActivity;chess:象棋:com.example.chess.ChessActivity";
        downloads("NewGame.apk", 3000);
        // With three games and NewGame.apk to download, the tab marks news and the list shows all
        // three.
        OthersActivity marked = launch(OthersActivity.class, new Intent("com.renritra.dengta.OthersActivity"));
        waitFor(() -> marked.findViewById(R.id.gameNew).getVisibility() == View.VISIBLE);
        click(marked, R.id.gameArea);
        GamesActivity more = next(marked);
        LinearLayout list2 = more.findViewById(R.id.gameList);
        assertEquals(3, list2.getChildCount());
        assertEquals("新游戏", text(list2.getChildAt(1), R.id.capG));
        assertEquals("象棋", text(list2.getChildAt(2), R.id.capG));
        // The new game's row shows inst, and tapping it downloads NewGame.apk instead of starting
        // an activity.
        assertEquals(View.VISIBLE, list2.getChildAt(1).findViewById(R.id.inst).getVisibility());
        list2.getChildAt(1).performClick();
        assertEquals("http://127.0.0.1:8765/download/NewGame.apk",
                text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.update_filename));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !progress.isShowing());
        assertTrue(((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress() > 90);
        // not a package signed like this app: deleted, not installed
        File apk = new File(Environment.getExternalStorageDirectory(), "DengTa/Update/NewGame.apk");
        assertFalse(apk.exists());
        assertNull(shadowOf(more).getNextStartedActivity());

        // A copy already on disk is removed on the next tap, again without an installer.
        Files.write(apk.toPath(), new byte[3000]);
        list2.getChildAt(1).performClick();
        waitFor(() -> !apk.exists());
        assertNull(shadowOf(more).getNextStartedActivity());
    }

    @Test
    public void tabsOpenEachOtherAndBackTwiceExits() throws Exception {
        account(A);
        DengTaActivity main = login(A, "secret");
        int[] navs = {R.id.nav1, R.id.nav2, R.id.nav3, R.id.nav4, R.id.nav5};
        String[] actions = {"DengTaActivity", "ProfileActivity", "MessageActivity", "TShirtActivity", "OthersActivity"};
        Activity[] tabs = new Activity[5];
        tabs[0] = main;
        // Walks the tabs once through the nav bar so that all five exist, each opened from the one
        // before.
        for (int i = 1; i < 5; i++) {
            tabs[i - 1].findViewById(navs[i]).performClick();
            tabs[i] = next(tabs[i - 1]);
        }
        for (int t = 0; t < 5; t++)
            for (int n = 0; n < 5; n++) {
                tabs[t].findViewById(navs[n]).performClick();
                Intent i = shadowOf(tabs[t]).getNextStartedActivity();
                // A tab's own button starts nothing; any other button brings the existing screen
                // to the front by its action.
                if (n == t) {
                    assertNull(i);
                    continue;
                }
                assertEquals("com.renritra.dengta." + actions[n], i.getAction());
                assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            }

        // The first back does not exit; the second finishes all five tabs.
        tabs[4].onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        tabs[4].onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        for (Activity a : tabs) assertTrue(a.isFinishing());
    }
}
