/*
 * Shows one conversation as a scrolling list of message rows: it loads older pages on demand,
 * polls for new messages and sends typed messages. onCreate wires the views and starts the first
 * page load. LoadSpeakings and LoadNewSpeaks each run a worker thread guarded by a timeout Timer,
 * and post the rows they build to the main thread. Older pages go on top; polled rows go at the
 * bottom. SpeakingsListItem builds every row and moves the cursors lastSpeakId and firstSpeakId
 * that the two requests pass on. The back, block and pause paths stop the timers and threads and
 * return the conversation id as the result, but only once backCanSet is true.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends Activity
{
 // PubVar and Const
 public static Activity act = null;
 /**
  * Set true in onCreate and set false by the exit paths and onDestroy.
  */
 public static boolean speakCreated = true;
 private LinearLayout srcRst;
 private LinearLayout avtB;
 private ImageView bAvt;
 /**
  * Both handlers are created with the activity on the main thread, so everything posted to them
  * runs on the UI thread.
  */
 private Handler handler = new Handler();
 private Handler handlerX = new Handler();
 private String convId = "";
 private TextView userInfo;
 private String avtpath = "";
 private ImageView uAvt;
 private String usrSum = "";
 private Button btnSend;
 private Thread thread;
 private Thread threadX;
 private Timer timer;
 private Timer timerNewMsg;
 private Timer timerX;
 /**
  * Written and read by the page-load worker only; jsonCONVSX plays the same role for the poll
  * worker.
  */
 private JSONObject jsonCONVS = null;
 private JSONObject jsonCONVSX = null;
 private EditText ipt;
 private TextView wc;
 private ImageView back1;
 private ImageView destr;
 private ScrollView scroll;
 private TextView tvLoading;
 private int notifId = 1;
 /**
  * 20 s timeout per request.
  */
 private final int TIMEOUT_MILLISECONDS = 20*1000;
 /**
  * Used as both the first delay and the period of the poll timer, so a poll is attempted every
  * second once the first page is shown.
  */
 private final int REFRESH_CYCLE = 1*1000;
 private long t1;
 private long t2;
 private long t3;
 private boolean isTimeOut = false;
 private boolean isTimeOutX = false;
 /**
  * The newest row's text with a speaker prefix; it is returned as the "replied" extra on back.
  */
 private String lastWords = "";
 /**
  * Cursor passed to the older-page request; it stays "0" until a page has been built.
  */
 private String lastSpeakId = "0";
 /**
  * Cursor passed to the poll request; it holds the first row of the first page, then each polled
  * row in turn.
  */
 private String firstSpeakId = "0";
 /**
  * Filled by a worker thread and consumed by the runnable that worker posts; rstListX is the
  * poll's counterpart.
  */
 private View[] rstList;
 private View[] rstListX;
 /**
  * Set from a caught exception; search_err instead holds the server's "err" field, where the text
  * "null" means success.
  */
 private String srcError = "";
 private String search_err = "";
 private String srcErrorX = "";
 private String search_errX = "";
 /**
  * Cleared only on a successful page or a timeout, so after an error result the top-scroll trigger
  * stays blocked.
  */
 private boolean isLoading = true;
 private boolean firstTimeLoaded = false;
 /**
  * Becomes true once the first page load finishes with any outcome or times out; before that,
  * back, pause and block do nothing.
  */
 private boolean backCanSet = false;
 /**
  * True while a poll is in flight, so timer ticks skip; onDestroy also sets it so that pending
  * ticks stay idle.
  */
 private boolean isLoadingNewMsg = false;
 
 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.conversation_activity);
  
  // Initialization
  DengTaService.isOnTalking = true;
  ConversationActivity.act = this;
  srcRst = (LinearLayout) findViewById(R.id.srcResults);
  avtB = (LinearLayout) findViewById(R.id.avtBig);
  bAvt = (ImageView) findViewById(R.id.bigAVT);
  // Intent extras "convid", "avt" and "usr" supply the conversation id, an avatar value and the
  // header text.
  convId = getIntent().getStringExtra("convid");
  avtpath = getIntent().getStringExtra("avt");
  usrSum = getIntent().getStringExtra("usr");
  btnSend = (Button) findViewById(R.id.btnSend);
  ipt = (EditText) findViewById(R.id.iptBox);
  DT.EnterPressButton(ipt, btnSend);
  wc = (TextView) findViewById(R.id.wordCount);
  userInfo = (TextView) findViewById(R.id.userInfo);
  back1 = (ImageView) findViewById(R.id.backto1);
  destr = (ImageView) findViewById(R.id.destroy);
  userInfo.setText(usrSum);
 
  ConversationActivity.speakCreated = true;
  // Registers this activity in the shared list kept by DengTaActivity.
  DengTaActivity.activityList.add(this);
  this.scroll = (ScrollView) findViewById(R.id.scroll);
  this.avtB.setOnClickListener(new View.OnClickListener() {  
   @Override
   public void onClick(View v)
   {
    // This hides the enlarged-avatar overlay and drops its bitmap.
    avtB.setVisibility(View.INVISIBLE);
    bAvt.setImageBitmap(null);
   }
  });
  
  // Run
  this.InputCalculation();
  this.ScrollToTopEvent();
  this.LoadSpeakings();
  this.DestrAndBack();
 }
 
 @Override
 public void onResume()
 {
  DengTaService.isOnTalking = true;
  // Deferred through ScrollToBottom's post, so it runs after the pending layout pass.
  this.ScrollToBottom();
  super.onResume();
 }
 
 @Override
 public void onPause()
 {
  DengTaService.isOnTalking = false;
  // Leaving the screen for any reason finishes the activity with a result once backCanSet is true.
  this.onClickBack2();
  super.onPause();
 }
 
 public void DestrAndBack()
 {
  this.back1.setOnClickListener(new View.OnClickListener()
  {
   @Override
   public void onClick(View v)
   {
    onClickBack(v);
   }});
  this.destr.setOnClickListener(new View.OnClickListener()
  {
   @Override
   public void onClick(View v)
   {
    onClickDestroy(v);
   }});
 }

 public void InputCalculation()
 {
  this.ipt.addTextChangedListener(new TextWatcher()
  {
   @Override
   public void afterTextChanged(Editable arg0){}

   @Override
   public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count)
   {
    // The count includes whitespace; for example, 25 characters shows "25/20" in the third colour.
    // The three branches pick a colour for empty, within 20 and over 20.
    ConversationActivity.this.wc.setText(s.length()+"/20");
    if( s.length()<=0 )
    {
     ConversationActivity.this.wc.setTextColor(Color.parseColor("#999999"));
    }
    else if( s.length()>0 && s.length()<=20 )
    {
     ConversationActivity.this.wc.setTextColor(Color.parseColor("#1b77fd"));
    }
    else if( s.length()>20 )
    {
     ConversationActivity.this.wc.setTextColor(Color.parseColor("#ff0066"));
    }
    // Keeps the send button as tall as the input box as the box grows with its text.
    btnSend.setHeight(ipt.getHeight());
    ConversationActivity.this.ScrollToBottom();
   }
  });
 }
 
 public void ScrollToTopEvent()
 {
  this.scroll.setOnTouchListener( new View.OnTouchListener()
  {
   @Override public boolean onTouch(View v, MotionEvent event)
   {
    int eventAction = event.getAction();
    switch (eventAction)
    {
     case MotionEvent.ACTION_DOWN:  break;
     case MotionEvent.ACTION_MOVE:  scrollStop(v);  break;
     case MotionEvent.ACTION_UP:  scrollStop(v);  break;
     default:  break;
    }
    // Returning false leaves the touch unconsumed, so the ScrollView still scrolls normally.
    return false;
   }
   private void scrollStop(Object view)
   {
    // An older page is requested only at the very top, when no page load is running and the first
    // page is done.
    if( scroll.getScrollY()<=0 && !isLoading && firstTimeLoaded )
    {
     LoadSpeakings();
    }
   }
  }
  );
 }
 
 // 用得到检查更新的地方
 public void LoadNewSpeaks()
 {
  // Marked before anything starts, so ticks that arrive during this poll do nothing.
  this.isLoadingNewMsg = true;
  this.isTimeOutX = false;
  // A fresh timeout timer is made for each poll; it fires once after 20 s unless the worker
  // cancels it first.
  this.timerX = new Timer();
  this.timerX.schedule(new TimerTask()
   {
    @Override
    public void run()
    {
     // On timeout the flag makes the worker drop its result, and the posted reset clears the
     // in-flight flag so the next tick can poll again.
     ConversationActivity.this.isTimeOutX = true;
     ConversationActivity.this.timerX.cancel();
     if( ConversationActivity.this.threadX != null )
     {
      ConversationActivity.this.threadX.interrupt();
     }
     ConversationActivity.this.handlerX.post( new Runnable()
      {
       @Override
       public void run()
       {
        ConversationActivity.this.isLoadingNewMsg = false;
        ConversationActivity.this.threadX = null;
        timeoutXCount++;
        Toast.makeText(getBaseContext(), "请求超时，请检查网络", Toast.LENGTH_SHORT).show();
       }
      });
    }
   }
   , TIMEOUT_MILLISECONDS
  );
  this.threadX = null;
  this.threadX = new Thread(new Runnable()
  {
   @Override
   public void run()
   {
    srcErrorX = "";
    try
    {
     // Any exception from the request becomes one fixed message, and parsing is then skipped.
     jsonCONVSX = DT.NewSpeakingsJSONOBJ(firstSpeakId, convId, act);
    }
    catch(Exception ee)
    {
     ee.printStackTrace();
     srcErrorX = "网络连接已断开";
    }
    if( srcErrorX.length()==0 )
    {
     search_errX = "";
     try
     {
      // A missing "err" key throws JSONException and is reported like malformed data.
      search_errX = jsonCONVSX.getString("err").toString();
      if( search_errX.equals("null") )
      {
       JSONArray objs = jsonCONVSX.getJSONArray("spks");
       rstListX = new View[objs.length()];
       for( int i=0; i < objs.length(); i++)
       {
        JSONObject obj = objs.optJSONObject(i);
        String[] strPassIn = new String[6];
        strPassIn[0] = obj.getString("avt");
        strPassIn[1] = obj.getString("dat");
        strPassIn[2] = obj.getString("spk");
        strPassIn[3] = obj.getString("mine");
        strPassIn[4] = obj.getString("spkid");
        strPassIn[5] = obj.getString("chk");
        // Passing true makes each polled row update firstSpeakId and lastWords and play sound and
        // vibration.
        rstListX[i] = SpeakingsListItem(strPassIn, true);
       }
      }
     }
     catch (JSONException ex)
     {
      ex.printStackTrace();
      srcErrorX = "数据格式错误ERR";
     }
    }
    // After a timeout the result is dropped, so the timeout cleanup and the result handler do not
    // both touch the views. A worker that timed out and was replaced by a newer poll leaves that
    // poll alone.
    if( !isTimeOutX && threadX == Thread.currentThread() )
    {
     handlerX.post( new Runnable()
     {
      @Override
      public void run()
      {
       if( srcErrorX.length()>0 )
       {
        // A failure is toasted only when it differs from the previous poll's error, so a failure
        // that keeps repeating each second shows one toast.
        if( !lastErrorX.equals(srcErrorX) )
        {
         Toast.makeText(getBaseContext(), srcErrorX, Toast.LENGTH_SHORT).show();
        }
       }
       else
       {
        // "none" is a silent non-success result; "need_login" hands off to DT.LogoutMM and any
        // other value is shown as is.
        if( !search_errX.equals("null") && !search_errX.equals("none") )
        {
         if( search_errX.equals("need_login") )
         {
          DT.LogoutMM(act);
         }
         else
         {
          Toast.makeText(getBaseContext(), search_errX, Toast.LENGTH_SHORT).show();
         }
        }
        else if( search_errX.equals("null") )
        {
         for( int i=0; i < rstListX.length; i++ )
         {
          // Appended in array order at the bottom, below all existing rows.
          srcRst.addView(rstListX[i]);
         }
         ConversationActivity.this.ScrollToBottom();
        }
       }
       // Recorded after the comparison, so the next poll compares against it.
       lastErrorX = srcErrorX;
       // Clearing threadX and the in-flight flag lets the next tick start a new poll.
       if( threadX != null )
       {
        threadX.interrupt();
       }
       threadX = null;
       isLoadingNewMsg = false;
      }
     });
     try
     {
      // Cancelled only after the result is posted, so a timeout firing in between is ignored by
      // the flag check.
      ConversationActivity.this.timerX.cancel();
     }
     catch(Exception ex)
     {
      ConversationActivity.this.timerX = null;
     }
    }
   }
  });
  this.threadX.start();
 }
 /**
  * Does nothing while a poll is in flight. onDestroy cancels timerNewMsg, so no tick comes after it.
  */
 private TimerTask loadNewMsgTask = new TimerTask() {
  @Override
  public void run() {
   // Runs on the Timer thread; the poll's UI changes are posted to handlerX inside LoadNewSpeaks.
   if( !isLoadingNewMsg ) { LoadNewSpeaks(); }
  }
 };
 final Handler handlerMsg = new Handler() {
  @Override
  public void handleMessage(Message msg) {
  }
 };
 
 // 用得到上一页刷新的地方
 public void LoadSpeakings()
 {
  // The loading label sits at the top of the list, and sending is disabled until this load ends.
  this.AddLoading();
  this.btnSend.setEnabled(false);
  this.isLoading = true;
  this.isTimeOut = false;
  timer = new Timer();
  this.timer.schedule(new TimerTask()
   {
    @Override
    public void run()
    {
     // Unlike the poll timeout, this leaves firstTimeLoaded unchanged, so the first-page path can
     // still run later.
     ConversationActivity.this.isTimeOut = true;
     if( ConversationActivity.this.thread != null )
     {
      ConversationActivity.this.thread.interrupt();
     }
     ConversationActivity.this.handler.post( new Runnable()
      {
       @Override
       public void run()
       {
        btnSend.setEnabled(true);
        // Removing the label and setting backCanSet lets the user leave even though nothing
        // loaded.
        srcRst.removeView(tvLoading);
        isLoading = false;
        thread = null;
        backCanSet = true;
        timer.cancel();
        Toast.makeText(getBaseContext(), "请求超时，请返回后重新打开对话", Toast.LENGTH_SHORT).show();
       }
      });
    }
   }
   , TIMEOUT_MILLISECONDS
  );
  this.thread = null;
  this.thread = new Thread(new Runnable()
  {
   @Override
   public void run()
   {
    srcError = "";
    try
    {
     // lastSpeakId is the id of the last item of the previous page; on the first load it is still
     // "0".
     jsonCONVS = DT.SearchSpeakingsJSONOBJ(lastSpeakId, convId, act);
    }
    catch(Exception ee)
    {
     ee.printStackTrace();
     srcError = "网络连接已断开";
    }
    if( srcError.length()==0 )
    {
     search_err = "";
     try
     {
      search_err = jsonCONVS.getString("err").toString();
      if( search_err.equals("null") )
      {
       JSONArray objs = jsonCONVS.getJSONArray("spks");
       rstList = new View[objs.length()];
       for( int i=0; i < objs.length(); i++)
       {
        JSONObject obj = objs.optJSONObject(i);
        String[] strPassIn = new String[6];
        strPassIn[0] = obj.getString("avt");
        strPassIn[1] = obj.getString("dat");
        strPassIn[2] = obj.getString("spk");
        strPassIn[3] = obj.getString("mine");
        strPassIn[4] = obj.getString("spkid");
        strPassIn[5] = obj.getString("chk");
        // Passing false keeps these rows silent and lets them move lastSpeakId.
        rstList[i] = SpeakingsListItem(strPassIn, false);
       }
      }
     }
     catch (JSONException ex)
     {
      ex.printStackTrace();
      srcError = "数据格式错误ERR";
     }
    }
    // Same rule as the poll: once timed out, only the timer's cleanup runs, and a replaced worker
    // leaves the newer load alone.
    if( !isTimeOut && thread == Thread.currentThread() )
    {
     handler.post( new Runnable()
     {
      @Override
      public void run()
      {
       btnSend.setEnabled(true);
       srcRst.removeView(tvLoading);
       if( srcError.length()>0 )
       {
        Toast.makeText(getBaseContext(), srcError, Toast.LENGTH_SHORT).show();
       }
       else
       {
        if( search_err.equals("null") )
        {
         for( int i=0; i < rstList.length; i++ )
         {
          // Each row goes in at index 0, so a page [p1, p2, p3] ends up as p3, p2, p1 above the
          // older content.
          srcRst.addView(rstList[i], 0);
         }
         // Only the first successful page starts the poll timer and jumps to the bottom; later
         // pages keep the scroll position.
         if( !firstTimeLoaded )
         {
          timerNewMsg = new Timer();
          timerNewMsg.schedule(loadNewMsgTask, REFRESH_CYCLE, REFRESH_CYCLE);
          ConversationActivity.this.ScrollToBottom();
         }
         firstTimeLoaded = true;
         isLoading = false;
        }
        else if( search_err.equals("need_login") )
        {
         DT.LogoutMM(act);
        }
        else
        {
         Toast.makeText(getBaseContext(), search_err, Toast.LENGTH_SHORT).show();
        }
       }
       if( thread != null )
       {
        thread.interrupt();
       }
       thread = null;
       backCanSet = true;
      }
     });
     // Called on the worker after posting; a timeout that already fired was handled by the timer's
     // own runnable instead.
     timer.cancel();
    }
   }
  });
  this.thread.start();
 }
 
 public void ScrollToBottom()
 {
  // Posting delays the scroll until after layout, so the measured height includes rows just added.
  final Handler mHandler = new Handler();
  mHandler.post(new Runnable()
  {
   @Override
   public void run()
   {
    if( scroll != null && srcRst != null )
    {
     // For example, 1500 px of content in an 800 px viewport scrolls to 700; 600 px of content
     // gives −200, clamped to 0.
     int offset = srcRst.getMeasuredHeight() - scroll.getHeight();
     if( offset < 0 ) { offset=0; }
     scroll.scrollTo(0, offset);
    }
   }
  });
 }
 
 // 载入中
 public void AddLoading()
 {
  this.tvLoading = new TextView(ConversationActivity.act);
  RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
  this.tvLoading.setPadding(0,20,0,20);
  this.tvLoading.setText("载入中…");
  this.tvLoading.setBackgroundColor(Color.parseColor("#dddddd"));
  this.tvLoading.setLayoutParams(tParams);
  this.tvLoading.setTextColor(Color.parseColor("#aaaaaa"));
  this.tvLoading.setTextSize(12);
  this.tvLoading.setGravity(Gravity.CENTER);
  // Inserted at index 0, so it appears above the rows that the page will add.
  this.srcRst.addView(tvLoading, 0);
 }
 
 // 对话条目
 private int speaksCount = 0;
 /**
  * _result holds, in order: avatar value, time text, message text, "1" for an own message, message
  * id and a flag. _forNewMsg marks rows that come from the poll.
  */
 public View SpeakingsListItem(String[] _result, boolean _forNewMsg)
 {
  String _avatar = _result[0];
  String _time = _result[1];
  String _speaking = _result[2];
  boolean _isMine=false;
  if( _result[3].equals("1") ) { _isMine=true; } else { _isMine=false; }
  String _speakId = _result[4];
  boolean _toNotify = false;
  if( _result[5].equals("1") ) { _toNotify=true; } else { _toNotify=false; }
  
  LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  // Own messages and others' messages use different row layouts.
  View speak = inflater.inflate( _isMine ? R.layout.myconv_template : R.layout.conversation_template, null);
  ImageView usrAvt = (ImageView) speak.findViewById(R.id.usrAvt);
  if( _avatar.length() > 0 )
  {
   try
   {
    // The stored path doubles as the content description that the avatar click reloads for the
    // overlay.
    Bitmap bitmap = DT.LocalIMG( Profile.AVATAR_PATH + _avatar + ".jpg" );
    usrAvt.setContentDescription(Profile.AVATAR_PATH+_avatar+".jpg");
    usrAvt.setImageBitmap(bitmap);
   }
   catch(IOException ex)
   {
    ex.printStackTrace();
    // When the local file can't be read, the image comes from Remote.IMG with a relative path, and
    // Profile.SaveUserAvatarPicture is asked to store it.
    String avtImgPath = "avatar/"+_avatar+".jpg";
    Bitmap bmp = Remote.IMG(avtImgPath);
    usrAvt.setContentDescription(avtImgPath);
    usrAvt.setImageBitmap(bmp);
    Profile.SaveUserAvatarPicture(_avatar);
   }
  }
  else
  {
   try
   {
    // An empty avatar value shows the local own picture and sets no content description.
    Bitmap bitmap = DT.LocalIMG( Profile.AVATAR_PATH + "my_avatar.jpg" );
    usrAvt.setImageBitmap(bitmap);
   }
   catch(IOException ex)
   {
    ex.printStackTrace();
   }
  }
  if( !_isMine )
  {
   usrAvt.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     // An avatar with no stored path has nothing to enlarge.
     if( v.getContentDescription() == null ) { return; }
     // The click reloads the image from the path stored in the content description.
     ConversationActivity.this.avtB.setVisibility(View.VISIBLE);
     try
     {
      Bitmap bmpx = DT.LocalIMG( v.getContentDescription().toString() );
      ConversationActivity.this.bAvt.setImageBitmap(bmpx);
     }
     catch(IOException ioExcept)
     {
      ioExcept.printStackTrace();
     }
    }
   });
}
  TextView convTime = (TextView) speak.findViewById(R.id.convTime);
  convTime.setText(_time);
  TextView convBody = (TextView) speak.findViewById(R.id.convBody);
  // The poke marker is replaced by a phrase worded for whichever side sent it; other text is shown
  // as is.
  convBody.setText(_speaking.equals("【POKED】")?(_isMine?"戳了Ta一下":"戳了你一下"):_speaking);
  // lastWords follows the first row ever built and each row added later, whether sent or polled.
  // It is shared through MessageActivity.lastWordOfConv.
  if( speaksCount==0 || _speakId=="0" || _forNewMsg )
  {
   lastWords = ((_isMine)?"我：":"Ta：")+(_speaking.equals("【POKED】")?(_isMine?"戳了Ta一下":"戳了你一下"):_speaking);
   MessageActivity.lastWordOfConv = lastWords;
  }
  // Each row of a loaded page overwrites this, so after a page it holds the id of the page's last
  // item. The own sent row ("0") and the polled rows leave it.
  if( !_forNewMsg && !_speakId.equals("0") )
  {
   lastSpeakId = _speakId;
  }
  // The first row ever built (first item of the first page) seeds the poll cursor; after that,
  // only polled rows move it.
  if( speaksCount==0 || _forNewMsg )
  {
   firstSpeakId = _speakId;
  }
  
  if( _forNewMsg )
  {
   DT.PlaySound(act);
   DT.PlayVibrate(act);
  }
  // Counts every row built, so the speaksCount == 0 checks above are true for one row only.
  speaksCount++;
  return speak;
 }
 
 public void onClickSendWord(View v)
 {
  // The field and counter are reset before the empty check, so whitespace-only input is just
  // cleared.
  String word = this.ipt.getText().toString().trim();
  this.ipt.setText("");
  wc.setText("0/20");
  wc.setTextColor(Color.parseColor("#999999"));
  this.btnSend.setHeight(ipt.getHeight());
  if( word.length() == 0 ) { return; }
  else
  {
   Calendar cal = Calendar.getInstance();
   // Zero-pads the minute: "0"+"7" gives "07", and "0"+"42" gives "042", whose last two chars are
   // "42". The hour is not padded, as in "9:05".
   String minute = "0"+String.valueOf(cal.get(Calendar.MINUTE));
   // Empty avatar selects the own picture, "1" marks it as mine, and id "0" keeps lastSpeakId
   // unchanged.
   String[] _spkData = new String[]{"",
    String.valueOf(cal.get(Calendar.HOUR_OF_DAY))+":"+minute.substring(minute.length()-2, minute.length()),
    word,"1","0","1"}; // 参数对应SpeakingsListItem
   // The row is shown at once, before the server answers; a failed send only produces a toast.
   srcRst.addView(SpeakingsListItem(_spkData, false));
   new SaveConversationToServerTask().execute(new String[]{word, convId});
   this.btnSend.setHeight(ipt.getHeight());
   this.ScrollToBottom();
  }
 }
 
 public void onDestroy()
 {
  // Stops timer ticks that are already queued from starting another poll.
  this.isLoadingNewMsg = true;
  ConversationActivity.speakCreated = false;
  DengTaService.isOnTalking = false;
  try
  {
   // Each cancel has its own try, so a timer that was never created doesn't stop the rest of the
   // cleanup.
   timer.cancel();
   timer = null;
  }
  catch(Exception ex)
  {
   ex.printStackTrace();
  }
  try
  {
   timerX.cancel();
   timerX = null;
  }
  catch(Exception ex)
  {
   ex.printStackTrace();
  }
  try
  {
   timerNewMsg.cancel();
   timerNewMsg = null;
  }
  catch(Exception ex)
  {
   ex.printStackTrace();
  }
  if( thread != null )
  {
   thread.interrupt();
  }
  thread = null;
  if( threadX != null )
  {
   threadX.interrupt();
  }
  threadX = null;
  super.onDestroy();
 }

 public void onClickDestroy(final View v)
 {
  // Everything happens in the dialog's OK handler; cancelling the dialog leaves the conversation
  // open.
  DT.ModuleAlertOKCancel("屏蔽此人", "确定要屏蔽此人吗？屏蔽后此人对你发起的对话将不可见。你可以稍后在【设置】-【屏蔽】中解除此屏蔽。"
   , new DialogInterface.OnClickListener()
   {
    public void onClick(DialogInterface dialog, int which)
    {
     // Ignored until the first load has ended.
     if( backCanSet )
     {
         ConversationActivity.speakCreated = false;
         DengTaService.isOnTalking = false;
         try
         {
          timer.cancel();
          timer = null;
         }
         catch(Exception ex)
         {
          timer = null;
          ex.printStackTrace();
         }
         try
         {
          timerX.cancel();
          timerX = null;
         }
         catch(Exception ex)
         {
          timerX = null;
          ex.printStackTrace();
         }
         try
         {
          thread.interrupt();
          thread = null;
         }
         catch(Exception ex)
         {
          thread = null;
          ex.printStackTrace();
         }
         try
         {
          threadX.interrupt();
          threadX = null;
         }
         catch(Exception ex)
         {
          threadX = null;
          ex.printStackTrace();
         }
         Intent i=new Intent();
         i.putExtra("convid", convId);
         // A marker value takes the place of the last words, so the caller receives it under the
         // same "replied" key.
         i.putExtra("replied", "[#destroy#]");
         setResult(RESULT_OK, i);
         finish();
        }
   }
  }, v);
 }
 public void onClickBack(View v) { this.onClickBack2(); }
 public void onClickBack2()
 {
  // Same cleanup as onClickDestroy, but it returns lastWords; onPause and the back button view
  // both arrive here.
  if( backCanSet )
  {
      ConversationActivity.speakCreated = false;
      DengTaService.isOnTalking = false;
      try
      {
       timer.cancel();
       timer = null;
      }
      catch(Exception ex)
      {
       timer = null;
       ex.printStackTrace();
      }
      try
      {
       timerX.cancel();
       timerX = null;
      }
      catch(Exception ex)
      {
       timerX = null;
       ex.printStackTrace();
      }
      try
      {
       thread.interrupt();
       thread = null;
      }
      catch(Exception ex)
      {
       thread = null;
       ex.printStackTrace();
      }
      try
      {
       threadX.interrupt();
       threadX = null;
      }
      catch(Exception ex)
      {
       threadX = null;
       ex.printStackTrace();
      }
      Intent i=new Intent();
      i.putExtra("convid", convId);
      i.putExtra("replied", lastWords);
      setResult(RESULT_OK, i);
      finish();
     }
 }
 
 public boolean onKeyDown(int keyCode, KeyEvent event) 
 {
  // Back first closes the avatar overlay if it is open; a second press leaves. Neither branch
  // calls super.onKeyDown.
  if( keyCode == KeyEvent.KEYCODE_BACK )
  {
   if( this.backCanSet )
   {
    if( avtB.getVisibility() == View.VISIBLE )
    {
     avtB.setVisibility(View.INVISIBLE);
     bAvt.setImageBitmap(null);
     return( false );
    }
    else
    {
     ConversationActivity.speakCreated = false;
     DengTaService.isOnTalking = false;
     try
     {
      timer.cancel();
      timer = null;
     }
     catch(Exception ex)
     {
      timer = null;
      ex.printStackTrace();
     }
     try
     {
      timerX.cancel();
      timerX = null;
     }
     catch(Exception ex)
     {
      timerX = null;
      ex.printStackTrace();
     }
     try
     {
      thread.interrupt();
      thread = null;
     }
     catch(Exception ex)
     {
      thread = null;
      ex.printStackTrace();
     }
     try
     {
      threadX.interrupt();
      threadX = null;
     }
     catch(Exception ex)
     {
      threadX = null;
      ex.printStackTrace();
     }
     Intent i = new Intent();
     i.putExtra("convid", convId);
     i.putExtra("replied", lastWords);
     setResult(RESULT_OK, i);
     finish();
     return( true );
    }
   }
   // Before backCanSet the back key is not passed on, so the screen stays open while the first
   // page loads.
   return( false );
  }
  return super.onKeyDown(keyCode, event);
 }
 
 class LoadAvatarTask extends AsyncTask<Object, Void, String>
 {
  @Override
  protected String doInBackground(Object... params)
  {
   return( null );
  }
  
  @Override
  protected void onPostExecute(String result)
  {
  }
 }
 
 /**
  * The previous poll's error text, "" after a successful poll; it is compared in the poll's posted
  * runnable.
  */
 private String lastErrorX = "";
 /**
  * Incremented on the main thread by each poll timeout.
  */
 private int timeoutXCount = 0;
 class SaveConversationToServerTask extends AsyncTask<String, Void, String> {
  @Override
  protected String doInBackground(String... params)
  {
   String result = "";
   try
   {
    // params are the message text and the conversation id, in that order.
    result = DT.SpeakToServer(params[0], params[1], ConversationActivity.act);
   }
   catch( Exception ioex )
   {
    ioex.printStackTrace();
    result = "网络连接已断开";
   }
   return( result );
  }
  
  @Override
  protected void onPostExecute(String result)
  {
   btnSend.setHeight(ipt.getHeight());
   // Any result other than "ok", including the disconnect message, is shown as a long toast.
   if( !result.equals("ok") )
   {
    Toast.makeText(ConversationActivity.this.getBaseContext(), result, Toast.LENGTH_LONG).show();
   }
  }
 }
}
