/*
 * Screen for editing the search filter: gender, age range and area. On creation an AsyncTask reads
 * the stored profile and maps its sg, sa1, sa2 and sl values onto the radio buttons and the two
 * text fields. Tapping either text field opens a selection screen, whose result replaces that
 * field's text. Saving sends a gender code and the two displayed texts on a worker thread, and the
 * reply is handled on the main thread. "ok" closes the screen, "need_login" logs out and warns the
 * user, and any other reply is shown as a toast.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends Activity {
	public static Activity act;
	private RadioButton rdoAll, rdoMale, rdoFemale;
	private TextView txtAges, txtArea;
	private String logoutStr = "", updateStr = "";
	private Handler handler = new Handler();
	
	private final int SET_AGE_RANGE = 1;
	private final int SET_LOCATION_RANGE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dengta_filter);
		
		// act is set before LoadProfileTask runs, because that task and the save thread use it as
		// their context.
		DengTaActivity.activityList.add(this);
		act = this;
		
		rdoAll = (RadioButton)findViewById(R.id.rdoAll);
		rdoMale = (RadioButton)findViewById(R.id.rdoMale);
		rdoFemale = (RadioButton)findViewById(R.id.rdoFemale);
		txtAges = (TextView)findViewById(R.id.txtAges);
		txtArea = (TextView)findViewById(R.id.txtArea);
		
		DT.ReadTextFileLocally("profile", this);
		new LoadProfileTask().execute(new String[]{""});
		
		txtAges.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChangeAges(v);
			}
		});
		
		txtArea.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChangeArea(v);
			}
		});
	}
	
	public void ChangeAges(View v) {
		// The current text is passed along so that the selector can start from it. The request
		// code routes the reply to the matching field in onActivityResult.
		Intent i = new Intent("com.renritra.dengta.AgeSelectionActivity");
		i.putExtra("ages", txtAges.getText().toString());
		startActivityForResult(i, SET_AGE_RANGE);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public void ChangeArea(View v) {
		Intent i = new Intent("com.renritra.dengta.AreaSelectionActivity");
		i.putExtra("area", txtArea.getText().toString());
		startActivityForResult(i, SET_LOCATION_RANGE);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent info) {
		// Any result other than RESULT_OK leaves both fields unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case SET_AGE_RANGE:
					String ages = info.getStringExtra("ages");
					txtAges.setText(ages);
					break;
				case SET_LOCATION_RANGE:
					String area = info.getStringExtra("area");
					txtArea.setText(area);
					break;
			}
		}
	}
	
	public void onClickSaveFilter(View v) {
		final ProgressDialog dialog = ProgressDialog.show(this, "保存筛选条件", "正在保存筛选条件 ，请稍候……");
		new Thread(new Runnable() {
    		@Override
			public void run() {
    			String gender = "";
    			// These codes match how LoadProfileTask reads sg: -1 means all, 1 means male and 0
    			// means female. When neither of the first two buttons is checked, 0 is sent.
    			if (rdoAll.isChecked()) {
    				gender = "-1";
    			} else if (rdoMale.isChecked()) {
    				gender = "1";
    			} else {
    				gender = "0";
    			}
    			
    			try {
					// The displayed age and area text is sent as shown, e.g. "全部" or "18岁 - 30岁".
					updateStr = Profile.UpdateSearchRange(new String[]{gender, txtAges.getText().toString(), txtArea.getText().toString()}, FilterActivity.act);
				} catch (JSONException e) {
					e.printStackTrace();
					updateStr = "网络连接已断开";
				}

    			handler.post(new Runnable() {
		    		@Override
					public void run() {
		    			dialog.dismiss();
		    			
		    			if (updateStr.equals("need_login")) {
		    				// The logout runs on the main thread before the warning appears. Its
		    				// result decides, when the user clicks, whether to open the cover
		    				// screen or show an alert.
		    				logoutStr = Login.DoLogout(act);
					    	DT.ModuleAlert("警告", "此账号已在其它设备上登录，请重新登录。", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (logoutStr.equals("ok")) {
										startActivity(new Intent(act, CoverActivity.class));
										finish();
									} else {
										DT.Alert("提示", logoutStr, rdoAll);
									}
				    			}
							}, rdoAll);
		    			} else if (updateStr.equals("ok")) {
					    	Toast.makeText(getBaseContext(), "筛选条件已保存", Toast.LENGTH_SHORT).show();
			    			finish();
							overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					    } else {
					    	Toast.makeText(getBaseContext(), updateStr, Toast.LENGTH_SHORT).show();
					    }
		    		}
				});
    		}
		}).start();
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
	
	class LoadProfileTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return DT.ReadTextFileLocally("profile", act);
		}

		@Override
		protected void onPostExecute(String result) {
			// A result containing "error_" is skipped, and the widgets keep their current state.
			int err = result.indexOf("error_");
			try {
				if (err == -1) {
					JSONObject jsonObj = new JSONObject(result);
					// Reading each value through toString lets it parse whether the JSON holds a
					// number or a string. A missing key throws a JSONException, which is caught
					// below and stops the remaining updates.
					int sg = Integer.parseInt(jsonObj.get("sg").toString(), 10);
					String sl = jsonObj.get("sl").toString();
					int sa1 = Integer.parseInt(jsonObj.get("sa1").toString(), 10);
					int sa2 = Integer.parseInt(jsonObj.get("sa2").toString(), 10);
					
					// sg -1 checks All, 0 checks Female and any other value checks Male.
					if (sg == -1) {
						rdoAll.setChecked(true);
						rdoMale.setChecked(false);
						rdoFemale.setChecked(false);
					} else if (sg == 0) {
						rdoAll.setChecked(false);
						rdoMale.setChecked(false);
						rdoFemale.setChecked(true);
					} else {
						rdoAll.setChecked(false);
						rdoMale.setChecked(true);
						rdoFemale.setChecked(false);
					}
					
					// The range 0 to 100 shows as "全部". Otherwise, for example, sa1 18 and sa2 30
					// show as "18岁 - 30岁", and that same text is sent back on save.
					if (sa1 == 0 && sa2 == 100) {
						txtAges.setText("全部");
					} else {
						txtAges.setText(sa1 + "岁 - " + sa2 + "岁");
					}
					
					// An empty area shows as "全国", which is likewise sent as shown on save.
					if (sl.length() == 0) {
						txtArea.setText("全国");
					} else {
						txtArea.setText(sl);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
