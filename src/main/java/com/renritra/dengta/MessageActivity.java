/*
 * Shows a paged list of conversations fetched as JSON, one inflated row per conversation, and
 * keeps each row in step with what happens after it is opened. DoSearch loads a page on a worker
 * thread under a 20-second Timer, builds the rows there and posts them to the UI through handler.
 * The fields page, isLoading, isTimeOut, thread and the result fields are shared by the worker,
 * the timer and the UI thread. A refresh restarts at page one, and a scroll that stops near the
 * bottom asks for the next page. Rows and their parts are found again by tags built from the
 * conversation id, which onResume, onActivityResult and DestroyConversation all rely on.
 */
package com.renritra.dengta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity {
	/**
	 * Set in onCreate; SetMsgNewHint and the AsyncTasks reach views and context through it, so
	 * they need onCreate to have run first.
	 */
	public static Activity act;
	/**
	 * Set true in onCreate; onClickNav checks this kind of flag for each screen to decide whether
	 * to reorder an existing instance to the front instead of starting a fresh one.
	 */
	public static boolean actExisted = false;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean isRunningFront = false;
	/**
	 * Text written into the opened row's message line by onResume; this class only reads it.
	 */
	public static String lastWordOfConv = "";
	public static String jsonStr = "X";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.message_activity);
		DengTaActivity.activityList.add(this);
		act = this;
		actExisted = true;
		// srcRst holds every row and the loading label, so it must be found before any load
		// starts.
		srcRst = (LinearLayout) findViewById(R.id.srcResults);
		NavigationMM();
		ScrollToBottomEvent();
		lastNoteId = "0";
		DengTaService.newMsgChecked = true;
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		// Fires the refresh button's click so the first page loads the same way a user refresh
		// would; btnRefresh has to be found on the line above because DoSearch disables it.
		btnRefresh.performClick();
    }
    
    @Override
    public void onResume(){
    	isRunningFront = true;
    	DengTaService.newMsgChecked = true;
    	try{
	    	// openedConvId stays empty until a row has been tapped, so the first resume skips
	    	// this. Otherwise the opened row is repainted as read: its nick, time and body parts
	    	// are greyed, its _D marker is hidden and its body is set to lastWordOfConv. If that
	    	// row is no longer in the list, findViewWithTag returns null and the resulting
	    	// exception is swallowed.
	    	if(this.openedConvId.length() > 0){
			    View v = srcRst.findViewWithTag(this.openedConvId + "_A");
			    
				v.setBackgroundColor(Color.parseColor("#eeeeee"));
			    srcRst.findViewWithTag(this.openedConvId + "_B").setBackgroundColor(Color.parseColor("#eeeeee"));				    
				srcRst.findViewWithTag(this.openedConvId + "_C").setBackgroundColor(Color.parseColor("#eeeeee"));
				srcRst.findViewWithTag(this.openedConvId + "_D").setVisibility(View.INVISIBLE);
				
				TextView tvC = (TextView) srcRst.findViewWithTag(this.openedConvId + "_C");
				tvC.setText(lastWordOfConv);
	    	}
    	}catch(Exception ex){ex.printStackTrace();}
	    	
    	// Rechecks on every resume; the result only switches the navOther icon.
    	new CheckNewVersionTask().execute("");
    	super.onResume();
    }
    
    @Override
    public void onPause(){
    	isRunningFront = false;
    	super.onPause();
    }
    
    public static void SetMsgNewHint(String result){
    	TextView txtNew= (TextView) act.findViewById(R.id.newUpdate);
		// Only the exact string "new" shows the hint; DoSearch passes "ok_none" after loading page
		// one, which hides it.
		if(result.equals("new")){
			txtNew.setVisibility(View.VISIBLE);
		} else {
			txtNew.setVisibility(View.INVISIBLE);
		}
    }
    
    //底部导航部分
    public void NavigationMM(){
	    nv1 = (RelativeLayout) findViewById(R.id.nav1);
	    nv1.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v){
				onClickNav(v);
			}
		});
		nv2 = (RelativeLayout) findViewById(R.id.nav2);
	    nv2.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v){
				onClickNav(v);
			}
		});
		// nv3 is looked up but given no click listener here.
		nv3 = (RelativeLayout) findViewById(R.id.nav3);
		nv4 = (RelativeLayout) findViewById(R.id.nav4);
	    nv4.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v){
				onClickNav(v);
			}
		});
		nv5 = (RelativeLayout) findViewById(R.id.nav5);
		nv5.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v){
				onClickNav(v);
			}
		});
    }
    
    
    private ImageButton btnRefresh;
    /**
     * Starts over: clears every row and the loading label, resets DengTaService.checkNewResult to
     * "ok_none", sets page to 1, then loads. It does not look at isLoading, so a worker still
     * running is replaced, and the thread check in DoSearch drops its result.
     */
    public void onClickRefresh(View v){
    	this.srcRst.removeAllViews();
    	DengTaService.checkNewResult = "ok_none";
    	this.page = 1;
    	DoSearch();
    }
    
    private ScrollView scroll;
    /**
     * Request code that onActivityResult matches against the conversation screen's reply.
     */
    private final int MSG_CODE = 11;
    /**
     * Pixels from the bottom within which a stopped scroll counts as reaching the end.
     */
    private final int BOTTOM_DISTANCE = 80;
    private View[] rstList;
	private Handler handler = new Handler();
	private LinearLayout srcRst;
	private TextView tvLoading;

	private RelativeLayout nv1;
    private RelativeLayout nv2;
    private RelativeLayout nv3;
    private RelativeLayout nv4;
    private RelativeLayout nv5;
    
    /**
     * Next page to request; DoSearch advances it only after a page loads without error.
     */
    private int page = 1;  //页码
    /**
     * Detects when a drag or fling has come to rest: on finger up it posts a message after 10 ms,
     * and the handler keeps re-posting every 5 ms while getScrollY still changes, calling
     * scrollStop once two samples match.
     */
    public void ScrollToBottomEvent(){
		scroll = (ScrollView) findViewById(R.id.scroll);
		scroll.setOnTouchListener(new View.OnTouchListener(){
			private int lastY = 0;
            private int touchEventId = 0x1234;
            @SuppressLint("HandlerLeak")
			private Handler handler2 = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == touchEventId) {
                        if (lastY == scroller.getScrollY()) {
                            scrollStop(scroller);
                        } else {
                            handler2.sendMessageDelayed(handler2.obtainMessage(touchEventId, scroller), 5);
                            lastY = scroller.getScrollY();
                        }
                    }
                }
            };
            
            public boolean onTouch(View v, MotionEvent ev) {
                int eventAction = ev.getAction();
                final int y = (int) ev.getRawY();
                
                lastY = 0;
                switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    if (lastY != y) {
                        handler2.sendMessageDelayed(handler2.obtainMessage(touchEventId, v), 10);
                    }
                    break;
                default:
                	break;
                }
                // Returning false leaves the event to the ScrollView, so it still scrolls.
                return false;
            }
            
            private void scrollStop(Object view) {
                // Near-bottom test. With content 2000 px tall, an 800 px viewport and scrollY
                // 1130, 800 + 1130 + 80 = 2010 ≥ 2000, so the next page is requested; isLoading
                // prevents a second request while one is running.
                if (scroll.getChildAt(0).getMeasuredHeight() <= scroll.getHeight() + scroll.getScrollY() + BOTTOM_DISTANCE) {
                    if (!isLoading) {
                        DoSearch();
                    }
                }
                scroll.getScrollY();
            }
        });
	}
    
    
	private String srcKey = "";
    private String srcError = "";
    private String search_err = "";
    private Thread thread;
    private JSONObject jsonSRC = null;
    private Timer timer;
    /**
     * Loads the current page on a worker thread. The worker writes jsonSRC, srcError, search_err
     * and rstList, and the runnable it posts reads them on the handler's thread; only a worker
     * that is still current and not timed out may post.
     */
    public void DoSearch(){
    	// Adds a fresh loading label; tvLoading then points to it, and both the result path and
    	// the timeout remove that one.
    	AddLoading();
    	btnRefresh.setEnabled(false);
    	isLoading = true;
    	isTimeOut = false;
    	// The timeout is 20 s. When it fires, isTimeOut makes the worker drop its result, and the UI
    	// is reset on the handler's thread.
    	timer=new Timer();
    	timer.schedule(new TimerTask() {
			public void run() {
				isTimeOut = true;
				if(thread != null) thread.interrupt();
				handler.post(new Runnable() {
					public void run() {
						btnRefresh.setEnabled(true);
						srcRst.removeView(tvLoading);
						isLoading = false;
						thread = null;
						timer.cancel();
						Toast.makeText(getBaseContext(), "请求超时，请刷新", Toast.LENGTH_SHORT).show(); 
					}
				});
				
			}
    	}, TIMEOUT_MILLISECONDS);
    	
    	thread = new Thread(new Runnable() {
			public void run() {
				srcError = "";
				try
				{
					jsonSRC = null;
					// Any exception from the request leaves jsonSRC null and sets srcError, which
					// skips the parsing below.
					jsonSRC = DT.SearchRepliesJSONOBJ(page, act);
				}
				catch(Exception ex)  //请求不到结果JSON
				{
					ex.printStackTrace();
					srcError = "网络连接已断开.";
				}
				
				//解析结果
				if (srcError.length() == 0){
					search_err = "";
					try
					{
						// org.json returns the text "null" when err is JSON null, and that marks
						// success here. Any other value is shown as a toast or, for "need_login",
						// passed on to DT.LogoutMM.
						search_err = jsonSRC.getString("err").toString();
						if (search_err.equals("null"))
						{
							JSONArray objs = jsonSRC.getJSONArray("words");
							// Rows are built here on the worker thread, one per element of words,
							// in server order. A missing key in any element throws JSONException,
							// and the whole page is then reported as a format error.
							rstList = new View[objs.length()];
							for (int i = 0; i < objs.length(); i++)
							{
				                JSONObject obj = objs.optJSONObject(i);
				                // The array order must match the indexes SearchResultListItem
				                // reads: avatar, nick, gender, location, age, conv, date, checked,
				                // conversation id, sender.
				                rstList[i] = SearchResultListItem(new String[]{
			                		obj.getString("avt"),
			                		obj.getString("unm"),
			                		obj.getString("gdr"),
			                		obj.getString("loc"),
			                		obj.getString("age"),
		                			obj.getString("conv"),
		                			obj.getString("dat"),
		                			obj.getString("chk"),
		                			obj.getString("cid"),
		                			obj.getString("mfr")
			                	});
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						srcError = "数据格式错误ERR";
					}
				}
				
				// A worker whose search timed out and was replaced by a refresh leaves the list and
				// the newer timer alone.
				if (!isTimeOut && thread == Thread.currentThread())
				{
					// Cancelling first keeps the timeout task from resetting the UI after this
					// result is shown.
					timer.cancel();
					handler.post(new Runnable() {
						public void run() {
							btnRefresh.setEnabled(true);
							srcRst.removeView(tvLoading);
							if (srcError.length() > 0)
							{
								Toast.makeText(getBaseContext(), srcError, Toast.LENGTH_SHORT).show();
							}
							else if (search_err.equals("null")){
								for(int i = 0; i < rstList.length; i++){
					    			srcRst.addView(rstList[i]);
					    		}
								// Loading page one clears the new-message hint.
								if(page == 1) MessageActivity.SetMsgNewHint("ok_none");
								page++;
								isLoading = false;
							}
							else if(search_err.equals("need_login")){
								DT.LogoutMM(act);
							}
							else {
								Toast.makeText(getBaseContext(), search_err, Toast.LENGTH_SHORT).show(); 
							}
							// Clearing thread leaves later timeouts and onDestroy with no worker
							// to interrupt.
							thread = null;   
						}
					});
				}
			}
		});
		thread.start();
    }
    
    public void ShowUpdateHint(){
        findViewById(R.id.newUpdate).setVisibility(View.VISIBLE);        
    }
    
    public void HideUpdateHint(){
        findViewById(R.id.newUpdate).setVisibility(View.INVISIBLE);        
    }
    
    /**
     * Twenty seconds, the time DoSearch's Timer waits before abandoning a request.
     */
    private final int TIMEOUT_MILLISECONDS = 1000 * 20;
    private boolean isTimeOut = false;
    /**
     * Starts true. DoSearch sets it again, and only the success path and the timeout clear it.
     */
    private boolean isLoading = true;
    /**
     * Appends a grey, centred loading label after any rows already shown, which is where the next
     * page will arrive.
     */
    public void AddLoading()
    {
    	tvLoading = new TextView(act);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
    	tvLoading.setPadding(0, 20, 0, 20);
    	tvLoading.setText("载入中…");
    	tvLoading.setBackgroundColor(Color.parseColor("#dddddd"));
    	tvLoading.setLayoutParams(params);
    	tvLoading.setTextColor(Color.parseColor("#aaaaaa"));
    	tvLoading.setTextSize(12);
    	tvLoading.setGravity(Gravity.CENTER);
    	srcRst.addView(tvLoading);
    }
    
    
    private String lastNoteId = "0";
    
    //显示结果
    public View SearchResultListItem(String[] _result){
    	String _avatar = _result[0];
    	String _nick = _result[1];
    	String _gender = _result[2];
    	String _location = _result[3];
    	String _age = _result[4];
    	String _conv = _result[5];
    	String _date = _result[6];
    	String _checked = _result[7];
    	String _convId = _result[8];
    	String _msgFrom = _result[9];
    	
    	LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View list = inflater.inflate(R.layout.list_template, null);
		list.setContentDescription(_convId);
		list.setTag(_convId);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 1);
		list.setLayoutParams(params);
		Drawable dr = getResources().getDrawable(R.drawable.src_list_click);
		list.setBackgroundDrawable(dr);
		
		
		
    	String AvatarPath = "avatar/" + _avatar + ".jpg";
    	
    	ImageView usrAvt = (ImageView) list.findViewById(R.id.usrAvt);
    	// Shows a placeholder until LoadAvatarImageTask sets the real bitmap. The avatar id stored
    	// as content description is later passed on to the conversation screen.
    	usrAvt.setImageDrawable(getResources().getDrawable(R.drawable.avatar_ms));
    	usrAvt.setContentDescription(_avatar);
    	new LoadAvatarImageTask().execute(_avatar, usrAvt);
		
		TextView usrNick = (TextView) list.findViewById(R.id.usrNick);
		
		if (_nick.length() == 0) _nick = "";
		else _nick = "<font color='#78b6ff'>" + _nick + "</font>";
		
		// A gender of "男" is tinted blue, any other non-empty value pink, and an empty one adds
		// nothing.
		if (_gender.equals("")) _gender = "";
		else if (_gender.equals("男")) _gender = "<font color='#1b77fd'>" + _gender + "</font>";
		else _gender = "<font color='#ff0066'>" + _gender + "</font>";
    	
    	
    	String nn = _nick + " " + _location + " " + _gender + " " + _age;
    	// Collapses the gaps left by empty parts. Nick "", location "X", gender "" and age "20"
    	// give " X  20", which becomes " X 20" and then "X 20" after trim.
    	Spanned usr = Html.fromHtml(nn.replaceAll("  ", " ").trim());
    	
    	
		usrNick.setText(usr);
		usrNick.setTag(_convId + "_A");

    	
		TextView msgTime = (TextView) list.findViewById(R.id.msgTime);
    	msgTime.setText(_date);
		msgTime.setTag(_convId + "_B");
		
		
		TextView msgBody = (TextView) list.findViewById(R.id.msgBody);
		// A conv of 【POKED】 is shown as a poke line instead of text, worded by whether the sender
		// is "我".
		if (_conv.equals("【POKED】")) msgBody.setText(_msgFrom + "：" + (_msgFrom.equals("我") ? "戳了Ta一下" : "戳了你一下"));
    	else msgBody.setText(_msgFrom + "：" + _conv);
    	ImageView imgNew = (ImageView) list.findViewById(R.id.convNewM);
    	imgNew.setTag(_convId + "_D");
    	// Only "0" counts as unread; any other value is shown as read.
    	if(_checked.equals("0")){   //0 = 未读消息
    		imgNew.setVisibility(View.VISIBLE);
    		msgBody.setTextColor(Color.parseColor("#0054b3"));
    	}
    	else{          //1 = 已读消息
    		imgNew.setVisibility(View.INVISIBLE);
    		msgBody.setTextColor(Color.parseColor("#333333"));
    	}
    	msgBody.setTag(_convId + "_C");
    	
		list.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v){
				onClickMessage(v);
			}
		});
    	
    	lastNoteId = _convId;
    	return list;
    }
    
    private String openedConvId = "";
    /**
     * Remembers the opened id for onResume and marks the row as being viewed. It then opens the
     * conversation screen by its action string, passing the id, the nick line as plain text and
     * the avatar id as extras.
     */
    public void onClickMessage(View v){
    	openedConvId = v.getContentDescription().toString();
    	v.findViewById(R.id.usrNick).setBackgroundColor(Color.parseColor("#ccdfed"));
    	v.findViewById(R.id.msgTime).setBackgroundColor(Color.parseColor("#ccdfed"));				    
		v.findViewById(R.id.msgBody).setBackgroundColor(Color.parseColor("#ccdfed"));
		((TextView)v.findViewById(R.id.msgBody)).setTextColor(Color.parseColor("#777777"));
    	Intent i = new Intent("com.renritra.dengta.ConversationActivity");
		i.putExtra("convid", v.getContentDescription().toString());
		i.putExtra("usr", ((TextView)v.findViewById(R.id.usrNick)).getText().toString());

		i.putExtra("avt", v.findViewById(R.id.usrAvt).getContentDescription().toString());

		startActivityForResult(i, MSG_CODE);
	}
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    		if(resultCode == RESULT_OK && requestCode == MSG_CODE){
    			try{
	    			View v = srcRst.findViewWithTag(data.getStringExtra("convid").toString() + "_A");
					
					v.setBackgroundColor(Color.parseColor("#eeeeee"));
				    ((TextView)srcRst.findViewWithTag(data.getStringExtra("convid").toString() + "_B")).setBackgroundColor(Color.parseColor("#eeeeee"));				    
					((TextView)srcRst.findViewWithTag(data.getStringExtra("convid").toString() + "_C")).setBackgroundColor(Color.parseColor("#eeeeee"));
					((ImageView)srcRst.findViewWithTag(data.getStringExtra("convid").toString() + "_D")).setVisibility(View.INVISIBLE);
					
					if(data.getStringExtra("replied").toString().equals("[#destroy#]")){
						//allow destroy conversation
						DestroyConversation(data.getStringExtra("convid").toString());
					}
					else if(data.getStringExtra("replied").toString().length() > 0)
					{ 
						((TextView)srcRst.findViewWithTag(data.getStringExtra("convid").toString() + "_C")).setText(data.getStringExtra("replied").toString());
					}
    			}catch(Exception ex){ex.printStackTrace();}
    		}
    } 
    
    //销毁聊天
    private String _removingConvId = "";
    /**
     * Disables the row, sends the delete in the background and fades the row to 10% opacity over
     * one second. The row is removed when the fade ends, whatever the server answers.
     */
    public void DestroyConversation(String _convId){
		_removingConvId = _convId;
		Animation myAnimation_Alpha = new AlphaAnimation(1, 0.1f);
		myAnimation_Alpha.setDuration(1000);
		// If no row carries this tag, the next line throws; onActivityResult's catch absorbs that.
		View tmpRow = srcRst.findViewWithTag(_removingConvId);
		tmpRow.setEnabled(false);
		new DeleteConvTask().execute(_convId);
		tmpRow.startAnimation(myAnimation_Alpha);
		
		myAnimation_Alpha.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationEnd(Animation animation)
			{
				// Removes the row this animation faded, even when another conversation was
				// destroyed meanwhile.
				srcRst.removeView(tmpRow);
			}

			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationStart(Animation animation) { }
		});
    }
    
    
    //删除consersation
    class DeleteConvTask extends AsyncTask<String, Void, String>{
		/**
		 * Turns any exception into a message string, so it is shown in the same way as a server
		 * error.
		 */
		protected String doInBackground(String... params) {
	         String result;
	         try {
	        	 result = DT.DeleteConversation(params[0], act);
	         } catch(Exception e) {
	        	 e.printStackTrace();
	        	 result = "网络连接已断开..";
	         }
	         return result;
		}
		
		protected void onPostExecute(String result){
			// Only "ok" is silent; anything else is shown as a long toast.
			if (!result.equals("ok")) 
				Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
		}
    }
    
    @Override
    public void onDestroy(){
    	// timer is null if no load was ever started, and the catch covers that.
    	try{timer.cancel();}catch(Exception ex){ex.printStackTrace();}
    	if(thread != null) thread.interrupt();
    	thread = null;
      	super.onDestroy();
    }
    
    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	   if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
           // Back is always consumed. A first press, or one more than 2000 ms after the last, only
           // warns and records the time. A second press within 2000 ms, for example 1500 ms later,
           // calls DT.FinishAllActivities.
           if ((System.currentTimeMillis() - exitTime) > 2000) { 
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();                                
                exitTime = System.currentTimeMillis();  
           } else {
        	   DT.FinishAllActivities();
           }
           return true; 
	   } 
	   return super.onKeyDown(keyCode, event);
	}
    
    
    @Override    
    protected void onNewIntent(Intent intent) {    
        super.onNewIntent(intent);    
        // Turns off the transition animation when onClickNav brings an existing instance back.
        overridePendingTransition(0, 0);    
    }    
    
    /* nav onclick */
    public void onClickNav(View v){
    	// The nav item's content description carries its number in decimal. 1 to 5 pick a screen,
    	// any other number does nothing, and a non-number throws NumberFormatException.
    	int tag = Integer.parseInt(v.getContentDescription().toString(),10);
    	switch(tag)
		{
			case(1):
				Intent i1 = new Intent("com.renritra.dengta.DengTaActivity");
				// REORDER_TO_FRONT reuses an instance that already exists instead of stacking a
				// new one.
				if(DengTaActivity.actExisted) i1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				startActivity(i1);
				overridePendingTransition(0, 0);
				break;

			case(2):
				Intent i2 = new Intent("com.renritra.dengta.ProfileActivity");
				if(ProfileActivity.actExisted) i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				startActivity(i2);
				overridePendingTransition(0, 0);
				break;
				
			case(3):
				Intent i3 = new Intent("com.renritra.dengta.MessageActivity");
				if(MessageActivity.actExisted) i3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				startActivity(i3);
				overridePendingTransition(0, 0);
				break;
				
			case(4):
				Intent i4 = new Intent("com.renritra.dengta.TShirtActivity");
				if(TShirtActivity.actExisted) i4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				startActivity(i4);
				overridePendingTransition(0, 0);
				break;
				
			case(5):
				Intent i5 = new Intent("com.renritra.dengta.OthersActivity");
				if(OthersActivity.actExisted) i5.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				startActivity(i5);
				overridePendingTransition(0, 0);
				break;
		}
    }
    
    //检查是否有新版本
	class CheckNewVersionTask extends AsyncTask<String, Void, String>
	{
		protected String doInBackground(String... arg0) {
			return DT.NewVersionHint(act);
		}
		
		/**
		 * An empty result shows the plain icon; any other string switches navOther to the hint
		 * icon.
		 */
		protected void onPostExecute(String result){
			ImageButton navO = ((ImageButton)act.findViewById(R.id.navOther));
			
			if(result.length() == 0) navO.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_oth_off));
			else navO.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_oth_hint));
		}
	}
	
	class LoadAvatarImageTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Takes the avatar id and the target ImageView. The local copy under Profile.AVATAR_PATH
		 * is tried first. Only on IOException is the image fetched as avatar/<id>.jpg through
		 * Remote.IMG, after which Profile.SaveUserAvatarPicture is called. The bitmap and the view
		 * travel back together in one array.
		 */
		protected Object doInBackground(Object... params) {
			Bitmap bitmap;
			ImageView usrAvt = (ImageView) params[1];
			String avatar = params[0].toString();
			String avtImgPath = "avatar/" + avatar + ".jpg";
			try{
				bitmap = DT.LocalIMG(Profile.AVATAR_PATH + params[0].toString()+".jpg");
			}catch(IOException e){
				e.printStackTrace();
				bitmap = Remote.IMG(avtImgPath);
				Profile.SaveUserAvatarPicture(avatar);
			}
			
			Object[] obj = {bitmap, usrAvt};
			return obj;
		}
		
		/**
		 * Replaces the placeholder set by SearchResultListItem with the loaded bitmap.
		 */
		protected void onPostExecute(Object object){
			Object[] obj = (Object[]) object;
			ImageView usrAvt = (ImageView) obj[1];
			Bitmap bitmap = (Bitmap) obj[0];
			usrAvt.setImageBitmap(bitmap);
		}
	}
    
}
