/*
 * Password recovery screen. It pre-fills the phone number from the stored user id and checks the
 * number's format. It then requests the password on a worker thread and reports the reply through
 * the handler on the main thread. A successful send closes the screen once the user dismisses the
 * confirmation, and any other reply is shown as an alert.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;

public class FPActivity extends Activity {
	public static Activity act;
	EditText edtMob;
	Button btnGetPswd;
	String mobile = "";
	Handler handler = new Handler();
	String sendPswdResult = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fp);
		
		edtMob = (EditText)findViewById(R.id.edtMobile);
		btnGetPswd = (Button)findViewById(R.id.btnGetPswd);
		
		DT.EnterPressButton(edtMob, btnGetPswd);
		
		mobile = DT.ReadTextFileLocally("userid", this);
    	if (mobile.length() > 0) {
    		edtMob.setText(mobile);
    	}
	}
	
	public void onClickBack(View v) {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	public void onClickGetPswd(View v) {
		mobile = edtMob.getText().toString().trim();
		// Accepts 11 digits starting with 13, 15 or 18, such as "13812345678". Any other input,
		// including an empty field, gets an alert and sends no request.
		if (DT.MatchRegexp(mobile, "^1(3|5|8)[0-9]{9}$") == false) {
			DT.Alert("提示", "手机号码错误，请重新输入。", v);
		} else {
			final ProgressDialog dialog = ProgressDialog.show(this, "取回密码", "正在发送密码短信 ，请稍候……");
			new Thread(new Runnable() {
	    		public void run() {
	    			mobile = edtMob.getText().toString().trim();
					try {
						sendPswdResult = Login.GetBackPswd(mobile);
					} catch (JSONException e) {
						e.printStackTrace();
						sendPswdResult = "网络连接已断开";
					}
	
					// The dialog and alerts must be touched on the main thread, so they are posted
					// through the handler created with the activity.
					handler.post(new Runnable() {
			    		public void run() {
			    			dialog.dismiss();
			    			
			    			// Any reply other than "ok" is taken as an error message and shown
			    			// exactly as received.
			    			if (sendPswdResult.equals("ok") == false) {
				    			DT.Alert("提示", sendPswdResult, edtMob);
				    		} else {
				    			DT.ModuleAlert("提示", "密码短信已发送，请查收。", new DialogInterface.OnClickListener() {
					    			public void onClick(DialogInterface dialog, int which) {
					    				dialog.dismiss();
					    				// The screen closes only after the user dismisses the
					    				// success dialog.
					    				finish();
					    				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			    			        }
			    				}, edtMob);
				    		}
			    		}
					});
	    		}
			}).start();
		}
	}
}
