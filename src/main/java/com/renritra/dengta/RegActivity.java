/*
 * First registration screen: it checks that the entered mobile number has the right form and then
 * asks Reg.IsMobileExisted on a worker thread whether the number is taken. The answer is handled
 * on the UI thread, where it either shows an alert or opens Reg2Activity with the number as the
 * "mobile" extra. The activity stores itself in act so a later screen can finish it.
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

import org.json.JSONException;

public class RegActivity extends Activity {

	EditText edtMobile;
	Button btnNext;
	/**
	 * Written by the worker thread; if IsMobileExisted throws, it keeps its previous value, false
	 * at first, and the flow goes on to the next screen.
	 */
	boolean isMobileExist = false;
	Handler handler = new Handler();
	public static Activity act;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		
		// 记录当前界面，便于注册完成后关闭
		act = this;
		
		btnNext= (Button)findViewById(R.id.btnNext);
		edtMobile = (EditText)findViewById(R.id.edtMobile);
		
		// 设定软键盘敲击回车键模拟敲击下一步按钮事件
		DT.EnterPressButton(edtMobile, btnNext);
	}
	
	// 退回到上一个界面
	public void onClickBack(View v) {
		finish();
	}	
	
	// 打开使用协议界面
	public void onClickTermsOfUse(View v) {
        Intent termsOfUse = new Intent("com.renritra.dengta.TermsOfUseActivity");
        startActivity(termsOfUse);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}	
	
	// 检查手机号码是否符合规范以及手机号码是否已经被注册
	public void onClickCheckMobileExisted(View v) {	
		// The text is trimmed first; the pattern then needs exactly 11 digits starting with 1 and
		// then 3, 5 or 8, so "13812345678" passes while "14812345678" fails.
		String mobile = edtMobile.getText().toString().trim();
		
		// 手机号码是否符合规范
		if (DT.MatchRegexp(mobile, "^1(3|5|8)[0-9]{9}$") == true) {
			// 提示手机号码检查
			final ProgressDialog dialog = ProgressDialog.show(this, "验证手机号码", "正在检查手机号码是否可用 ，请稍候……");		
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 检查手机号码是否已经被注册
					String mobile = edtMobile.getText().toString().trim();
					try {
						isMobileExist = Reg.IsMobileExisted(mobile);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// 打开下一个界面
					handler.post(new Runnable() {

						@Override
						public void run() {
							// 注销提示对话框
							dialog.dismiss();
							
							// Runs on the UI thread after the progress dialog is dismissed.
							if (isMobileExist) {
								DT.Alert("提示", "此手机号码已经被注册，请重新选择。", edtMobile);
							}
							else {
								// 打开Reg2Activity界面
								String mobile = edtMobile.getText().toString().trim();
						        Intent page2 = new Intent("com.renritra.dengta.Reg2Activity");
						        page2.putExtra("mobile", mobile);
						        startActivity(page2);
						        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}
						}
					});									
				}
			}).start();
		}
		else {
			DT.Alert("提示", "请输入一个合法的中国大陆手机号码", v);
			edtMobile.requestFocus();
			// Selects the rejected text so the user can type over it at once.
			edtMobile.selectAll();
		}
	}
		
}
