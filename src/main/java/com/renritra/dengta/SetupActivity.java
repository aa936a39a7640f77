/*
 * Settings screen with three image switches, for push, sound and vibration. At start each switch's
 * state is read from push.txt, sound.txt or vibe.txt; an empty value means nothing has been stored
 * yet and shows the switch as on. A tap flips the "1"/"0" value kept in the view's content
 * description, swaps the image and writes the new value back to the same file. The activity also
 * adds itself to DengTaActivity.activityList and stores itself in act.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

public class SetupActivity extends Activity {
    public static Activity act;
    private ImageView swPush, swSound, swVibe;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_activity);
        
        // 将当前界面添加到全局界面列表中
        DengTaActivity.activityList.add(this);
        
        // 记录当前界面
		act = this;
		
		// 获取推送设置图片开关句柄，读取文件判断，并将文件中的设置情况显示出来
		swPush = (ImageView)findViewById(R.id.switch_push);
		String strPush = DT.ReadTextFileLocally("push.txt", act);
		if (strPush.length() == 0) {
			// The content description stores the switch state, "1" or "0", and SwitchSetting reads
			// it back.
			swPush.setContentDescription("1");
			swPush.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
		}
		else {
			// The stored text is copied as it is; any value other than "1" shows the switch as
			// off.
			swPush.setContentDescription(strPush);
			if (strPush.equals("1")) {
				swPush.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
			}
			else {
				swPush.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
			}
		}
		
		// 获取声音设置图片开关句柄，读取文件判断，并将文件中的设置情况显示出来
		swSound = (ImageView)findViewById(R.id.switch_sound);
		// Same pattern as the push switch, backed by sound.txt.
		String strSound = DT.ReadTextFileLocally("sound.txt", act);
		if (strSound.length() == 0) {
			swSound.setContentDescription("1");
			swSound.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
		}
		else {
			swSound.setContentDescription(strSound);
			if (strSound.equals("1")) {
				swSound.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
			}
			else {
				swSound.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
			}
		}			
		
		// 获取震动设置图片开关句柄，读取文件判断，并将文件中的设置情况显示出来
		swVibe = (ImageView)findViewById(R.id.switch_vibe);
		// Same pattern again, backed by vibe.txt.
		String strVibe = DT.ReadTextFileLocally("vibe.txt", act);
		if (strVibe.length() == 0) {
			swVibe.setContentDescription("1");
			swVibe.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
		}
		else {
			swVibe.setContentDescription(strVibe);
			if (strVibe.equals("1")) {
				swVibe.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
			}
			else {
				swVibe.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
			}
		}		
		
		// 设定开关图片的点击事件
		swPush.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The setting name becomes the file prefix, so "push" writes push.txt, the file
				// read above.
				SwitchSetting(v, "push");
			}
		});
		swSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchSetting(v, "sound");
			}
		});
		swVibe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchSetting(v, "vibe");				
			}
		});		
    }

	// 设置开关的点击事件
	public void SwitchSetting(View v, String setting) {
		String strSwitch = "";
		
		// 缺省情况是开，第一次点击是关闭
		if (v.getContentDescription().equals("1")) {
    		v.setContentDescription("0");
    		((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
    		strSwitch = "0";
    	}
    	else {
    		v.setContentDescription("1");
    		((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
    		strSwitch = "1";
    	}
		
		// 将开关信息保存在文件中
		DT.StoreTextFileLocally(setting+".txt", strSwitch, act);
	}
    
	// 点击返回按钮，回退到上一个界面
	public void onClickBack(View v) {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}	
	
	// 按下“Back”，回退到上一个界面
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = false;
		// Back behaves like the back button, with the same slide-out animation, and the key is
		// consumed.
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
	
    
    
}
