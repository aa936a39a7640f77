/*
 * Shows the terms layout and closes itself with a rightward slide, from either the on-screen back
 * control or the back key.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class TermsOfUseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termsofuse);
		DengTaActivity.activityList.add(this);

	}

	public void onClickBack(View v){
        finish();
        overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);		
	}
	
	@Override		 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean blnResOn=false;
		// Back is consumed and handled the same way as onClickBack, so both exits play the same
		// animation.
		if (keyCode==android.view.KeyEvent.KEYCODE_BACK) { 
	        finish();	
	        overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	        blnResOn=true;
		}
		else blnResOn=super.onKeyDown(keyCode, event);
        return blnResOn;		  
	}
}
