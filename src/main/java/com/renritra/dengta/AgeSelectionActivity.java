/*
 * Lets the user pick an age range with two seek bars and returns it to the calling activity under
 * the "ages" extra. The caller's current value arrives in the same extra, either "全部" or a string
 * such as "20岁 - 30岁", and is parsed into ageStart and ageEnd to position the bars. Each bar
 * change updates the matching field and label. Confirming orders the pair and encodes it back in
 * the same format, while the back paths finish without setting a result.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class AgeSelectionActivity extends Activity {
    private TextView startAt, endAt;
    private Button btnAll;
    private SeekBar sbStart, sbEnd;
    private String selectedAges = "";
    /**
     * These defaults cover the full 0 to 100 span and are used when the incoming value is "全部".
     */
    private int ageStart = 0, ageEnd = 100; // defaults
    
    private boolean isInitialized = false;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dengta_filter_age_selection);
        DengTaActivity.activityList.add(this);

        btnAll = (Button)findViewById(R.id.btnAll);
        startAt = (TextView)findViewById(R.id.startAt);
        endAt = (TextView)findViewById(R.id.endAt);
        
        selectedAges = getIntent().getStringExtra("ages");
        if (!selectedAges.equals("全部")) {
            // Splitting "20岁 - 30岁" on "-" gives "20岁 " and " 30岁"; stripping 岁 and trimming
            // yields 20 and 30. Any value other than "全部" needs a hyphen with digits on both
            // sides, or parsing throws.
            ageStart = Integer.parseInt(selectedAges.split("-")[0].replaceAll("岁", "").trim(), 10);
            ageEnd = Integer.parseInt(selectedAges.split("-")[1].replaceAll("岁", "").trim(), 10);
        }
        
        sbStart = (SeekBar) findViewById(R.id.sbStart);
        // Both bars span 0 to 100, the same range that is encoded as "全部".
        sbStart.setMax(100);
        sbStart.setProgress(ageStart);
        startAt.setText("从" + ageStart + "岁");
        sbStart.setOnSeekBarChangeListener(seekBarListener);
        
    	sbEnd = (SeekBar) findViewById(R.id.sbEnd);
        sbEnd.setMax(100);
        sbEnd.setProgress(ageEnd);
        endAt.setText("到" + ageEnd + "岁");
        sbEnd.setOnSeekBarChangeListener(seekBarListener);       
    }
    
    
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener(){        
		@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int age = progress;
			// The bars are told apart by content description: only the one labelled "start" drives
			// ageStart, and any other bar drives ageEnd.
			if (seekBar.getContentDescription().equals("start")) {
				ageStart = age;
				startAt.setText("从" + age + "岁");
			} else {
				ageEnd = age;
				endAt.setText("到" + age + "岁");
			}
	    }
	    @Override public void onStartTrackingTouch(SeekBar seekBar) {
	    }
	    @Override public void onStopTrackingTouch(SeekBar seekBar) {
	    }
    };      

    
    public void onClickAll(View v) {
		ageStart = 0;
		ageEnd = 100;
		sbStart.setProgress(0);
		startAt.setText("从0岁");
		sbEnd.setProgress(100);
		endAt.setText("到100岁");
		// This confirms immediately, so the full span is sent back to the caller as "全部".
		onClickEnsureAges(v);
    }
    
    public void onClickEnsureAges(View v) {
		Intent i = new Intent();
		// The bars may cross, so the smaller value is written first: start 70 and end 20 give "20岁
		// - 70岁".
		String s = (ageStart < ageEnd) ? (ageStart + "岁 - " + ageEnd + "岁") : (ageEnd + "岁 - " + ageStart + "岁");
		// A span of exactly 0 and 100, in either order, is sent as "全部" instead of as a numeric
		// range.
		i.putExtra("ages", (ageStart == 0 && ageEnd == 100) || (ageEnd == 0 && ageStart == 100) ? "全部" : s);
		setResult(Activity.RESULT_OK, i);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);    	
    }

    
    /**
     * There is no setResult call here, so the caller receives RESULT_CANCELED.
     */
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
        // Handling the back key here lets the right-slide transition be applied. Returning true
        // stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
