/*
 * Robolectric tests of conversations. They cover the message tab list and its paging, and the chat
 * screen's history, sending and live updates. They also cover blocking, and how DengTaService's
 * polling announces a new line through the nav icon, sound, vibration or a notification, and how
 * polling stops. Accounts and their lines are set up on the test server before logging in as A.
 * waitFor then holds until background work shows on screen or on the server.
 */
package com.renritra.dengta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.DengTaServer;

public class MessageTest extends Screens {
    /**
     * Two mobile numbers: A is the user who logs in and B is the other party.
     */
    static final String A = "13800000001", B = "13800000002";

    private String convId(String with) {
        // Returns the id of the first conversation with that mobile on either side. If there is
        // none, the test fails.
        for (DengTaServer.Conv c : server.convs)
            if (c.a.mobile.equals(with) || c.b.mobile.equals(with)) return String.valueOf(c.id);
        throw new AssertionError();
    }

    /**
     * Both the tab and the chat screen list their rows in srcResults.
     */
    private LinearLayout rows(android.app.Activity a) {
        return a.findViewById(R.id.srcResults);
    }

    private MessageActivity messageTab(DengTaActivity main) throws Exception {
        main.findViewById(R.id.nav3).performClick();
        MessageActivity tab = next(main);
        // The list counts as loaded once it has a row and the last row is not a bare TextView.
        waitFor(() -> rows(tab).getChildCount() > 0 && !(rows(tab).getChildAt(rows(tab).getChildCount() - 1) instanceof android.widget.TextView));
        return tab;
    }

    @Test
    public void conversationListShowsUnreadRepliesAndPages() throws Exception {
        account(A);
        account(B);
        say(A, "今天去海边玩了");
        reply(B, "海边玩耍真开心", "", A);
        // Eleven more accounts (i from 3 to 13, with a two-digit suffix) each reply with a line,
        // so A has twelve conversations.
        for (int i = 3; i <= 13; i++) {
            account(String.format("138000000%02d", i));
            reply(String.format("138000000%02d", i), "海边玩耍真开心", "你好" + i, A);
        }
        DengTaActivity main = login(A, "secret");
        MessageActivity tab = messageTab(main);

        // The first page holds 10 rows, newest first, so the account with suffix 13 leads and is
        // marked unread.
        assertEquals(10, rows(tab).getChildCount());
        View first = rows(tab).getChildAt(0);
        assertEquals("13800000013", text(first, R.id.usrNick));
        assertEquals("Ta：你好13", text(first, R.id.msgBody));
        assertEquals(View.VISIBLE, first.findViewById(R.id.convNewM).getVisibility());
        assertTrue(text(first, R.id.msgTime).length() > 0);

        ScrollView scroll = tab.findViewById(R.id.scroll);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Scrolling to the bottom and lifting the finger asks for the next page, which holds the
        // remaining 2 rows.
        scroll.scrollTo(0, 100000);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> rows(tab).getChildCount() == 12);
        // B's reply carried an empty line, which is shown as a poke.
        assertEquals("Ta：戳了你一下", text(rows(tab).getChildAt(11), R.id.msgBody));

        click(tab, R.id.btnRefresh);
        // Refresh reloads from the first page, back to 10 real rows.
        waitFor(() -> rows(tab).getChildCount() == 10 && rows(tab).getChildAt(9).findViewById(R.id.msgBody) != null);
    }

    /** Scrolls the chat to the top and waits for the older page. */
    private void olderPage(ConversationActivity chat) {
        ScrollView scroll = chat.findViewById(R.id.scroll);
        // Reaching the top and lifting the finger asks for older lines. The wait ends when the
        // first row is a line again.
        scroll.scrollTo(0, 0);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
        waitFor(() -> rows(chat).getChildAt(0).findViewById(R.id.convBody) != null);
    }

    @Test
    public void chatLoadsHistorySendsAndReceivesThenReturnsTheLastLine() throws Exception {
        account(A);
        account(B);
        say(A, "今天去海边玩了");
        reply(B, "海边玩耍真开心", "第1句", A);
        for (int i = 2; i <= 12; i++) call(B, "search.ashx?speak", "word", "第" + i + "句", "convid", convId(B));
        DengTaActivity main = login(A, "secret");
        MessageActivity tab = messageTab(main);
        View row = rows(tab).getChildAt(0);
        row.performClick();
        ConversationActivity chat = next(tab);

        waitFor(() -> rows(chat).getChildCount() == 10 && rows(chat).getChildAt(0).findViewById(R.id.convBody) != null);
        // The chat opens on the newest 10 lines, 3 to 12.
        assertEquals("第3句", text(rows(chat).getChildAt(0), R.id.convBody));
        assertEquals("第12句", text(rows(chat).getChildAt(9), R.id.convBody));
        assertTrue(rows(chat).getChildAt(9).findViewById(R.id.usrAvt).getContentDescription().toString().endsWith("avatar/" + server.accounts.get(B).avt + ".jpg"));
        type(chat, R.id.iptBox, "你好");
        click(chat, R.id.btnSend);
        assertEquals("你好", text(rows(chat).getChildAt(10), R.id.convBody));
        // A's own sent line appears at once, without an avatar description, before the server has
        // stored it.
        assertNull(rows(chat).getChildAt(10).findViewById(R.id.usrAvt).getContentDescription());
        waitFor(() -> server.convs.get(0).lines.size() == 13);
        assertEquals("你好", server.convs.get(0).lines.get(12).text);

        olderPage(chat);
        // The older page brings the 2 remaining lines, for 13 rows.
        assertEquals(13, rows(chat).getChildCount());
        assertEquals("第1句", text(rows(chat).getChildAt(0), R.id.convBody));
        assertEquals("ok_none", DT.NewMessageHint(app));

        call(B, "search.ashx?speak", "word", "在吗", "convid", convId(B));
        // B's new line reaches the open chat by polling as row 14, and a later older-page request
        // adds nothing.
        waitFor(() -> rows(chat).getChildCount() == 14);
        assertEquals("在吗", text(rows(chat).getChildAt(13), R.id.convBody));
        olderPage(chat);
        assertEquals(14, rows(chat).getChildCount());

        Thread.sleep(1100); // a poll answers, not yet handled
        click(chat, R.id.backto1);
        assertTrue(chat.isFinishing());
        // Once the chat's result reaches the tab, the row shows the last line and has no unread
        // mark.
        result(tab, chat);
        assertEquals("Ta：在吗", text(row, R.id.msgBody));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.convNewM).getVisibility());

        call(B, "search.ashx?speak", "word", "还有", "convid", convId(B));
        long closed = System.currentTimeMillis();
        // A line that arrives after the chat is closed must turn the hint to ok_new within 1.5
        // seconds.
        waitFor(() -> System.currentTimeMillis() > closed + 1500);
        assertEquals("ok_new", DT.NewMessageHint(app));
    }

    @Test
    public void blockingHidesTheConversation() throws Exception {
        account(A);
        account(B);
        say(A, "今天去海边玩了");
        reply(B, "海边玩耍真开心", "你好", A);
        DengTaActivity main = login(A, "secret");
        MessageActivity tab = messageTab(main);
        rows(tab).getChildAt(0).performClick();
        ConversationActivity chat = next(tab);
        waitFor(() -> rows(chat).getChildCount() == 1 && rows(chat).getChildAt(0).findViewById(R.id.convBody) != null);

        rows(chat).getChildAt(0).findViewById(R.id.usrAvt).performClick();
        // Tapping an avatar shows it large. Back then hides only that view, leaving the chat open
        // and DengTaService.isOnTalking set.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.avtBig).getVisibility());
        chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.avtBig).getVisibility());
        assertTrue(!chat.isFinishing() && DengTaService.isOnTalking);

        ShadowToast.reset();
        server.stop();
        // Losing the server while chatting toasts the network error. The server then restarts on
        // the port taken from port_url.
        waitFor(() -> "网络连接已断开".equals(ShadowToast.getTextOfLatestToast()));
        server.start(Uri.parse(app.getString(R.string.port_url)).getPort());

        click(chat, R.id.destroy);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the first confirm changes nothing; the second confirm is accepted.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(chat.isFinishing());
        click(chat, R.id.destroy);
        assertTrue(confirm().startsWith("确定要屏蔽此人吗"));
        assertTrue(chat.isFinishing());
        result(tab, chat);
        waitFor(() -> server.convs.get(0).hidden.size() == 1);
        // Once the server has the conversation hidden, the tab drops the row about a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, rows(tab).getChildCount());

        // New lines from the blocked side must not bring the conversation back or raise the hint.
        call(B, "search.ashx?speak", "word", "还在吗", "convid", convId(B));
        click(tab, R.id.btnRefresh);
        waitFor(() -> tab.findViewById(R.id.btnRefresh).isEnabled());
        assertEquals(0, rows(tab).getChildCount());
        assertEquals("ok_none", DT.NewMessageHint(app));
    }

    private List<ShadowMediaPlayer> sounds() {
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Gives the default notification sound a length of 300 ms so it can play, and collects
        // every player created from now on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        return played;
    }

    @Test
    public void newLineHintsTheScreenInFrontWithSoundAndVibration() throws Exception {
        account(A);
        account(B);
        say(A, "今天去海边玩了");
        DengTaActivity main = login(A, "secret");
        List<ShadowMediaPlayer> played = sounds();
        service();
        reply(B, "海边玩耍真开心", "你好", A);

        ImageButton navM = main.findViewById(R.id.navMessage);
        // With the main screen in front, a new line switches the nav icon, plays one sound and
        // vibrates for 300 ms, but posts no notification.
        waitFor(() -> shadowOf(navM.getDrawable()).getCreatedFromResId() == R.drawable.nav_msg_hint);
        assertEquals(1, played.size());
        assertEquals(300, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        MessageActivity tab = messageTab(main);
        // Opening the tab afterwards leaves newUpdate hidden.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.newUpdate).getVisibility());
    }

    @Test
    public void newLineNotifiesWhenNoScreenIsInFrontUnlessPushIsOff() throws Exception {
        account(A);
        account(B);
        say(A, "今天去海边玩了");
        DengTaActivity main = login(A, "secret");
        // After the pause no screen is in front, so a new line can only be announced by a
        // notification.
        pause(main);
        sounds();
        DT.StoreTextFileLocally("push.txt", "0", app);
        service();
        reply(B, "海边玩耍真开心", "你好", A);
        waitFor(() -> DengTaService.checkNewResult.equals("ok_new"));
        // newMsgChecked dropping back to false marks one handled check. With push.txt at 0,
        // nothing is posted.
        waitFor(() -> !DengTaService.newMsgChecked);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        DT.StoreTextFileLocally("push.txt", "1", app);
        // Setting the flag true again has the service handle the same result once more, this time
        // with push on.
        DengTaService.newMsgChecked = true;
        waitFor(() -> !DengTaService.newMsgChecked);
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        // Tapping the notification opens CoverActivity.
        assertEquals(CoverActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pollingStopsOnATakenOverSessionAndToastsANetworkError() throws Exception {
        account(A);
        login(A, "secret");
        DengTaService polling = service();
        // Starting the service a second time must not add a poll thread.
        polling.onStartCommand(null, 0, 2); // the app asks again: still one poll
        assertEquals(1, pollThreads(1500));
        ShadowToast.reset();

        server.stop();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The poll's network error carries the DT_170 suffix and is toasted once, not on every
        // failed poll.
        assertEquals("网络连接已断开DT_170", ShadowToast.getTextOfLatestToast());
        pollThreads(2500);
        assertEquals(1, ShadowToast.shownToastCount());

        server = new DengTaServer().start(Uri.parse(app.getString(R.string.port_url)).getPort());
        account(A);
        // A new server, the account created again and a call made as A take over the session,
        // which must make the service stop itself.
        call(A, "profile.ashx?check_newversion");
        waitFor(() -> shadowOf(polling).isStoppedBySelf());
        // After onDestroy and a 1.5 s wait, no poll thread may remain.
        polling.onDestroy(); // the system ends the stopped service
        pollThreads(1500);
        assertEquals(0, pollThreads(500));
    }

    /** The most threads of the service's poll seen at once while the main looper runs for that long. */
    private int pollThreads(long millis) throws Exception {
        int most = 0;
        // Every 20 ms the loop runs pending main-looper work and counts threads with a frame from
        // a DengTaService inner or anonymous class (a name containing $). The break counts each
        // thread once.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = 0;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                for (StackTraceElement e : stack)
                    if (e.getClassName().startsWith(DengTaService.class.getName() + "$")) {
                        n++;
                        break;
                    }
            most = Math.max(most, n);
        }
        return most;
    }
}
