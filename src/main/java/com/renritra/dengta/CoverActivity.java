/*
 * Entry screen. It copies the server base into Remote.PORT_URL from resources before any other
 * work. It then skips straight to the main screen when text is stored under "useridentity";
 * otherwise it waits for the login button.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class CoverActivity extends Activity {
	public static Activity act;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cover);
		act = this;
		Remote.PORT_URL = getString(R.string.port_url);

		// 已登录的用户直接进入主界面
		if (DT.ReadTextFileLocally("useridentity", this).length() > 0) {
			startActivity(new Intent("com.renritra.dengta.DengTaActivity"));
			overridePendingTransition(0, 0);
			// Finishing keeps the cover off the back stack, so back from the main screen does not
			// return here.
			finish();
		}
	}

	public void onClickLogin(View v) {
		startActivity(new Intent("com.renritra.dengta.LoginActivity"));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
