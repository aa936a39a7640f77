/*
 * Drives the second registration screen. It shows the mobile number passed in the intent, sends it
 * a verification code and locks the resend button for a 60-second countdown. On Next it checks the
 * six-digit code with the server before opening Reg3Activity. Network work runs off the UI thread
 * (an AsyncTask and a plain Thread) and leaves its results in the fields sendVCResult and
 * isVCCorrect, which the UI-thread callbacks then read.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;

public class Reg2Activity extends Activity {
	/**
	 * Static handle to the latest instance, set in onCreate.
	 */
	public static Activity act ;

	String mobile = "";
	Button btnResend;
	EditText edtVC;
	String sendVCResult = "";
	
	String isVCCorrect = "";

	Handler handler = new Handler();
	/**
	 * Generated once per activity instance, so every resend and the later check share one session
	 * id.
	 */
	String sessionId = DT.GUID();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg2);

		edtVC = (EditText) findViewById(R.id.edtVC);
	
		mobile = getIntent().getStringExtra("mobile");
		
		// The mobile extra must have at least 11 characters and is shown as 3-4-4 groups, e.g.
		// 13812345678 as "138 1234 5678"; a shorter string throws.
		TextView mob = (TextView) findViewById(R.id.txtMobile);		
		
		//format mobile
		mob.setText( (mobile.substring(0,3) + " " + mobile.substring(3, 7) + " " + mobile.substring(7,11) ));

		// 发送验证码到手机
		btnResend = (Button) findViewById(R.id.btnResend);
		// Fires the button's click handler as if tapped, so the first code is sent as soon as the
		// screen opens.
		btnResend.performClick();
		
		act = this;
		
		
		Button btnNext = (Button) findViewById(R.id.btnNext);
		
		DT.EnterPressButton(edtVC, btnNext);
	}// end onCreate
	
	
	@Override
	protected void onDestroy() {
		// The countdown stops with the screen.
		mc.cancel();
		super.onDestroy();
	}
	
	public void onClickBack(View v) {
		this.finish();
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	
	//android: 监听返回按钮
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){    	
		boolean ret = false;
		// The hardware back key leaves with the same slide animation as onClickBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			this.finish();
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			ret = true;
		}
		else{
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	/**
	 * Disables the button, starts a fresh countdown (replacing mc) and sends the code in the
	 * background.
	 */
	public void onClickResendVerifyCode(View v) {

		btnResend.setEnabled(false);
		btnResend.setText("重发验证码 " + 60);
		btnResend.setTextColor(Color.LTGRAY);
		btnResend.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_center_disabled));

		// 60000 ms with 1000 ms ticks; a tick at 42300 ms left shows "42".
		mc = new MyCount(60000, 1000);
		mc.start();

		new SendVerifyCodeTask().execute(mobile);
	}

	private MyCount mc;

	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btnResend.setText("重发验证码");
			btnResend.setEnabled(true);
			btnResend.setTextColor(Color.WHITE);
			btnResend.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_center));
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// A final tick can arrive with under a second left, which shows 0 before onFinish
			// restores the button.
			if (millisUntilFinished < 1000)
				
				btnResend.setText("重发验证码" + " " + 0);
			else
				btnResend.setText("重发验证码" + " "
						+ (millisUntilFinished / 1000));
		}
	}

	private class SendVerifyCodeTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... mobiles) {
			String ret = "";
			try {
				// The helper catches JSONException itself, so this returns "" rather than
				// throwing.
				ret = SendVerifyCode(mobiles[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {

			// Reads sendVCResult, not result; any value but "ok" is shown, whether it is the
			// server message or the network message.
			if (!sendVCResult.toString().equals("ok")) {
				DT.Alert("提示", sendVCResult, edtVC);
			}
		}
	}

	private String SendVerifyCode(String mobile) throws JSONException {
		String ret = "";
		try {
			ret = Reg.SendVerifyCode(mobile,sessionId);
			
			sendVCResult = ret;
		} catch (JSONException e) {
			e.printStackTrace();
			// Sets the message shown by onPostExecute when the reply cannot be parsed.
			sendVCResult = "网络连接已断开";
		}

		return ret;
	}

	
	public void onClickCheckVerifyCode(View v) {

		// 检查验证码格式
		if (!DT.MatchRegexp(edtVC.getText().toString().trim(),"^[0-9]{6}$")) {
			
			DT.Alert("提示", "验证码错误，请重新输入。", v);
			
			return;
		}

		// Shown on the UI thread and dismissed inside the handler post below, on every outcome.
		final ProgressDialog dialog = ProgressDialog.show(this, "检查验证码",
				"正在检查验证码是否正确 ，请稍候……");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String vc = edtVC.getText().toString().trim();

				try {
					// 验证输入的验证码是否正确（服务器验证）
					isVCCorrect = Reg.IsVCCorrect(vc,sessionId);

				} catch (JSONException e) {
					e.printStackTrace();
					isVCCorrect = "网络连接已断开";
				}
				// The handler was built with the activity on the main thread, so this runnable can
				// touch views and start activities.
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						
						if (!isVCCorrect.equals("ok")) {
							DT.Alert("提示", isVCCorrect, edtVC);
						} else {
							// Opens the next step by action string and carries the mobile number
							// forward.
							Intent i = new Intent("com.renritra.dengta.Reg3Activity");
							i.putExtra("mobile", mobile);
							startActivity(i);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
					}
				});
			}
		}).start();

	}// end onClickCheckVerifyCode
	
	
}
