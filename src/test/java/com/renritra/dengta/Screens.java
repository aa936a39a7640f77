/*
 * Base for the screen tests: starts DengTaServer on the port in port_url before each test, and
 * shuts everything down after. It plays the system's part that Robolectric leaves to the test:
 * launch() keeps each activity's controller, next() resolves and opens the activity a screen
 * started, result() passes results back, and service() runs a service the app asked for. waitFor()
 * drives the main looper while worker threads and the server answer. The static flags of the app's
 * activities and service persist across tests in the same run, so stopHost() resets them. call(),
 * say() and reply() act as a second device of an account, through sessions keyed by mobile number.
 */
package com.renritra.dengta;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.DengTaServer;

/** Runs the app's real screens under Robolectric against the server stand-in; the host's part is done here. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    /**
     * A new server per test, so accounts and SMS texts never carry over.
     */
    protected DengTaServer server;
    private ServiceController<DengTaService> service;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server listens on the port of the URL the app is built to use, so the app's requests
        // reach it.
        server = new DengTaServer().start(Uri.parse(app.getString(R.string.port_url)).getPort());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Every test runs with this device id unless it calls device() again.
        device("860000000000001");
        // PORT_URL is static, so it is set again each time.
        Remote.PORT_URL = app.getString(R.string.port_url);
    }

    @After
    public void stopHost() {
        // The service exists only if service() was called.
        if (service != null) service.destroy();
        // the system destroys the screens (their timers stop)
        for (ActivityController<?> c : screens.values()) {
            // A controller already destroyed, e.g. the child handed back by result(), throws here,
            // and that is ignored.
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        // The server stops only after the screens, so timers and requests end first.
        server.stop();
        DengTaActivity.activityList.clear();
        // Reset so the next test starts as if the app had not been run.
        DengTaActivity.actExisted = ProfileActivity.actExisted = MessageActivity.actExisted = false;
        TShirtActivity.actExisted = OthersActivity.actExisted = false;
        DengTaActivity.isRunningFront = ProfileActivity.isRunningFront = MessageActivity.isRunningFront = false;
        TShirtActivity.isRunningFront = OthersActivity.isRunningFront = false;
        SuperPokerActivity.IsCreated = false;
        DengTaService.isOnTalking = false;
        DengTaService.newMsgChecked = true;
        DengTaService.checkNewResult = "ok_none";
    }

    protected void device(String id) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(id);
    }

    /** The host's part: runs the DengTaService that the app asked to start. */
    protected DengTaService service() {
        // Starts the service named by the app's latest startService intent, with flags 0 and start
        // id 1; this must run after the app has asked for it.
        service = Robolectric.buildService(DengTaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * Mobile number to the useridentity from that device's login, so each account logs in once per
     * test.
     */
    private final Map<String, String> sessions = new HashMap<>();

    /** Another device of that account calls the stand-in (logged in there on first use); pairs are name, value. */
    protected JSONObject call(String mobile, String handlerAction, String... pairs) throws Exception {
        // A device id unlike the one set by device(), so the server sees a second device.
        String did = "other-" + mobile;
        if (!sessions.containsKey(mobile))
            sessions.put(mobile, new JSONObject(Remote.HttpGET("login.ashx?action=login&mobile=" + mobile + "&pswd=secret&did=" + did)).getString("useridentity"));
        List<NameValuePair> params = new ArrayList<>();
        // Pairs must come in twos; an odd count throws.
        for (int i = 0; i < pairs.length; i += 2) params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        // "search.ashx?search" becomes "search.ashx?action=search&useridentity=...&did=...".
        return new JSONObject(Remote.POST(handlerAction.replace("?", "?action=") + "&useridentity=" + sessions.get(mobile) + "&did=" + did, params));
    }

    /** Another device of that account says each text with a search. */
    protected void say(String mobile, String... texts) throws Exception {
        for (String t : texts) call(mobile, "search.ashx?search", "key", t, "page", "1");
    }

    /** The other device of `from` finds the message of `to` by the key and replies (empty text: pokes). */
    protected void reply(String from, String key, String text, String to) throws Exception {
        // Searches page by page until a message from account `to` is found; the reply names it as
        // mid_uid.
        for (int page = 1; ; page++) {
            JSONArray msgs = call(from, "search.ashx?search", "key", key, "page", "" + page).getJSONArray("msgs");
            for (int i = 0; i < msgs.length(); i++)
                if (msgs.getJSONObject(i).getInt("uid") == server.accounts.get(to).id) {
                    call(from, "search.ashx?reply", "key", text, "mid_uid", msgs.getJSONObject(i).getString("mid") + "_" + msgs.getJSONObject(i).getString("uid"));
                    return;
                }
        }
    }

    /** Runs the main looper until the condition holds (worker threads answer meanwhile). */
    protected void waitFor(BooleanSupplier condition) {
        // The limit is 15 seconds of wall time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Pending main-thread work runs before each check, so a condition met by a posted
            // callback is seen at once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The pause lets background threads and the server make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Each launched activity mapped to its controller, so pause, resume and teardown can drive its
     * lifecycle.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is visible before it
        // is returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.put(c.get(), c);
        return c.get();
    }

    /** The screen goes behind (another app comes in front). */
    protected void pause(Activity a) {
        // Only activities opened through launch() or next() are in screens; others give a
        // NullPointerException here.
        screens.get(a).pause();
    }

    /** The screen comes back in front. */
    protected void resume(Activity a) {
        screens.get(a).resume();
    }

    /** Opens the screen that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) throws Exception {
        // Waits because a screen may start the next one only after a server answer.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Taking the intent consumes it, so a second next() on the same screen waits for another
        // start.
        Intent i = shadowOf(from).getNextStartedActivity();
        // The manifest decides which class handles the intent, including the action strings used
        // here.
        ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
        assertNotNull("no activity for " + i, ri);
        // A copy of the intent, so the new activity does not share the recorded one.
        return (T) launch((Class<T>) Class.forName(ri.activityInfo.name), new Intent(i));
    }

    /** Hands the finished screen's result back to the one that started it. */
    protected void result(Activity parent, Activity child) {
        // The parent must have started the child for a result, or this fails.
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The child is destroyed after handing back its result.
        screens.get(child).pause().stop().destroy();
    }

    protected void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    protected void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether a shown text view of the screen reads the given text. */
    protected boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    private boolean shows(View v, String text) {
        // A hidden view hides its whole subtree, so text inside it is never matched.
        if (v.getVisibility() != View.VISIBLE) return false;
        // Only an exact match of the whole text counts.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private AlertDialog shownAlert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the alert shown last, once it is showing. */
    protected String alert() {
        AlertDialog d = shownAlert();
        String msg = shadowOf(d).getMessage().toString();
        // Dismissing without pressing a button is how alerts meant only to inform are closed.
        d.dismiss();
        return msg;
    }

    /** Like alert(), then presses the alert's 确定. */
    protected String confirm() {
        AlertDialog d = shownAlert();
        String msg = shadowOf(d).getMessage().toString();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper lets the button's follow-up happen before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return msg;
    }

    /** An account on the stand-in; its password is "secret" unless given. */
    protected void account(String mobile, String... pswd) throws Exception {
        // Registers straight through Reg, with the last two values empty, so no screens are
        // involved.
        Reg.CompleteRegister(mobile, pswd.length > 0 ? pswd[0] : "secret", "", "");
    }

    /** The login screen, opened from the launcher's cover. */
    protected LoginActivity loginScreen() throws Exception {
        // Opens the cover the way the launcher would, with the package's launch intent.
        CoverActivity cover = launch(CoverActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        click(cover, R.id.btnLogin);
        return next(cover);
    }

    /** Logs in through the cover and the login screen; answers the main screen. */
    protected DengTaActivity login(String mobile, String pswd) throws Exception {
        LoginActivity login = loginScreen();
        type(login, R.id.edtMobile, mobile);
        type(login, R.id.edtPswd, pswd);
        click(login, R.id.btnLogin);
        // Answers whatever the login screen opened; on a failed login this waits until it times
        // out.
        return next(login);
    }
}
