/*
 * Runs a keyword search screen: a query of 5 to 20 characters is sent page by page, each hit
 * becomes a tappable row in a scroll view, and scrolling near the bottom fetches the next page.
 * DoSearch runs the network call on a worker thread and races it against a 20-second Timer. Both
 * post their screen updates through one Handler, and isTimeOut plus the current-thread check
 * decide which of them may touch the screen. Static fields expose the latest instance and its
 * foreground state to other code. onResume also refreshes a new-version badge, and each row loads
 * its avatar in the background, from a local file first and from the server second.
 */
package com.renritra.dengta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DengTaActivity extends Activity 
{  
	/**
	 * Each onCreate appends its instance here, so the list holds every instance created so far.
	 */
	public static List activityList = new ArrayList();  
	public static boolean actExisted = false;
	public static boolean isRunningFront = false;
    /**
     * Latest instance created. The static SetMsgNewHint and the background tasks reach views
     * through it, so they need onCreate to have run first.
     */
    public static Activity act;
    public static ImageButton btnFil;
	private RelativeLayout nv1;private RelativeLayout nv2;
	private RelativeLayout nv3;private RelativeLayout nv4;private RelativeLayout nv5;  
	private EditText edtKey; private ImageButton btnSrc;
	private TextView txtKCnt;
    private LinearLayout srcRst;
    private View[] rstList;private TextView tvLoading;
    private ProgressDialog dialog;
    private Handler handler = new Handler();
    private JSONObject jsonSRC = null;
    private String srcKey = "";
    private String srcError = "";
    private String search_err = "";
    private final int MSG_CODE = 1;
    /**
     * Pixel slack used by scrollStop, so the next page loads slightly before the very bottom is
     * reached.
     */
    private final int BOTTOM_DISTANCE = 80;
    private final int TIMEOUT_MILLISECONDS = 20000;
    private Timer timer; private boolean isTimeOut = false;
    private Thread thread;
    /**
     * Next page number to request. It is reset to 1 by a new search and incremented only after a
     * page is shown successfully.
     */
    private int page = 1;
    /**
     * Starts true so that scrolling before the first successful search never triggers a load.
     */
    private boolean isLoading = true;
    private ScrollView scroll;
    private int notifId = 1;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dengta_activity);
        // Registers this instance before any view setup, so static callers can find it as soon as
        // possible.
        activityList.add(this); act = this; 
        actExisted = true;
        
        btnSrc = (ImageButton) findViewById(R.id.btnSearch);
        btnFil = (ImageButton) findViewById(R.id.btnFilter);
        edtKey = (EditText) findViewById(R.id.searchBox);
        srcRst = (LinearLayout) findViewById(R.id.srcResults);
        txtKCnt = (TextView) findViewById(R.id.txtKeyCount);
        
        NavigationMM();
        
        DT.EnterPressImageButton(edtKey, btnSrc);
        
        edtKey.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Counter bands match the limits in onClickSearch. For example, 3 characters show
            // "3/20" in grey, 12 show blue, and 25 show "25/20" in pink.
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            	txtKCnt.setText(s.length() + "/20");
            	if (s.length() < 5) txtKCnt.setTextColor(Color.parseColor("#999999"));
            	else if (s.length() >= 5 && s.length() <= 20) txtKCnt.setTextColor(Color.parseColor("#1b77fd"));
            	else if (s.length() > 20) txtKCnt.setTextColor(Color.parseColor("#ff0066"));
            }
        });
        
        ScrollToBottomEvent();
        StartService(); 
    }
    
    public void StartService()
    {
    	startService(new Intent(getBaseContext(), DengTaService.class));
    }
    
    public void onResume()
    {
    	// If that other activity was already created, it is moved back on top with no animation.
    	if (SuperPokerActivity.IsCreated)
    	{
	        Intent ig = new Intent("com.renritra.dengta.SuperPokerActivity");
	        ig.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        startActivity(ig);
	        overridePendingTransition(0, 0);
    	}

        isRunningFront = true;
    	// The version check runs on every return to the foreground, not only at creation.
    	new CheckNewVersionTask().execute("");
    	
        super.onResume();
    }
    
    public void onPause()
    {
    	isRunningFront = false;
    	super.onPause();
    }
    
    public static void SetMsgNewHint(String result)
    {
    	// Uses the static act, so it shows the state of the latest instance. Any result other than
    	// exactly "new" shows the off icon.
    	ImageButton navM = (ImageButton)act.findViewById(R.id.navMessage);
    	if (result.equals("new")) // 有新的咚他
    	{
    		navM.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_msg_hint));
    	}
    	else
    	{
    		navM.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_msg_off));
    	}
    }
    
    public void onClickSetFilter(View v)
    {
    	Intent i = new Intent("com.renritra.dengta.FilterActivity"); 
	    startActivity(i);
	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    public void ScrollToBottomEvent()
    {
    	scroll = (ScrollView)findViewById(R.id.scroll); 
    	scroll.setOnTouchListener(new View.OnTouchListener() {
    	   

    	    // Scroll position seen at the previous check. onTouch resets it to 0 on every touch
    	    // event.
    	    private int lastY = 0;
    	    private int touchEventId = 0x1234;

    	    private Handler handler2 = new Handler(){
    	        @SuppressLint("HandlerLeak")
				@Override
    	        public void handleMessage(Message msg) {
    	            super.handleMessage(msg);

    	            View scroller = (View) msg.obj;

    	            if (msg.what == touchEventId)
    	            {
    	                // Polls until two successive checks read the same scroll offset. For
    	                // example, if a fling is at scrollY 300 on the first check, 300 differs
    	                // from lastY 0, so lastY becomes 300 and the check repeats 5 ms later. If
    	                // the offset is still 300 then, the scroll has stopped.
    	                if (lastY == scroller.getScrollY()) {
    	                    // 滚动已停止
    	                    scrollStop(scroller);
    	                } 
    	                else 
    	                {

    	                    // 仍在滚动时，继续sendMessageDelayed
    	                    handler2.sendMessageDelayed(handler2.obtainMessage(touchEventId, scroller), 5);
    	                    lastY = scroller.getScrollY();

    	                }

    	            }

    	        }
    	};

    	@Override
    	public boolean onTouch(View v, MotionEvent event) {

    	    int eventAction = event.getAction();
    	    // Raw screen Y of the touch. It is only compared with the just-reset lastY, so any
    	    // lift with a nonzero y starts polling.
    	    int y = (int) event.getRawY();
    	    lastY = 0;

    	    switch (eventAction) {

    	    // 如果一只手指按住了屏幕
    	    case MotionEvent.ACTION_DOWN:
    	        break;
    	    // 手指拖动
    	    case MotionEvent.ACTION_MOVE:
    		    break;

    	        // 手抬起了
    	    case MotionEvent.ACTION_UP:

    	        /*
    	         * 手指离开屏幕的时候，把自己赋给Handler，间隔10 毫秒在执行
    	         */
    	        if (lastY != y) {
    	            handler2.sendMessageDelayed(handler2.obtainMessage(touchEventId, v), 10);
    	        }

    	        break;
    	    }
    	    // Returning false lets the ScrollView still handle the touch and scroll normally.
    	    return false;
    	}

    	// Bottom test: content height must be at most viewport height plus scrollY plus 80. For
    	// example, content 2000 with viewport 1000 loads at scrollY 920 or more. page > 1 means at
    	// least one page was already shown for the current key.
    	private void scrollStop(Object view) {
    		// 滚到底部时加载下一页
    		if (scroll.getChildAt(0).getMeasuredHeight() <= scroll.getHeight() + scroll.getScrollY() + BOTTOM_DISTANCE)
    		{
    			if (!isLoading && page > 1) DoSearch();
    		}
    		scroll.getScrollY();

    	}
    	}); 
    }
    
    public void NavigationMM()
    {
    	// 咚他 //
    	nv1 = (RelativeLayout) findViewById(R.id.nav1);
    	// 我的 //
    	nv2 = (RelativeLayout) findViewById(R.id.nav2);
    	// Each item's contentDescription carries its numeric index, which onClickNav parses.
    	nv2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onClickNav(v); }
		});
    	// 消息 //
    	nv3 = (RelativeLayout) findViewById(R.id.nav3);
    	nv3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onClickNav(v); }
		});
    	nv4 = (RelativeLayout) findViewById(R.id.nav4);
    	nv4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onClickNav(v); }
		});
    	// 其它 //
    	nv5 = (RelativeLayout) findViewById(R.id.nav5);
    	nv5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onClickNav(v); }
		});
    }
    
    public void onClickSearch(View v)
    {
    	// A new search restarts at page 1. It also clears isLoading so the scroll loader can work
    	// again, and locks the box until a result, a timeout or a rejection re-enables it.
    	edtKey.setEnabled(false); page = 1; isLoading = false;
    	if (page == 1) srcRst.removeAllViews();
    	srcError = ""; srcKey = edtKey.getText().toString().trim();
    	edtKey.clearFocus();
    	// Length is checked after trimming, so surrounding spaces don't count toward the 5 to 20
    	// limit.
    	if (srcKey.length() < 5) {
    		edtKey.setEnabled(true);
    		Toast.makeText(getBaseContext(), "字数太少，不少于5个字", Toast.LENGTH_SHORT).show();
    	}
    	else if (srcKey.length() > 20) {
    		edtKey.setEnabled(true);
    		Toast.makeText(getBaseContext(), "字数太多，不多于20个字", Toast.LENGTH_SHORT).show();
    	}
    	else DoSearch();
    }
    
    public void DoSearch()
    {
    	// Set first so that scroll stops during the request can't start a second DoSearch.
    	isLoading = true;	
    	// Writes the trimmed key back into the box, so the box shows exactly what is being
    	// searched, including on later pages.
    	edtKey.setText(srcKey);
    	
		// Only the first page uses a blocking dialog. Later pages rely on the tvLoading row
		// already at the end of the list.
		if (page == 1) dialog = ProgressDialog.show(this, "搜索", "正在搜索，请稍候……");
		
		// 设置超时 //
		isTimeOut = false;
		// A fresh Timer per request. The worker cancels it on completion, and the timeout task
		// cancels its own Timer after firing.
		timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run(){
				// The flag is set before the interrupt and thread is nulled afterwards, so a
				// worker finishing late fails its isTimeOut and current-thread check and leaves
				// the screen alone.
				isTimeOut = true;
				if (thread != null ) thread.interrupt();
				handler.post(new Runnable(){ 
					public void run(){
						// Undoes whichever progress indicator this page showed, mirroring the
						// success path.
						if (page == 1) dialog.dismiss();
						else srcRst.removeView(tvLoading);
						isLoading=false;thread = null; edtKey.setEnabled(true); timer.cancel();
		    			Toast.makeText(getBaseContext(), "请求超时，请重新搜索", Toast.LENGTH_SHORT).show(); 
					} 
				});
			}
		}, TIMEOUT_MILLISECONDS);
    	
    	thread = new Thread(new Runnable() { 
    		public void run()
    		{ 
    			// 获取网络数据 //
    	        try { jsonSRC = DT.SearchJSONOBJ(srcKey, page, act); }
    			catch (Exception e) { e.printStackTrace(); srcError = "网络连接已断开"; }
    	        
                // 处理数据 //
    	        if (srcError.length() == 0)
				{
					search_err = "";
					try {
						// A response counts as success only when err reads as the text "null". Any
						// other text is treated as an error code or message below.
						search_err = jsonSRC.getString("err").toString();
						// 没出错 //
						if (search_err.equals("null"))
						{
				            JSONArray objs = jsonSRC.getJSONArray("msgs");
		                    // Rows are built here on the worker and added to srcRst only inside
		                    // the posted runnable.
		                    rstList = new View[objs.length()];
		                    for (int i = 0; i < objs.length(); i++)
		                    {
		                        JSONObject obj = objs.optJSONObject(i);
		                        // Field order must match the index order read in
		                        // SearchResultListItem.
		                        rstList[i] = SearchResultListItem(new String[] { 
		                        	obj.getString("avt"), 
		                        	obj.getString("g"),
		                        	obj.getString("a"), 
		                        	obj.getString("l"),
		                        	obj.getString("uid"), 
		                        	obj.getString("mid"),
		                        	obj.getString("msg"),
		                        	obj.getString("mdt"),
		                        	obj.getString("nick") });
		                    }
						}
					} catch (JSONException e) {
						// A missing key in err, msgs or any row field lands here. It turns the
						// whole page into one error toast.
						e.printStackTrace();srcError = "数据格式错误ERR";
					}
				}

                // 操作UI //
				// A worker whose search timed out and was replaced by a newer one leaves the screen
				// and the newer timer alone.
				if (!isTimeOut && thread == Thread.currentThread())
				{
	    			// Stops the pending timeout so it can't fire after this result is shown.
	    			timer.cancel();
	    			handler.post(new Runnable(){ public void run() 
	    			{
	    				if (page == 1) dialog.dismiss();
	    				else srcRst.removeView(tvLoading);
	    				// A network or parse error takes priority over err. It is shown without
	    				// changing page.
	    				if (srcError.length() > 0) Toast.makeText(getBaseContext(), srcError, Toast.LENGTH_SHORT).show(); // 网络连接错误
	    				else if (search_err.equals("null"))
	    				{
	            			// Appends after earlier pages, because srcRst is cleared only by
	            			// onClickSearch.
	            			for (int i=0;i<rstList.length; i++) srcRst.addView(rstList[i]);

	            			// 载入中提示 //
	            			tvLoading = new TextView(act);
	            			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	            			tvLoading.setPadding(0, 20, 0, 20);
	            			tvLoading.setText("载入中…");
	            			tvLoading.setBackgroundColor(Color.parseColor("#eeeeee"));
	            			tvLoading.setLayoutParams(params);
	            			tvLoading.setTextColor(Color.parseColor("#aaaaaa"));
	            			tvLoading.setTextSize(12);
	            			tvLoading.setGravity(Gravity.CENTER);
	            			// This row is removed again when the next page finishes or times out.
	            			srcRst.addView(tvLoading);
	            			// Advancing page here also arms scrollStop, whose page > 1 test now
	            			// passes.
	            			page++;isLoading=false;
	    				}
	    				else if (search_err.equals("need_login")) 
	    					DT.LogoutMM(act);
				    	else if (page == 1 && search_err.indexOf("没找到") == 0) // 第一页没找到数据才提示，其它页数没有就不提示了
				    		Toast.makeText(getBaseContext(), search_err, Toast.LENGTH_SHORT).show();
				    	else if (search_err.indexOf("没找到") != 0) Toast.makeText(getBaseContext(), search_err, Toast.LENGTH_SHORT).show();
				    	// Runs after every outcome, so the box is unlocked whether or not results
				    	// arrived.
				    	edtKey.setEnabled(true);
	    			} });
				}
    		}});
    	
    	// 启动
    	thread.start();
    }

    /****************************** 搜索结果列表 开始 ******************************/
    // (头像, 性别, 年龄, 地点, 用户ID, 搜索结果ID, 内容, 日期, 昵称)
    public View SearchResultListItem(String[] _result)
    {
    	// Indexes 0 to 8 follow the order in the comment above this method.
    	String _avatar = _result[0];
    	String _gender = _result[1];
    	String _age = _result[2];
    	String _location = _result[3];
    	String _userId = _result[4];
    	String _msgId = _result[5];
    	String _msg = _result[6];
    	String _msgDate = _result[7];
    	String _nick = _result[8];

    	// 资料框和留言框
        LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View list = inflater.inflate(R.layout.list_template, null);
        // Builds the key "msgId_userId", for example "42_7". onClickMessage sends it as mid_uid,
        // and onActivityResult looks the row up with it.
        list.setContentDescription(_msgId + "_" + _userId); // 记录消息ID和用户ID
        list.setTag(_msgId + "_" + _userId); // 记录消息ID和用户ID
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,0,0,1);
            list.setLayoutParams(params);

    	// 设置给列表
        Drawable dr = getResources().getDrawable(R.drawable.src_list_click);
        list.setBackgroundDrawable(dr);

        // 头像 //
        String imgPath = "avatar/" + _avatar + ".jpg";
        ImageView usrAvt = (ImageView)list.findViewById(R.id.usrAvt);
        // 显示默认头像
       	usrAvt.setImageDrawable(getResources().getDrawable(R.drawable.avatar_ms));
       	// Holds the avatar id, which onClickMessage forwards as the "avt" extra.
       	usrAvt.setContentDescription(_avatar);
       	new LoadAvatarImageTask().execute(_avatar, usrAvt);
       	
    	// 昵称、城市、性别、年龄
        TextView usrNick = (TextView)list.findViewById(R.id.usrNick);
        if (_nick.length() == 0)
        	_nick = "";
        else
        	_nick = "<font color='#78b6ff'>" + _nick + "</font>";
        
        if (_gender == "")
        	_gender = "";
    	else if (_gender.equals("男"))
    		_gender = "<font color='#1b77fd'>" + _gender + "</font>";
    	else
    		_gender = "<font color='#ff0066'>" + _gender + "</font>";
        // Empty parts leave double spaces, which are then collapsed and trimmed. For example, no
        // nick, location "X", no gender and age "20" give " X  20", which becomes "X 20".
        String nn = _nick + " " + _location + " " + _gender + " " + _age;
        Spanned usr = Html.fromHtml(nn.replaceAll("  ", " ").trim());
        usrNick.setText(usr);
        // The _A, _B and _C suffixes, for example "42_7_A", let onActivityResult find each text
        // view of a row.
        usrNick.setTag(_msgId + "_" + _userId + "_A"); // 记录消息ID和用户ID

    	// 日期
        TextView msgTime = (TextView)list.findViewById(R.id.msgTime);
        msgTime.setText(_msgDate);
        msgTime.setTag(_msgId + "_" + _userId + "_B"); // 记录消息ID和用户ID

    	// 内容
        TextView msgBody = (TextView)list.findViewById(R.id.msgBody);
        msgBody.setText(_msg);
        msgBody.setTag(_msgId + "_" + _userId + "_C"); // 记录消息ID和用户ID
        
    	// 列表项目的点击事件
        list.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onClickMessage(v); }
		});
        
        return list;
    }

	public void onClickMessage(View v)
	{
		// After a reply, onActivityResult replaces the row's key with "replied", so a second tap
		// is refused here.
		if (v.getContentDescription().equals("replied")) // 检查是否已经回应过
		{
			Toast.makeText(getBaseContext(), "您已经回应过此消息", Toast.LENGTH_SHORT).show();
		}
		else
		{
	    	// Highlights the opened row. onActivityResult resets the colour only on RESULT_OK.
	    	v.findViewById(R.id.usrNick).setBackgroundColor(Color.parseColor("#ccdfed"));
	    	v.findViewById(R.id.msgTime).setBackgroundColor(Color.parseColor("#ccdfed"));
	    	v.findViewById(R.id.msgBody).setBackgroundColor(Color.parseColor("#ccdfed"));
	    	((TextView)v.findViewById(R.id.msgBody)).setTextColor(Color.parseColor("#777777"));
			Intent i = new Intent("com.renritra.dengta.WordDetailActivity");
			String mid_uid = v.getContentDescription().toString();
			i.putExtra("mid_uid", mid_uid);
			// The detail screen receives the displayed, already-formatted text, not the raw
			// fields.
			i.putExtra("misc", ((TextView)v.findViewById(R.id.usrNick)).getText().toString());
			i.putExtra("msgdt", ((TextView)v.findViewById(R.id.msgTime)).getText().toString());
			i.putExtra("msg", ((TextView)v.findViewById(R.id.msgBody)).getText().toString());
			i.putExtra("avt", v.findViewById(R.id.usrAvt).getContentDescription().toString());
			startActivityForResult(i, MSG_CODE);
		}
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// 回复失败时不需要变化颜色 //
    	if (resultCode == Activity.RESULT_OK && requestCode == MSG_CODE)
    	{
	    	// Needs the "mid_uid" extra, and later "replied", in the returned intent. Each tagged
	    	// view is expected to exist in srcRst.
	    	String mid_uidA = data.getStringExtra("mid_uid").toString() + "_A";
	    	TextView tvA = (TextView)srcRst.findViewWithTag(mid_uidA);
	    	tvA.setBackgroundColor(Color.parseColor("#eeeeee"));  
	    	String mid_uidB = data.getStringExtra("mid_uid").toString() + "_B";
	    	TextView tvB = (TextView)srcRst.findViewWithTag(mid_uidB);
	    	tvB.setBackgroundColor(Color.parseColor("#eeeeee"));
	    	String mid_uidC = data.getStringExtra("mid_uid").toString() + "_C";
	    	TextView tvC = (TextView)srcRst.findViewWithTag(mid_uidC);
	    	tvC.setBackgroundColor(Color.parseColor("#eeeeee"));
	    	if (data.getStringExtra("replied").toString().equals("1"))
	    	{
	    		String mid_uid = data.getStringExtra("mid_uid").toString();
	    		View rlA = srcRst.findViewWithTag(mid_uid);
		    	// Overwrites the row's key, so this row can no longer be found by mid_uid
		    	// afterwards.
		    	rlA.setContentDescription("replied");
	    		tvC.setTextColor(Color.parseColor("#0c57b0"));
	    	}
    	}
    }
    /****************************** 搜索结果列表 结束 ******************************/

    // 返回键两次退出时候    
    private long exitTime = 0;    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {    	    
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) 
        {      
            // exitTime starts at 0, so the first press always shows the hint. For example, a
            // second press 1500 ms after the hint exits, while one 2500 ms after shows the hint
            // again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) 
            {    
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();    
                exitTime = System.currentTimeMillis();    
            } 
            else 
            {  
            	DT.FinishAllActivities(); // 退出程序  
            } 
            // Consumes every back press, so the activity is never closed by the default back
            // handling.
            return true;     
        }    
        return super.onKeyDown(keyCode, event);    
    }
    
	protected void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent); 
	    overridePendingTransition(0, 0);
	}
	
	/** 点击导航 **/
    public void onClickNav(View v)
	{
    	// Tags are parsed in base 10. Values outside 1 to 5 do nothing, and non-numeric text
    	// throws NumberFormatException.
    	int tag = Integer.parseInt(v.getContentDescription().toString(), 10);
    	switch (tag)
    	{
    	case 1:
            Intent i = new Intent("com.renritra.dengta.DengTaActivity"); 
            // The reorder flag brings an existing instance forward instead of stacking a new one.
            // It is set only when that screen's actExisted flag is true.
            if (DengTaActivity.actExisted) i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            overridePendingTransition(0, 0);
    		break;
    	case 2:
            Intent i2 = new Intent("com.renritra.dengta.ProfileActivity"); 
            if (ProfileActivity.actExisted) i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i2);
            overridePendingTransition(0, 0);
    		break;
    	case 3:
            Intent i3 = new Intent("com.renritra.dengta.MessageActivity"); 
            if (MessageActivity.actExisted) i3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i3);
            overridePendingTransition(0, 0);
    		break;
    	case 4:
            Intent i4 = new Intent("com.renritra.dengta.TShirtActivity"); 
            if (TShirtActivity.actExisted) i4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i4);
            overridePendingTransition(0, 0);
    		break;
    	case 5:
            Intent i5 = new Intent("com.renritra.dengta.OthersActivity"); 
            if (OthersActivity.actExisted) i5.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i5);
            overridePendingTransition(0, 0);
    		break;
    	}
	}
    
    // 获取新版本信息线程 //
    class CheckNewVersionTask extends AsyncTask<String, Void, String> 
    {
        protected String doInBackground(String... chk)
        {
        	// Runs off the UI thread. An empty result means there is no new version.
        	return DT.NewVersionHint(DengTaActivity.act);
        }

        protected void onPostExecute(String result)
        {
        	// Looks up the icon through the static act, not through the instance that started the
        	// task.
        	ImageButton navO = (ImageButton)DengTaActivity.act.findViewById(R.id.navOther);
        	if (result.length() == 0) // 没有新版本提示
        	{
        		navO.setImageDrawable(DengTaActivity.act.getBaseContext().getResources().getDrawable(R.drawable.nav_oth_off));
        	}
        	else
        	{
        		// 有新版本提示
        		navO.setImageDrawable(DengTaActivity.act.getBaseContext().getResources().getDrawable(R.drawable.nav_oth_hint));	
        	}
        }
    }
    
    // 取回头像 //
    class LoadAvatarImageTask extends AsyncTask<Object, Void, Object> 
    {
        protected Object doInBackground(Object... params)
        {
        	Bitmap bitmap;
        	// params is (avatar id, ImageView), as passed from SearchResultListItem.
        	ImageView usrAvt = (ImageView)params[1];
            String avatar = params[0].toString();
            String avtImgPath = "avatar/" + avatar + ".jpg";
           
        	// The local cache is tried first. An IOException switches to the server image and then
        	// calls Profile.SaveUserAvatarPicture for that id.
        	try { bitmap = DT.LocalIMG(Profile.AVATAR_PATH + params[0].toString() + ".jpg"); }
			catch (IOException e) 
			{
				e.printStackTrace();
				// 如果从本地加载头像失败，就从远程采集
				bitmap = Remote.IMG(avtImgPath); 
            	Profile.SaveUserAvatarPicture(avatar);
			}
        	
        	// Returns the bitmap together with its target view, because onPostExecute gets only
        	// this one object.
        	Object[] obj = {bitmap, usrAvt};
        	return obj;
        }

        protected void onPostExecute(Object object)
        {
        	Object[] obj = (Object[])object;
        	ImageView usrAvt = (ImageView)obj[1];
        	Bitmap bitmap = (Bitmap)obj[0];
        	// Runs on the UI thread, replacing the default avatar set when the row was built.
        	usrAvt.setImageBitmap(bitmap);
        }
    }

}
