/*
 * Lets the user change the account password: onClickChange validates the three fields, then calls
 * Profile.ChangePswd on a worker thread behind a progress dialog. The worker stores the reply in
 * changeResult and posts back through handler, which is created with the activity on the main
 * thread, so the dialog and alerts are handled on the UI thread. An "ok" reply clears the stored
 * "useridentity" text and, once the alert is dismissed, opens CoverActivity. "need_login" logs out
 * through DT.LogoutMM, and any other reply is shown as the message.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;

public class ChangePasswordActivity extends Activity {


	private EditText edtOP,edtNP1,edtNP2;
	private Button btnSave;
	
	
	private String changeResult = "";
	private Handler handler = new Handler();
	private String logoutStr="";
	public Activity act;

	@Override
    public void onCreate(Bundle savedInstanceState) { 
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.change_pswd);
		 DengTaActivity.activityList.add(this);
		 
		 edtOP = (EditText)findViewById(R.id.edtOldPswd);
		 edtNP1 = (EditText)findViewById(R.id.edtNewPswd1);
		 edtNP2 = (EditText)findViewById(R.id.edtNewPswd2);
		 btnSave = (Button)findViewById(R.id.btnSave);
		 
		 // Pressing Enter in any of the three fields presses btnSave.
		 DT.EnterPressButton(edtOP, btnSave);
		 DT.EnterPressButton(edtNP1, btnSave);
		 DT.EnterPressButton(edtNP2, btnSave);
		 // act is the Activity handed to the Profile and DT helpers from the worker thread and the
		 // inner listeners.
		 act=this;
	}
	
	public void onClickChange(View v){
		// The checks run in order and stop at the first failure: old length 6-20, new length 6-20,
		// confirmation equal, new different from old. For example, a 5-character old password is
		// rejected before the other fields are read.
		final String op = edtOP.getText().toString();
		//检查旧密码，要求6-20位
		if(op.length()<6||op.length()>20)
		{
			DT.Alert("提示", "当前密码长度在6-20位之间，请重新输入。", v);
			return;
		}
		
		String np1 = edtNP1.getText().toString();
		if(np1.length()<6||np1.length()>20){
			DT.Alert("提示", "新密码长度在6-20位之间，请重新输入。", v);
			return;
		}
		
		String np2 = edtNP2.getText().toString();
		if(!np1.equals(np2)){
			DT.Alert("提示", "两次输入的密码不相同，请重新输入。", v);
			return;
		}
		
		if(op.equals(np1)){
			DT.Alert("提示", "新密码与旧密码相同，没有修改的必要，请重新输入。", v);
			return;
		}
		
		final ProgressDialog dialog=ProgressDialog.show(ChangePasswordActivity.this, "保存新密码", "正在保存新密码，请稍候……");
		new Thread(new Runnable(){
			@Override
			public void run() {
				final String opswd=edtOP.getText().toString();
				final String npswd=edtNP1.getText().toString();
				
				try {
					// A JSONException is turned into a fixed disconnection message, so the UI
					// branch shows it like any other non-ok reply.
					changeResult=Profile.ChangePswd(opswd, npswd,act);
				} catch (JSONException e) {
					e.printStackTrace();
					changeResult="网络连接已断开";
				}

				handler.post(new Runnable(){
					@Override
					public void run() {
						dialog.dismiss();
						
						if(!changeResult.equals("ok")){
							
							if(changeResult.equals("need_login")){
								DT.LogoutMM(act);
							}
							else{
								DT.Alert("提示", changeResult, edtOP);
							}
						
						}
						else{
							//清空
							DT.StoreTextFileLocally("useridentity", "", act);
							DT.ModuleAlert("提示", 
									"新密码已经修改并保存，请用新密码重新登录！", 
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//登出
											startActivity(new Intent(act, CoverActivity.class));
											finish();
										}
									}, 
									edtOP);
						}
					}
				});
			}
		}).start();
	    
	}
	
	public void onClickClear(View v){
		edtOP.setText("");
		edtNP1.setText("");
		edtNP2.setText("");
		
		edtOP.requestFocus();
	}
	
	public void onClickBack(View v){
		finish();
		// The slide-out animation is set right after finish(); the Back key does the same.
		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	}
	
	//重写onKeyDown事件
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
    	if (keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			return true;
    	}
    	else
			return super.onKeyDown(keyCode,event);
    }
	
	
}
