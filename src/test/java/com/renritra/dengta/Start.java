package com.renritra.dengta;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start example: the server stand-in runs (see Screens), Robolectric hosts the app, and the launcher
 * activity from the manifest opens; what its screen shows is printed.
 */
public class Start extends Screens {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = launch((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        System.out.println("Started " + launch.getComponent().getClassName() + ", the screen shows:");
        print(first.getWindow().getDecorView());
    }

    private void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
