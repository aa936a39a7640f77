/*
 * Final registration screen: it takes the mobile number passed in the launching Intent, shows it
 * in 3-4-4 groups, collects a password and records the first location fix reported by the GPS or
 * network provider. On register it checks the password length and stops location updates. It then
 * runs Reg.CompleteRegister on a worker thread with the mobile, password and recorded longitude
 * and latitude, and posts the outcome back to the UI thread through handler. An "ok" result saves
 * the number, closes the earlier registration screens, opens the login screen and finishes this
 * one; any other result is shown as an alert.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;

public class Reg3Activity extends Activity {

	EditText edtPswd;
	Button btnViewPswd;
	String mobile = "";
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * worker thread run on the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * Written by the worker thread and read only inside the runnable it posts afterwards.
	 */
	String regResult = "";
	LocationManager locationManager;
	LocationListener locationListener;
	/**
	 * Empty until the first location fix arrives; if no fix comes before registering, empty
	 * strings are sent.
	 */
	String lng = "";
	String lat = "";
	/**
	 * Kept so the dialog callback, where this is the listener, can still pass the activity as a
	 * Context.
	 */
	Context context = this;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg3);
		
		// 获取输入控件的句柄
		edtPswd = (EditText)findViewById(R.id.edtPswd);
		
		// 获取前一个界面传递过来的手机号码
		Intent regIntent = getIntent();
		this.mobile = regIntent.getStringExtra("mobile");
		
		// 按3-4-4分段显示手机号码
		TextView txtMobile = (TextView)findViewById(R.id.txtMobile);
		// Expects at least 11 characters, otherwise substring throws; for example "13812345678" is
		// shown as "138 1234 5678".
		txtMobile.setText(mobile.substring(0, 3) + " " + mobile.substring(3, 7) + " " + mobile.substring(7, 11));

		// 设定软键盘按【回车】键，模拟按【下一步】按钮
		Button btnNext = (Button)findViewById(R.id.btnNext);
		DT.EnterPressButton(edtPswd, btnNext);
		
		// 设定按钮的按下、松开事件：按住时显示密码明文
		btnViewPswd = (Button)findViewById(R.id.btnViewPswd);
		btnViewPswd.setOnTouchListener(new Button.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Stays false for actions other than down and up, such as moves, so those events
				// are not consumed here.
				boolean flag = false;
				
				// 设定按钮的属性
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:	// 按下
					// The password shows as plain text while the button is held.
					edtPswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        			btnViewPswd.setTextColor(Color.BLACK);
        			flag = true;
					break;
				case MotionEvent.ACTION_UP:		// 松开
					// This masks the password again.
					edtPswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        			btnViewPswd.setTextColor(Color.WHITE);
					flag = true;
				}
				
				return flag;
			}
		});
		
	    // 获取位置服务
	    locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    
	    // 设定位置监听事件
	    locationListener = new MyLocationListener();
	    // Both providers are registered with zero minimum time and distance, so whichever delivers
	    // a fix first fills lng and lat.
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	}

	@Override
	protected void onDestroy() {
		// 离开界面时停止定位服务
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
	
	// 查看密码按钮的点击事件
	public void onClickViewPswd(View v) {
	}
	
	// 回退到上一个界面
	public void onClickBack(View v) {
		finish();
		// Slides the screen out to the right, matching the back key handling below.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}	
	
	// 按下“Back”，回退到上一个界面
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = false;
		// The back key behaves like the back button and is consumed; all other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}	
	
	public void onClickRegister(View v) {
		// 判断密码长度
		String newPswd = edtPswd.getText().toString();
		// Both bounds are inclusive: 5 characters is rejected, 6 and 20 are accepted, 21 is
		// rejected.
		if ((newPswd.length() >= 6) && (newPswd.length() <= 20)) {
			// 停止定位服务
			locationManager.removeUpdates(locationListener);
			
			// 提示
		    final ProgressDialog dialog = ProgressDialog.show(this, "完成注册", "正在完成您的账户注册，请稍候……");
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 完成账户注册
					String newPswd = edtPswd.getText().toString();
					try {
						// Runs off the UI thread because it makes a network request.
						regResult = Reg.CompleteRegister(mobile, newPswd, lng, lat);
					} catch (JSONException e) {
						e.printStackTrace();
						// A JSON failure becomes a message string, which the else branch below
						// shows as an alert.
						regResult = "网络连接已断开";
					}
					
					// 显示注册结果
					handler.post(new Runnable() {

						@Override
						public void run() {
							// 注销提示对话框
							dialog.dismiss();
							
							// 请求服务器成功
							if (regResult.equals("ok")) {
								// 提示注册结果
								DT.ModuleAlert("提示", "注册成功！", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
	                                    // 注销消息对话框
	                                    dialog.dismiss();

	                                    // 保存手机号码
	                                    DT.StoreTextFileLocally("userid", mobile, context);
	                                    
	                                    // 注销注册界面
	                                    RegActivity.act.finish();
	                                    // These static references let this screen finish the
	                                    // earlier registration screens, so they are closed before
	                                    // the login screen opens.
	                                    Reg2Activity.act.finish();
	                                    
	                                    // 打开登录界面
	                                    Intent intent = new Intent("com.renritra.dengta.LoginActivity");
	                                    startActivity(intent);
	                                    
	                                    // 注销当前界面
	                                    finish();
									}
								}, edtPswd);
							}
							// 请求服务器错误
							else {
								DT.Alert("提示", regResult, edtPswd);
							}
						}
					});
				}
			}).start();
		}
		else {
			DT.Alert("提示", "密码长度在6-20位之间，请重新输入。", v);
		}
	}
	
    private class MyLocationListener implements LocationListener
    {
 
        @Override 
        public void onLocationChanged(Location loc)
        {
            if (loc != null) {
            	// 仅在第一次获得定位时记录位置信息
            	if ((lat.length() == 0) && (lng.length() == 0)) {
            		lng = String.valueOf(loc.getLongitude());
            		lat = String.valueOf(loc.getLatitude());                 
            	}
            }
        }
        
		@Override 
        public void onProviderDisabled(String provider)
        {
        }
 
        
        @Override 
        public void onProviderEnabled(String provider)
        {
        }
 
        
        @Override 
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }	

}
