/*
 * Login screen that validates the mobile number and password, then calls Login.DoLogin on a worker
 * thread while a progress dialog is shown. The result comes back through handler onto the UI
 * thread. There, a string of 17 to 200 digits or capital letters counts as a user identity, and
 * anything else is shown as an error. On success it opens the main screen and finishes both
 * CoverActivity.act and itself.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;

public class LoginActivity extends Activity {

	EditText edtPswd;
	EditText edtMob;
	Button btnLogin;
	
	String pswd="";
	String mob="";
	String loginResult="";
	/**
	 * Created along with the activity on the UI thread, so runnables posted to it run there.
	 */
	Handler handler = new Handler();
	public static Activity act ;
			 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        
        act = this;
        
		edtPswd = (EditText)findViewById(R.id.edtPswd);
		edtMob = (EditText)findViewById(R.id.edtMobile);
		btnLogin = (Button)findViewById(R.id.btnLogin);
		
		// Prefills the last stored mobile number and moves focus straight to the password.
		String mobile = DT.ReadTextFileLocally("userid", this);
		if(mobile.length() >0) {	      
			edtMob.setText(mobile);
			edtPswd.requestFocus();
		} else { 
            edtMob.requestFocus();
		}
		
		DT.EnterPressButton(edtPswd, btnLogin);
	}

	public void onClickNewRegister(View v) {
			startActivity(new Intent("com.renritra.dengta.RegActivity"));
			finish();
	}
	
	public void onClickForgetPswd(View v) {
		startActivity(new Intent("com.renritra.dengta.FPActivity"));
		overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out );	
	}
	
	public void onClickDoLogin(View v) {
        mob = edtMob.getText().toString().trim();
        pswd = edtPswd.getText().toString();    	
        
		// Requires 11 digits starting with 13, 15 or 18: "13812345678" passes, "12812345678"
		// fails.
		if(!DT.MatchRegexp(mob, "^1(3|5|8)[0-9]{9}$") ) {
			DT.Alert("提示", "手机号码错误，请检查。", v);
			return;
		}

		// Passwords must be 6 to 20 characters; "12345" is rejected as too short.
		if(pswd.length() <6 ) {
			DT.Alert("提示", "密码过短，应大于等于6位，请检查。", v);
			return;
		}
		
		if(pswd.length() >20 ) {
			DT.Alert("提示", "密码过长，应小于等于20位，请检查。", v);
			return;
		}
		

		//登录
		final ProgressDialog dialog = ProgressDialog.show(this, "登录",  "正在登录 ，请稍候……");   
		new Thread(new Runnable() {

			@Override
			public void run() {
	 
				try {
					loginResult = Login.DoLogin(mob, pswd, act);
				} catch (Exception e) {
					e.printStackTrace();
					loginResult = "网络连接已断开";
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
					 	 
						dialog.dismiss();						
						// Success is judged only by this pattern: a 32-character capital hex
						// identity passes, while a Chinese error message fails and is alerted.
						if(!DT.MatchRegexp(loginResult, "^[0-9A-Z]{17,200}$")){
							DT.Alert("提示",  loginResult,  edtMob);
						} else {
				
						  Toast.makeText(getBaseContext(), "登录成功", Toast.LENGTH_SHORT).show();
						  Intent i = new Intent("com.renritra.dengta.DengTaActivity");
						  startActivity(i);
						  overridePendingTransition(0,0);
						  // CoverActivity.act must be non-null here, since the cover screen is
						  // closed along with this one.
						  CoverActivity.act.finish();
						  finish();
							
						}
					}
				});
			}
		}).start();
	}
}
