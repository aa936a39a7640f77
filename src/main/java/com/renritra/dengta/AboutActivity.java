/*
 * Shows an about screen whose name label reads "灯塔 " followed by a version string. It closes with
 * a right-slide transition from either the on-screen back control or the hardware back key. On
 * creation it registers itself in DengTaActivity.activityList and publishes itself through the
 * static act field.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity {
    /**
     * Holds the most recently created instance; it is set in onCreate before it is used to build
     * the label text.
     */
    public static Activity act;
    private TextView appName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        DengTaActivity.activityList.add(this);
        act = this;
        appName = (TextView) findViewById(R.id.txtName);
        appName.setText("灯塔 " + DT.VersionName(act));
    }

    public void onClickBack(View v) {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Key down, android key down listener
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
