/*
 * Shows the user's draw outcome and, once a shirt is assigned, a shipping form and delivery
 * status. On create, TShirtTask loads the current state, and SetInterface picks a panel from the
 * "tx" field. onClickTry runs GetTShirtTask, which passes its result to the same SetInterface. For
 * tx 1, ShippingInfo fills the form and routes gender and size taps through GenderSizeClick, which
 * keeps the gender and size fields that onClickSaveShip sends to DT.SaveTShirt. The static flags
 * and act let the navigation code and static helpers reach the live screen.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class TShirtActivity extends Activity {

	/**
	 * Bottom navigation containers; NavigationMM attaches onClickNav to nv1, nv2, nv3 and nv5,
	 * while nv4 is looked up but given no listener.
	 */
	private RelativeLayout nv1, nv2, nv3, nv4, nv5;	
	private LinearLayout sizeRemark;
	/**
	 * Lets the back key close the size chart overlay first instead of starting the double-press
	 * exit.
	 */
	private boolean sizeRemarkIsShowed = false;
	/**
	 * errInfo and errInfoT are set by the background tasks and read in onPostExecute, where an
	 * empty string means success. gender and size default to 男款 and L, and are submitted as-is if
	 * no choice is tapped.
	 */
	private String errInfo="", errInfoT="", gender="男款", size="L";
	/**
	 * actExisted is read by onClickNav case 4 to decide whether to reorder an existing instance to
	 * the front; isRunningFront follows onResume and onPause.
	 */
	public static boolean actExisted=false, isRunningFront=false;
	/**
	 * Points to the most recently created instance; the tasks and the static SetMsgNewHint reach
	 * views through it.
	 */
	public static Activity act;
	/**
	 * Written on the background thread by GetTShirtTask and read in its onPostExecute.
	 */
	private JSONObject jOBJ;
	/**
	 * Written on the background thread by TShirtTask and read in its onPostExecute.
	 */
	private JSONObject jsonOBJ;
	/**
	 * Time of the last back press that showed the exit toast; 0 means the first press always
	 * toasts.
	 */
	private long exitTime = 0;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tshirt_activity);
		DengTaActivity.activityList.add(this);
		actExisted = true;
		
		act=this;
		
		sizeRemark = (LinearLayout) findViewById(R.id.sizeRemark);
		// Tapping the overlay hides it and clears the flag, keeping onKeyDown's back handling in
		// step.
		sizeRemark.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				sizeRemarkIsShowed = false;
				sizeRemark.setVisibility(View.INVISIBLE);
			}
		});
		NavigationMM();
		
		DT.EnterPressButton((EditText)findViewById(R.id.addr), (Button)findViewById(R.id.btnSave));
		DT.EnterPressButton((EditText)findViewById(R.id.name), (Button)findViewById(R.id.btnSave));
		
		// Initial load; SetInterface gets isGetting false, so the layout's own text for the none
		// panel is kept.
		new TShirtTask().execute("");
	}
	
	public void onClickTry(View v){
		// Disabled so a draw cannot be requested twice; onPostExecute re-enables it only on
		// failure, and on success SetInterface decides its visibility.
		v.setEnabled(false);
		((Button)v).setText("正在抽取，请稍候…");
		new GetTShirtTask().execute("");
	}
	
	class GetTShirtTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			// Cleared on each run so an error from an earlier draw does not block this result.
			errInfo="";
			
			try{
				jOBJ= DT.GetTShirtJSONOBJ(act);
			}
			catch(Exception e){
				// Any exception becomes this one message; jOBJ is then not read because errInfo is
				// non-empty.
				errInfo="网络连接已断开_GTS";
			}
						
			return null;			
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (errInfo.length()>0){
				// Restores the button's label and enables it so the user can retry.
				findViewById(R.id.btnTry).setEnabled(true);
				((Button)findViewById(R.id.btnTry)).setText("试试手气");
				Toast.makeText(getBaseContext(), errInfo, Toast.LENGTH_SHORT).show();
				return;
			}

			SetInterface(jOBJ, true);
			return;
		}
	}
			
	/**
	 * Handles load and draw results alike. A missing key or a null jo throws into the catch, which
	 * shows one network toast. A tx value other than -1, 0 or 1 leaves the panels unchanged.
	 */
	public void SetInterface(JSONObject jo, boolean isGetting){
		try {
			// The literal text "null" means no error. Processing still continues to tx after any
			// other err, including after logout.
			if(!jo.getString("err").equals("null")){
				if (jo.getString("err").equals("need_login"))
					DT.LogoutMM(act);
				else 
					Toast.makeText(getBaseContext(), jo.getString("err"), Toast.LENGTH_SHORT).show();														
			}				
		
			int tx = jo.getInt("tx");			
			
			switch (tx){
			case -1:
				findViewById(R.id.ts1).setVisibility(View.VISIBLE);
				findViewById(R.id.btnTry).setVisibility(View.INVISIBLE);
				// Only a fresh draw replaces the text with the no-win message in pink; a plain
				// load keeps the layout text.
				if (isGetting) {
					((TextView)findViewById(R.id.tshirtNone)).setText("抱歉，您未抽取到灯塔纪念T恤，感谢您的参与。");
					((TextView)findViewById(R.id.tshirtNone)).setTextColor(Color.parseColor("#ff0066"));
				}
				findViewById(R.id.tshirtNone).setVisibility(View.VISIBLE);
				break;
			case 0:
				findViewById(R.id.ts1).setVisibility(View.VISIBLE);
				findViewById(R.id.btnTry).setVisibility(View.VISIBLE);
				findViewById(R.id.tshirtNone).setVisibility(View.INVISIBLE);
				break;
			case 1:
				// tx 1 hides the draw panel and hands the whole object to ShippingInfo.
				findViewById(R.id.ts1).setVisibility(View.GONE);
				ShippingInfo(jo);
				break;
			}
			
		} 
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(), "网络连接已断开_JSNT", Toast.LENGTH_SHORT).show();
		}			
	}
	
	class TShirtTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			// Cleared each run so that only this run's failure is reported.
			errInfoT="";
			
			try {
				jsonOBJ= DT.TShirtJSONOBJ(act);
			} 
			catch (Exception e) {
				errInfoT="网络连接已断开_TSI";				
			}
			
			return null;
		}
				
		@Override
		protected void onPostExecute(String result) {
			if (errInfoT.length()>0){
				Toast.makeText(getBaseContext(), errInfoT, Toast.LENGTH_SHORT).show();
				return;
			}
							
			SetInterface(jsonOBJ, false);
			
		}

	}
	

	/**
	 * Fills the shipping views from the server object. performClick is used so that
	 * GenderSizeClick also sets the gender and size fields to the server's values. It then shows
	 * the edit form or the summary and locks editing according to "sta".
	 */
	public void ShippingInfo(JSONObject jo){
		String addr="", status="0";
		
		try {
			// Read in its own try so that a missing key leaves addr empty and status "0": the edit
			// form shows and no delivery status appears.
			addr=jo.getString("addr").toString();
			status=jo.getString("sta").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		TextView mm=(TextView)findViewById(R.id.male);
		TextView f=(TextView)findViewById(R.id.female);
		TextView s=(TextView)findViewById(R.id.sizeS);
		TextView m=(TextView)findViewById(R.id.sizeM);
		TextView l=(TextView)findViewById(R.id.sizeL);
		TextView xl=(TextView)findViewById(R.id.sizeXL);
		TextView xxl=(TextView)findViewById(R.id.sizeXXL);

		// Each listener forwards to GenderSizeClick, which decides by the tapped view's text, not
		// its id.
		mm.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GenderSizeClick(v);
			}
		});
		f.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GenderSizeClick(v);
			}
		});
		s.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GenderSizeClick(v);
			}
		});
		m.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GenderSizeClick(v);
			}
		});
		l.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GenderSizeClick(v);
			}
		});
		xl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GenderSizeClick(v);
			}
		});
		xxl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				GenderSizeClick(v);
			}
		});
		
		EditText address=(EditText)findViewById(R.id.addr);
		EditText name=(EditText)findViewById(R.id.name);
		EditText mob=(EditText)findViewById(R.id.mobile);		
		
		TextView rmk3=(TextView)findViewById(R.id.tshirtRemark3);
		TextView rmk4=(TextView)findViewById(R.id.tshirtRemark4);
		TextView rmk5=(TextView)findViewById(R.id.tshirtRemark5);
		TextView rmk6=(TextView)findViewById(R.id.tshirtRemark6);

		try {
			mob.setText(jo.getString("mobile").toString());
			address.setText(jo.getString("addr").toString());
			name.setText(jo.getString("prsn").toString());
		
			// Any value other than 女款 selects 男款.
			if(jo.getString("gdr").equals("女款"))
				f.performClick();
			else
				mm.performClick();
				
			// An unrecognised size clicks nothing, so the size field keeps its current value.
			if(jo.getString("sz").equals("S")) 
				s.performClick();
			else if(jo.getString("sz").equals("M"))
				m.performClick();	
			else if(jo.getString("sz").equals("L"))
				l.performClick();	
			else if(jo.getString("sz").equals("XL"))
				xl.performClick();	
			else if(jo.getString("sz").equals("XXL"))
				xxl.performClick();
			
			// A missing key here throws, which skips any remaining lines in this block, including
			// both summaries.
			rmk3.setText(jo.getString("gdr")+"("+jo.getString("clr")+jo.getString("txt")+")"+jo.getString("sz"));
			rmk4.setText(jo.getString("addr")+" "+jo.getString("prsn")+"("+jo.getString("mobile")+")");			
		} 
		catch  (Exception e) {
			e.printStackTrace();
		}
				
		// Uses addr from the first try: an empty address opens the edit form (ts2), otherwise the
		// summary (ts3).
		if (addr.length()==0)
			findViewById(R.id.ts2).setVisibility(View.VISIBLE);
		else 
			findViewById(R.id.ts3).setVisibility(View.VISIBLE);
		
		// status stays "0" when "sta" was missing, giving sta 0, which leaves editing available.
		int sta=Integer.parseInt(status, 10);
		// Status 1 or more means the order can no longer be edited, so the form and the modify
		// button are hidden.
		if (sta>=1){
			findViewById(R.id.ts2).setVisibility(View.GONE);
			findViewById(R.id.btnModify).setVisibility(View.GONE);
			
			//2:快递递送途中，3:快递已经签收，其他:快递签收异常
			if (sta>=2){
				rmk5.setVisibility(View.VISIBLE);
				rmk6.setVisibility(View.VISIBLE);
				
				// Stays empty if either courier key is missing, so the parentheses print with
				// nothing inside.
				String cono = "";
				try {
					cono = jo.getString("shpcom").toString()+"，"+jo.getString("shpno").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// For example, sta 2 gives the in-transit text and sta 3 the signed-for text; 4 or
				// any higher value falls through to the exception text.
				rmk6.setText(sta==2?"快递递送途中("+cono+")":
						(sta==3?"快递已经签收("+cono+")":"快递签收异常("+cono+")"));							
			}				
		}
		
	}

	/**
	 * Validates in order: trimmed address 1 to 100 characters, then trimmed name 1 to 10
	 * characters. The first failing check toasts and focuses its field. The mobile field is sent
	 * untrimmed and unchecked. DT.SaveTShirt is called directly inside the click handler.
	 */
	public void onClickSaveShip(View v){
		EditText addr=(EditText)findViewById(R.id.addr);
		EditText name=(EditText)findViewById(R.id.name);
		EditText mob=(EditText)findViewById(R.id.mobile);
		
		String address=addr.getText().toString().trim();
		String person=name.getText().toString().trim();
		if (address.length()>100){
			Toast.makeText(getBaseContext(), "地址过长，请不要超过100字。", Toast.LENGTH_SHORT).show();
			addr.requestFocus();
		}
		else if (address.length()==0){
			Toast.makeText(getBaseContext(), "请填写快递地址。", Toast.LENGTH_SHORT).show();
			addr.requestFocus();
		}
		else if (person.length()>10){
			Toast.makeText(getBaseContext(), "收件人人名过长，请不要超过10个字。", Toast.LENGTH_SHORT).show();
			name.requestFocus();
		}
		else if (person.length()==0){
			Toast.makeText(getBaseContext(), "请填写快递收件人姓名。", Toast.LENGTH_SHORT).show();
			name.requestFocus();
		}
		else {
			// Stays empty when the call throws, so none of the named outcomes below match.
			String result="";
			try{
				result=DT.SaveTShirt(gender, size, address, mob.getText().toString(), person, act);
			}
			catch(Exception e){
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "网络连接已断开_SV", Toast.LENGTH_SHORT).show();
			}

			// On "ok", the summary is rebuilt locally from the submitted values, with a fixed
			// style label in place of the server's clr and txt.
			if (result.equals("ok")){
				TextView rmk3=(TextView)findViewById(R.id.tshirtRemark3);
				TextView rmk4=(TextView)findViewById(R.id.tshirtRemark4);		
				rmk3.setText(gender+"(黑色经典长袖)"+size);
				rmk4.setText(address+" "+person+"("+mob.getText().toString()+")");
				findViewById(R.id.ts2).setVisibility(View.INVISIBLE);
				findViewById(R.id.ts3).setVisibility(View.VISIBLE);
			}
			else if (result.equals("on_processing")){
				Toast.makeText(getBaseContext(), "您的快递已经在处理中，无法修改！", Toast.LENGTH_SHORT).show();
				findViewById(R.id.ts2).setVisibility(View.GONE);
				findViewById(R.id.btnModify).setVisibility(View.GONE);
				findViewById(R.id.ts3).setVisibility(View.VISIBLE);
			}				
			else if (result.equals("need_login"))
				DT.LogoutMM(act);
			else Toast.makeText(getBaseContext(), result, Toast.LENGTH_SHORT).show();			
		}
	}
	
	/**
	 * Returns to the summary without saving; the gender and size fields keep whatever was last
	 * tapped.
	 */
	public void onClickCancel(View v){
		findViewById(R.id.ts2).setVisibility(View.INVISIBLE);
		findViewById(R.id.ts3).setVisibility(View.VISIBLE);		
	}
	
	public void onClickModify(View v){
		findViewById(R.id.ts2).setVisibility(View.VISIBLE);
		findViewById(R.id.ts3).setVisibility(View.INVISIBLE);

		// The cancel button is made visible only here, so the first form shown by ShippingInfo has
		// no cancel.
		findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);				
	}
	
	/**
	 * Treats the tapped view by its text. 男款 and 女款 set gender and swap those two highlights. Any
	 * other text is stored as size: all five size buttons are reset, then the match is
	 * highlighted. Text matching none leaves every size button unselected.
	 */
	public void GenderSizeClick(View v){
		TextView mm=(TextView)findViewById(R.id.male);
		TextView f=(TextView)findViewById(R.id.female);
		TextView s=(TextView)findViewById(R.id.sizeS);
		TextView m=(TextView)findViewById(R.id.sizeM);
		TextView l=(TextView)findViewById(R.id.sizeL);
		TextView xl=(TextView)findViewById(R.id.sizeXL);
		TextView xxl=(TextView)findViewById(R.id.sizeXXL);

		if (((TextView)v).getText().equals("男款")){
			gender="男款";
			mm.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_selected));
			f.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_unselected));
			mm.setTextColor(Color.parseColor("#ff0066"));
			f.setTextColor(Color.parseColor("#666666"));
		}
		else if (((TextView)v).getText().equals("女款")){
			gender="女款";
			mm.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_unselected));
			f.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_selected));
			mm.setTextColor(Color.parseColor("#666666"));
			f.setTextColor(Color.parseColor("#ff0066"));
		}
		else {
			size=((TextView)v).getText().toString();
			s.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_unselected));
			s.setTextColor(Color.parseColor("#666666"));
			m.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_unselected));
			m.setTextColor(Color.parseColor("#666666"));
			l.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_unselected));
			l.setTextColor(Color.parseColor("#666666"));
			xl.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_unselected));
			xl.setTextColor(Color.parseColor("#666666"));
			xxl.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_unselected));
			xxl.setTextColor(Color.parseColor("#666666"));
			
			if(size.equals("S")) {
				s.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_selected));
				s.setTextColor(Color.parseColor("#ff0066"));
			}
			else if(size.equals("M")) {
				m.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_selected));
				m.setTextColor(Color.parseColor("#ff0066"));
			}
			else if(size.equals("L")) {
				l.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_selected));
				l.setTextColor(Color.parseColor("#ff0066"));
			}
			else if(size.equals("XL")) {
				xl.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_selected));
				xl.setTextColor(Color.parseColor("#ff0066"));
			}
			else if(size.equals("XXL")) {
				xxl.setBackgroundDrawable(getResources().getDrawable(R.drawable.ts_selected));
				xxl.setTextColor(Color.parseColor("#ff0066"));
			}						
		}
	}
	
	/**
	 * Opens the size chart overlay, which closes on tap or on the back key.
	 */
	public void onClickSizeRemark(View v){
		sizeRemarkIsShowed = true;
		sizeRemark.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume() {
		isRunningFront=true;
		// Re-checks on every resume, so the icon reflects the latest result each time the screen
		// returns.
		new CheckNewVersionTask().execute("");
		super.onResume();
	}

	@Override
	public void onPause() {
		isRunningFront=false;
		super.onPause();
	}
	
	/**
	 * An empty result shows the plain icon and any other result shows the hint icon. It updates
	 * through act, the latest instance.
	 */
	class CheckNewVersionTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {			
			return DT.NewVersionHint(act);			
		}
				
		@Override
		protected void onPostExecute(String result) {
			ImageButton navO=(ImageButton)act.findViewById(R.id.navOther);
			
			if (result.length()==0)
				navO.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_oth_off));
			else
				navO.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_oth_hint));
			return;
		}

	}	
	
	/**
	 * Static so other code can update the message icon without a reference. "new" shows the hint
	 * and anything else shows the plain icon. act must already be set by onCreate.
	 */
	public static void SetMsgNewHint(String result){
		ImageButton navM=(ImageButton)act.findViewById(R.id.navMessage);
		
		if (result.equals("new"))
			navM.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_msg_hint));
		else
			navM.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_msg_off));
	}
	
	
	/**
	 * Each listener forwards to onClickNav, which reads the target from the view's content
	 * description.
	 */
	public void NavigationMM(){
		nv1=(RelativeLayout)findViewById(R.id.nav1);
		nv1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickNav(v);
			}
		});
		
		nv2=(RelativeLayout)findViewById(R.id.nav2);
		nv2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickNav(v);
			}
		});
		nv3=(RelativeLayout)findViewById(R.id.nav3);
		nv3.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickNav(v);
			}
		});
		nv4=(RelativeLayout)findViewById(R.id.nav4);
		nv5=(RelativeLayout)findViewById(R.id.nav5);
		nv5.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickNav(v);
			}
		});		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean blnResOn=false;
		// The back key closes the overlay first. Otherwise a second press within 2000 ms exits: a
		// press at 10000 ms toasts, one at 11500 ms (gap 1500) calls FinishAllActivities, and one
		// at 12500 ms would toast again. Back is consumed either way.
		if (keyCode==android.view.KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
			if(sizeRemarkIsShowed){
				sizeRemark.setVisibility(View.INVISIBLE);
				sizeRemarkIsShowed=false;
			}
			else {
				if ((System.currentTimeMillis()-exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					DT.FinishAllActivities();
				}
				blnResOn=true;
			}
		}
		else blnResOn=super.onKeyDown(keyCode, event);
		return blnResOn;
	}

	@Override
	protected void onNewIntent(Intent intent) {	
		super.onNewIntent(intent);	
		// Suppresses the transition when an existing instance is brought back by a reordering
		// intent.
		overridePendingTransition(0,0);  
	}
	
	public void onClickNav(View v){
		// The content description must be a decimal number: 1 to 5 navigate, other numbers do
		// nothing, and non-numeric text makes parseInt throw.
		int currentNavigation=Integer.parseInt(v.getContentDescription().toString(), 10);
		Intent intent;
		switch(currentNavigation) {
			case 1:
				// Each target is started by its action string. REORDER_TO_FRONT is added when the
				// target's static actExisted is set, so the existing instance is reused rather
				// than stacked.
				intent = new Intent("com.renritra.dengta.DengTaActivity");
				if (DengTaActivity.actExisted)
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);	
				overridePendingTransition(0,0);
				break;
			case 2:
				intent = new Intent("com.renritra.dengta.ProfileActivity");
				if (ProfileActivity.actExisted)
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);	
				overridePendingTransition(0,0);
				break;
			case 3:
				intent = new Intent("com.renritra.dengta.MessageActivity");
				if (MessageActivity.actExisted)
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);	
				overridePendingTransition(0,0);
				break;
			case 4:
				intent = new Intent("com.renritra.dengta.TShirtActivity");
				if (actExisted)
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);	
				overridePendingTransition(0,0);
				break;
			case 5:
				intent = new Intent("com.renritra.dengta.OthersActivity");
				if (OthersActivity.actExisted)
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);	
				overridePendingTransition(0,0);
				break;			
		}
		
	}
}
