/*
 * Shows one message whose nickname, time, text and avatar name arrive as Intent extras, lets the
 * user open a large copy of the avatar, and lets them send a poke or a reply of at most 20
 * characters. Every way of leaving (back views, back key, sending) finishes with RESULT_OK and an
 * Intent carrying mid_uid plus a replied flag of "1" or "0". The reply goes out in ReplyTask after
 * the screen has already finished, and a "need_login" answer starts a logout through
 * DengTaActivity.act. The instance registers itself in DengTaActivity.activityList and in the
 * static act field.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

public class WordDetailActivity extends Activity{
	
	/**
	 * Set by LogoutMM before its dialog appears and read only when the dialog is tapped; "ok"
	 * leads to CoverActivity, any other text is shown as an alert.
	 */
	private String logoutResult = "";
	private LinearLayout bigAvatarLayout;
	private ImageView bigAvatarView;
	private ImageView backIcon;
	private TextView backText;
	private TextView usrNicks;
	private TextView msgTime;
	private TextView msg;
	private ImageView userAvatar;
	private String avatarPath = "";
	private EditText replyEdit;
	private TextView replyCountText;
	private Button btnReply;
	/**
	 * Read from the starting Intent, echoed back in every result Intent and sent along with the
	 * reply.
	 */
	private String mid_uid = "";
	/**
	 * Static handle to the latest instance, used as the context by LogoutMM and by ReplyTask after
	 * this screen has finished.
	 */
	public static Activity act;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.word_detail_activity);
		DengTaActivity.activityList.add(this);
		act = this;
		
		mid_uid = getIntent().getStringExtra("mid_uid");
		
		bigAvatarLayout = (LinearLayout)findViewById(R.id.avtBig);
		bigAvatarView = (ImageView)findViewById(R.id.bigAVT);
		
		backIcon = (ImageView)findViewById(R.id.backto1);
		backText = (TextView)findViewById(R.id.backto2);
		backIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				onClickBack(v);
			}
		});
		backText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				onClickBack(v);
			}
		});
		
		usrNicks = (TextView)findViewById(R.id.usrNicks);
		usrNicks.setText(getIntent().getStringExtra("misc"));
		
		msgTime = (TextView)findViewById(R.id.msgTime);
		msgTime.setText(getIntent().getStringExtra("msgdt"));
		
		msg = (TextView)findViewById(R.id.msg);
		msg.setText(getIntent().getStringExtra("msg"));
		
		avatarPath = getIntent().getStringExtra("avt");
		userAvatar = (ImageView)findViewById(R.id.usrAvatar);
		try{
			// The small avatar comes from Profile.AVATAR_PATH plus the avatar name plus ".jpg"; an
			// IOException is only logged and the view keeps its layout image.
			Bitmap avatar = DT.LocalIMG(Profile.AVATAR_PATH+avatarPath+".jpg");
			userAvatar.setImageBitmap(avatar);
		}catch(IOException e){
			e.printStackTrace();
		}
		userAvatar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				bigAvatarLayout.setVisibility(View.VISIBLE);
				// Opening the overlay loads the large picture from "avatar/<name>.jpg" through
				// Remote.IMG on each tap.
				Bitmap avatar = Remote.IMG("avatar/" + avatarPath + ".jpg");
				bigAvatarView.setImageBitmap(avatar);
			}
		});
		bigAvatarLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				bigAvatarLayout.setVisibility(View.INVISIBLE);
				// Hiding the overlay also drops its bitmap, and the back key does the same in
				// onKeyDown.
				bigAvatarView.setImageBitmap(null);
			}
		});
		
		replyEdit = (EditText)findViewById(R.id.edtReply);
		replyCountText = (TextView)findViewById(R.id.txtReplyCount);
		btnReply = (Button)findViewById(R.id.btnReply);
		replyEdit.clearFocus();

		replyEdit.addTextChangedListener(new TextWatcher(){
		    @Override
		    public void afterTextChanged(Editable s){}
		    @Override
		    public void beforeTextChanged(CharSequence s,int start,int count,int after){}
		    @Override
		    public void onTextChanged(CharSequence s,int start,int before,int count){
		    	// The counter shows the raw, untrimmed length, so 25 characters reads "25/20" in
		    	// the red colour, 5 reads in blue, and 0 reads in grey with the poke label on the
		    	// button.
		    	replyCountText.setText(s.length()+"/20");
		    	if(s.length()<=0){
		    		btnReply.setText("戳Ta");
		    		replyCountText.setTextColor(Color.parseColor("#999999"));
		    	}else if(s.length()>0&&s.length()<=20){
		    		btnReply.setText("回应");
		    		replyCountText.setTextColor(Color.parseColor("#1b77fd"));
		    	}else if(s.length()>20){
		    		btnReply.setText("回应");
		    		replyCountText.setTextColor(Color.parseColor("#ff0066"));
		    	}
		    }
		});
	}
	
	public void LogoutMM(){
		
		logoutResult = Login.DoLogout(act);
		DT.ModuleAlert("警告",
				"此账号已在其它设备上登录，请重新登录。",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which){
						if(logoutResult.equals("ok")){
							startActivity(new Intent(act,CoverActivity.class));
							finish();
						}else{
							DT.Alert("提示",logoutResult,btnReply);
						}
					}
				},btnReply);
	}
	
	public void onClickPokeOrReply(View v){
		
		// The limit is checked after trimming, so "  abc  " counts as 3 and can pass even when the
		// counter showed more; an empty string is still sent, matching the poke label.
		String msg = replyEdit.getText().toString().trim();
		if(msg.length()>20){
			DT.Alert("提示","您输入的内容过长，请不要超过20个字。",v);
		}else{
			new ReplyTask().execute(msg);
			
			Intent data = new Intent();
			data.putExtra("mid_uid",mid_uid);
			data.putExtra("replied","1");
			// replied is "1" as soon as the task starts, before any answer from the server
			// arrives.
			setResult(Activity.RESULT_OK,data);
			finish();
		}
	}
	
	public void onClickBack(View v){
		Intent data = new Intent();
		data.putExtra("mid_uid",mid_uid);
		data.putExtra("replied","0");
		setResult(Activity.RESULT_OK,data);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// While the large avatar is showing, the back key only closes it and the screen stays
			// open.
			if(bigAvatarLayout.getVisibility()==View.VISIBLE){
				bigAvatarLayout.setVisibility(View.INVISIBLE);
				bigAvatarView.setImageBitmap(null);
				return false;
			}
			Intent data = new Intent();
			data.putExtra("mid_uid",mid_uid);
			data.putExtra("replied","0");
			setResult(Activity.RESULT_OK,data);
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode,event);
		}
	}
	
	class ReplyTask extends AsyncTask<String,Void,String>{
		
		@Override
		protected String doInBackground(String... message){
			
			String result = "";
			try{
				result = DT.ReplyWord(message[0],mid_uid,act);
			}catch(Exception e){
				e.printStackTrace();
				// Any failure becomes the network-lost message, but onPostExecute acts only on
				// "need_login", so this and every other answer are dropped.
				result = "网络连接已断开";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result){
			
			// This screen has already closed, so the warning goes to the search screen under it.
			if(result.equals("need_login")){
				DT.LogoutMM(DengTaActivity.act);
			}
		}
	}
}
