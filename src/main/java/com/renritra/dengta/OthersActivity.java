/*
 * Provides a settings-style screen whose rows open other screens by intent action, whose bottom
 * bar switches tabs, and whose update row checks for a new version, then downloads and installs
 * it. CheckUpdate fetches the remote version on a worker thread and posts back to the UI through
 * handler. On confirmation, showDownloadDialog builds the progress dialog and starts
 * mdownApkRunnable. That runnable writes a .tmp file, reports through mHandler, and renames the
 * file on completion so installApk can verify its signature and launch the installer. The static
 * act, actExisted and isRunningFront fields let other classes reach this screen.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;

public class OthersActivity extends Activity {
	
	private RelativeLayout gameArea;
	private RelativeLayout setupArea;
	private RelativeLayout privArea;
	private RelativeLayout aboutArea;
	private RelativeLayout updArea;
	private Handler handler = new Handler();
	
	/**
	 * Time in ms of the last back press that showed the exit prompt; a second press within 2000 ms
	 * of it finishes every activity.
	 */
	private long exitTime = 0;
	
	private RelativeLayout nv1;
	private RelativeLayout nv2;
	private RelativeLayout nv3;
	private RelativeLayout nv4;
	private RelativeLayout nv5;
	
	/**
	 * Set true once a background check reports a new game; nothing in this class resets it.
	 */
	public  static boolean newGamesHinted = false;
	/**
	 * Written by the destroy worker thread and read by the runnable it posts; "ok" means success,
	 * and any other text is shown as a toast.
	 */
	private String destroyStr = "";
	
	/**
	 * Version digits with dots stripped. It keeps "90" until a remote check succeeds, and
	 * CheckUpdate treats "90" as the failure case. The download runnable also builds the .tmp name
	 * from it.
	 */
	private String newVersion = "90";
    private static final int DOWN_OVER = 2;
    /**
     * Set by the dialog's cancel paths on the UI thread and polled by the download loop on its
     * worker thread, hence volatile; downloadApk clears it before each start.
     */
    private volatile boolean interceptFlag;
    private Thread downLoadThread;
    private Dialog downloadDialog;
    private TextView mFileName;
	/**
	 * Total and received sizes in MB with two decimals, shown as "received/total" on DOWN_UPDATE;
	 * for example, 3,670,016 bytes formats as 3.50MB.
	 */
	private String apkFileSize;
	private String tmpFileSize;
	/**
	 * Percent computed by the worker as count / fileLength * 100; for example, 1,835,008 of
	 * 3,670,016 bytes gives 50.
	 */
	private int progress;	
    private TextView mProgressText;	
	/**
	 * Created on the UI thread, so messages the download worker sends here run where views and
	 * dialogs may be touched.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
                case DOWN_NOSDCARD:
                    downloadDialog.dismiss();
                    Toast.makeText(act, "\u65e0\u6cd5\u4e0b\u8f7d\u5b89\u88c5\u6587\u4ef6\uff0c\u8bf7\u68c0\u67e5SD\u5361\u662f\u5426\u6b63\u786e\u63d2\u5165", Toast.LENGTH_LONG).show();
                    break;	              
                case DOWN_UPDATE:
                	mProgress.setProgress(progress);
                	mProgressText.setText(new StringBuilder().append(tmpFileSize).append("/").append(apkFileSize).toString());
                	break;
                case DOWN_OVER:
                	downloadDialog.dismiss();
                	installApk();
                	break;
                default:
                    break;				
			}
		}
	};
	
    private ProgressBar mProgress;
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_NOSDCARD = 0;

    /**
     * Paths are set by the download runnable only when external storage is mounted. apkName is set
     * by CheckUpdate before the download starts.
     */
    private String savePath = "";
    private String apkFilePath = "";
    private String tmpFilePath = "";
    private String apkName = "";
	
	/**
	 * Runs on downLoadThread and talks to the UI only through mHandler messages, except in the
	 * already-downloaded branch.
	 */
	private Runnable mdownApkRunnable = new Runnable(){ 
		@Override
		public void run() {  
			try {  
                // \u5224\u65ad\u662f\u5426\u6709\u5916\u5b58(SD)\u5361
                long fileLength = 0;
                // The temporary name reuses the stripped version digits, so each version gets its
                // own partial file.
                String tmpApk = "DengTa_v" + newVersion + ".tmp"; 
                String state = Environment.getExternalStorageState();  
                // When storage is not mounted, apkFilePath stays the initial empty literal and the
                // check below sends DOWN_NOSDCARD.
                if (state.equals(Environment.MEDIA_MOUNTED)) {                	
                    savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DengTa/Update/";	//SD\u5361\u4e34\u65f6\u76ee\u5f55   
                	File file = new File(savePath);  
                    if(!file.exists()){
                    	file.mkdirs();
                    }  
                    apkFilePath = savePath + apkName;
                    tmpFilePath = savePath + tmpApk;
                }  
                
                //\u6ca1\u6709\u6302\u8f7d\u5916\u90e8\u5b58\u50a8\u8bbe\u5907  
                if(apkFilePath == null || apkFilePath == ""){  
                    mHandler.sendEmptyMessage(DOWN_NOSDCARD);
                    return;  
                }  
                
                // Same URL that showDownloadDialog displays as the file name.
                String apkUrl = getString(R.string.port_url) + "download/" + apkName;
                File ApkFile = new File(apkFilePath);  
                // An APK already saved under the final name skips the network and goes straight to
                // installation.
                if(!ApkFile.exists()){
                	File tmpFile = new File(tmpFilePath);
                	// Bytes go to the .tmp file first, so a partial download never appears under
                	// the .apk name that this check and installApk look for.
                	FileOutputStream fos = new FileOutputStream(tmpFile);
                	// Installs a thread policy on this worker thread that logs disk and network
                	// access; penaltyLog only logs, so the I/O below still proceeds.
                	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
                	StrictMode.setThreadPolicy(policy);
                	URL url = new URL(apkUrl);  
                	HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                	conn.connect(); 
                	fileLength = conn.getContentLength();  
                	InputStream is = conn.getInputStream();
                	DecimalFormat df = new DecimalFormat("0.00");
                    apkFileSize = new StringBuilder().append(df.format((float)fileLength /1024/1024)).append("MB").toString();
                	int count = 0;  
                	byte buf[]=new byte[1024];  
                	// Reads 1024-byte chunks and posts a progress update after each read; the loop
                	// stops at end of stream or once a cancel sets interceptFlag.
                	do{                      
                		int numread=is.read(buf);  
                		count += numread;
                		tmpFileSize = new StringBuilder().append(df.format((float)count /1024/1024)).append("MB").toString();
                        progress =(int)(((float)count / fileLength) * 100);
                        //\u66f4\u65b0\u8fdb\u5ea6  
                        mHandler.sendEmptyMessage(DOWN_UPDATE);  
                        // Only at end of stream is the .tmp renamed to the .apk name, and
                        // DOWN_OVER is sent only if that rename succeeds.
                        if(numread <=0){    
                            if(tmpFile.renameTo(ApkFile)){ 
	                        	mHandler.sendEmptyMessage(DOWN_OVER);  
                			}  
                			break;  
                        }             
                        fos.write(buf,0,numread);        
                	} while(!interceptFlag);
                	fos.close();
                	is.close();
                }else{
                	// Closes the dialog that showDownloadDialog opened and installs the existing
                	// file without downloading.
                	downloadDialog.dismiss();
                	installApk();
                }
            } catch(MalformedURLException e){  
                    e.printStackTrace();  
            } catch(IOException e) {  
                    e.printStackTrace();  
            }  
		}  
	};
	
	/**
	 * act holds the most recently created instance, so static and background code can reach its
	 * views. actExisted tells onClickNav to bring an existing instance forward.
	 */
	public static boolean actExisted = false;
	public static Activity act;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.others_activity);
		// Joins the shared activity list alongside the other screens.
		DengTaActivity.activityList.add(OthersActivity.this);
		act = this;
		actExisted = true;		
		NavigationMM();
		
		gameArea = (RelativeLayout)this.findViewById(R.id.gameArea);
		gameArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row starts its screen by an action string with a left-slide transition.
				Intent i = new Intent("com.renritra.dengta.GamesActivity");
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);	        	
			}
		});
		
		setupArea = (RelativeLayout)this.findViewById(R.id.setupArea);
		setupArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent("com.renritra.dengta.SetupActivity");
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);	     
			}
		});
		
		privArea = (RelativeLayout)this.findViewById(R.id.privArea);
		privArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent("com.renritra.dengta.TermsOfUseActivity");
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);	     
			}
		});
		
		aboutArea = (RelativeLayout)this.findViewById(R.id.aboutArea);
		aboutArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent("com.renritra.dengta.AboutActivity");
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);	     
			}
		});
		
		updArea = (RelativeLayout)this.findViewById(R.id.updateArea);
		updArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckUpdate();
			}
		});		 
	}
	
    @Override  
    public void onResume() {   
    	// Every return to the foreground reruns the badge check, so the update and game badges
    	// reflect the latest server answer.
    	isRunningFront = true;
    	new CheckNewVersionTask().execute(""); 
    	super.onResume(); 	
    }
    
    public static boolean isRunningFront = false;
    
    @Override  
    public void onPause() {   
    	isRunningFront = false;
    	super.onPause();
    }
    
    @Override
	public void onDestroy() {
    	super.onDestroy();
	}
    
    /**
     * doInBackground runs DT.NewVersionHint off the UI thread, and onPostExecute applies the
     * result on the UI thread. The result is searched for substrings: one containing both "new"
     * and "game", in any order, shows both badges. Views are looked up through the static act, not
     * the outer instance.
     */
    class CheckNewVersionTask extends AsyncTask<String, Void, String> {                
    	
        @Override
        protected String doInBackground(String... arg0) {
            return DT.NewVersionHint(act);
        }

        @Override
        protected void onPostExecute(String result) {
        	//UPD
			ImageView updNew = (ImageView)act.findViewById(R.id.updNew);
        	if(result.indexOf("new")!=-1){
        		updNew.setVisibility(View.VISIBLE);
        	}else{
        		updNew.setVisibility(View.INVISIBLE);
        	}
            
            //GAM
			ImageView gamNew = (ImageView)act.findViewById(R.id.gameNew);
			if(result.indexOf("game")!=-1){
			   newGamesHinted = true;
			   gamNew.setVisibility(View.VISIBLE);
			}else{
			   gamNew.setVisibility(View.INVISIBLE);
			}
            
        }
    }
	
	/**
	 * Static so other classes can switch the message tab icon on whatever instance act points to.
	 * Only an exact "new" shows the hint icon; any other string shows the off icon.
	 */
	public static void SetMsgNewHint(String result){
		ImageButton navM = (ImageButton)act.findViewById(R.id.navMessage);
	    if(result.equals("new")){
		   navM.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_msg_hint));
	    }else{
		   navM.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_msg_off));	   			
	    }			
	}
	
	
	//\u5e95\u90e8\u8df3\u8f6c
	public void NavigationMM(){
		// nav1 to nav4 all route to onClickNav, which reads the tab number from each view's
		// content description; nv5 is looked up but gets no listener here.
		nv1=(RelativeLayout)findViewById(R.id.nav1);
		nv1.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		       onClickNav(v);
		     }
		  });

		nv2 = (RelativeLayout)findViewById(R.id.nav2);
		nv2.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		       onClickNav(v);
		     }
		  });
		  
		nv3 = (RelativeLayout)findViewById(R.id.nav3);
		nv3.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		       onClickNav(v);
		     }
		  });
		
		nv4 = (RelativeLayout)findViewById(R.id.nav4);
		nv4.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		       onClickNav(v);
		     }
		  });		
		
		nv5 = (RelativeLayout)findViewById(R.id.nav5);
	}
	
	//\u4e24\u79d2\u5185\u518d\u6309\u8fd4\u56de\u952e\u9000\u51fa\u7a0b\u5e8f
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here rather than finishing only this screen. For example, presses at 0
		// ms and 1500 ms close every activity, while presses at 0 ms and 2500 ms just show the
		// prompt again.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				DT.FinishAllActivities();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//\u5207\u6362\u65f6\u4e0d\u663e\u793a\u52a8\u753b
    @Override
	protected void onNewIntent(Intent intent) {		
		super.onNewIntent(intent);
		// Reached when a tab brings this existing instance forward with REORDER_TO_FRONT; zero
		// animations make the tab switch instant.
		overridePendingTransition(0,0);
    }
	
	/**
	 * The tab number is the view's contentDescription parsed in base 10; a non-numeric description
	 * makes parseInt throw NumberFormatException. When a target screen's static actExisted is
	 * true, FLAG_ACTIVITY_REORDER_TO_FRONT brings the existing instance forward instead of
	 * creating another.
	 */
	public void onClickNav(View v){
	    String result = v.getContentDescription().toString();
	    int tag = Integer.parseInt(result,10);
	    switch(tag) {	
		    case 1:  
			    Intent i1 = new Intent("com.renritra.dengta.DengTaActivity");
			    if(DengTaActivity.actExisted==true){
			    	i1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    }
			    startActivity(i1);
			    overridePendingTransition(0,0);
		        break;  
		    case 2:  
			    Intent i2 = new Intent("com.renritra.dengta.ProfileActivity");
			    if(ProfileActivity.actExisted==true){
			    	i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    }			    
				startActivity(i2);
			    overridePendingTransition(0,0);
		        break;  
		    case 3:  
			    Intent i3 = new Intent("com.renritra.dengta.MessageActivity");
			    if(MessageActivity.actExisted==true){
			    	i3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    }			    
			    startActivity(i3);
			    overridePendingTransition(0,0);
		        break;  			          
		    case 4:  
			    Intent i4 = new Intent("com.renritra.dengta.TShirtActivity");
			    if(TShirtActivity.actExisted==true){
			    	i4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    }			    
			    startActivity(i4);
			    overridePendingTransition(0,0);
		        break; 		
		    case 5:  
			    Intent i5 = new Intent("com.renritra.dengta.OthersActivity");
			    // Uses this class's own flag, so tapping this screen's tab brings it forward
			    // rather than stacking a copy.
			    if(actExisted==true){
			    	i5.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    }			    
			    startActivity(i5);
			    overridePendingTransition(0,0);
		        break; 	
		    default:  
		        break;  		    		
	    }		
	}

	
	/**
	 * Only the confirm listener starts DoDestroyAccount; the clicked view is passed on to
	 * DT.ModuleAlertOKCancel.
	 */
	public void onClickLogout(View v){
		DT.ModuleAlertOKCancel("\u9500\u6bc1\u8d26\u6237","\u786e\u5b9a\u8981\u9500\u6bc1\u5f53\u524d\u8d26\u6237\u5417\uff1f\u6b64\u64cd\u4f5c\u662f\u4e0d\u53ef\u9006\u7684\uff0c\u4e0e\u6b64\u8d26\u6237\u4fe1\u606f\u6709\u5173\u7684\u6570\u636e\u5c06\u5168\u90e8\u9500\u6bc1\u3002", new DialogInterface.OnClickListener(){

            @Override
			public void onClick(DialogInterface arg0, int arg1) {

            		DoDestroyAccount();
            }
		}, v);
	}
	
	/**
	 * Shows a progress dialog, calls Login.DoDestroy on a new thread, then posts back through
	 * handler, which was created on the UI thread, to dismiss the dialog and act on destroyStr.
	 */
	public void DoDestroyAccount(){ 
		   final ProgressDialog dialog = ProgressDialog.show(OthersActivity.this, "\u9500\u6bc1\u8d26\u6237", "\u6b63\u5728\u9500\u6bc1\u8d26\u6237\uff0c\u8bf7\u7a0d\u5019\u2026\u2026");
		   new Thread(new Runnable(){
		   public void run() {
				destroyStr = "";
				try {
					   destroyStr = Login.DoDestroy(act); //\u6ce8\u9500
				} catch (Exception e) {
					   e.printStackTrace();
					   // Any exception becomes a fixed message, so the posted runnable always has
					   // a non-null string to compare and show.
					   destroyStr = "\u7f51\u7edc\u8fde\u63a5\u5df2\u65ad\u5f00DA";
				}
				handler.post(
				new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						// On success the stored identity and uuid are overwritten with empty text,
						// and the cover screen starts before every activity is finished.
						if(destroyStr.equals("ok")){ //\u9500\u6bc1\u6210\u529f
					       DT.StoreTextFileLocally("useridentity","",act);
						   DT.StoreTextFileLocally("uuid","",act);
						   startActivity(new Intent(act, CoverActivity.class));
						   overridePendingTransition(0,0);
						   DT.FinishAllActivities();
						}else{  //\u9500\u6bc1\u5931\u8d25
							   Toast.makeText(act.getBaseContext(), destroyStr, Toast.LENGTH_SHORT).show();
						}
					}
				});
		   }
		   }).start(); 
	}
	
	/**
	 * Dots are stripped so versions compare as integers; for example, 1.2.0 becomes 120 and 1.3.0
	 * becomes 130, and 120 < 130 offers the download. If DT.CheckNewVersion throws, newVersion
	 * keeps its previous value.
	 */
	public void CheckUpdate(){ 
		final ProgressDialog dialog = ProgressDialog.show(OthersActivity.this, "\u68c0\u67e5\u65b0\u7248\u672c", "\u6b63\u5728\u68c0\u67e5\u65b0\u7248\u672c\uff0c\u8bf7\u7a0d\u5019\u2026\u2026");
		new Thread(new Runnable(){
		public void run() {
				try {
					newVersion = DT.CheckNewVersion().toString().replaceAll("\\.", "");
				} catch (Exception e) {
					 e.printStackTrace();
				}
			    handler.post(
			    new Runnable() {
			    	@Override
			    	public void run() {
				        dialog.dismiss();
				        String currVersion = DT.VersionName(act).toString().replaceAll("\\.", "");
				        if(Integer.parseInt(currVersion,10) < Integer.parseInt(newVersion,10) && !newVersion.equals("90")){ //\u6709\u65b0\u7248\u672c
				           // Set before the confirmation, so the dialog's file label and the
				           // download runnable both use this name.
				           apkName = "DengTa_v" + newVersion + ".apk";					   
						   DT.ModuleAlertOKCancel("\u63d0\u793a","\u6709\u65b0\u7248\u672c\uff0c\u662f\u5426\u4e0b\u8f7d\u5e76\u5b89\u88c5\uff1f", new DialogInterface.OnClickListener(){
			                    @Override
			                    public void onClick(DialogInterface arg0, int arg1) {
			                    	showDownloadDialog();
			                    }
			                  }, updArea);						   						   
					    }else if(newVersion.equals("90")){
					    	DT.Alert("\u63d0\u793a", "\u65e0\u6cd5\u83b7\u53d6\u7248\u672c\u4fe1\u606f\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc", updArea);
					    }else{
					    	DT.Alert("\u63d0\u793a", "\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c", updArea);
					    }
			    	}
			    });
		}
		}).start(); 
	}
	
	/**
	 * The Cancel button and the back-key cancel both set interceptFlag, which the worker checks
	 * after each chunk. Outside touches are disabled, so the dialog closes only through these
	 * paths or the worker's messages.
	 */
	private void showDownloadDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(act);  
        builder.setTitle("\u6b63\u5728\u4e0b\u8f7d\u65b0\u7248\u672c");  
  
        final LayoutInflater inflater = LayoutInflater.from(act);  
        View v = inflater.inflate(R.layout.update_progress, null);  
        mProgress = (ProgressBar)v.findViewById(R.id.update_progress);  
        mProgressText = (TextView)v.findViewById(R.id.update_progress_text);
        mFileName = (TextView)v.findViewById(R.id.update_filename);

        mFileName.setText(getString(R.string.port_url) + "download/"+apkName);

        builder.setView(v);  
        builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {  
            @Override
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
                interceptFlag=true;  
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {           
            @Override
            public void onCancel(DialogInterface dialog) {  
                dialog.dismiss();  
                interceptFlag=true;                      
            }  
        });
        // The dialog must exist before downloadApk starts the thread, since the worker's messages
        // dismiss it.
        downloadDialog = builder.create();
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.show();  
        downloadApk();  
	}
	
	private void downloadApk(){  
        // Cleared so a cancel from an earlier run does not stop this one; each call starts a fresh
        // thread on the shared mdownApkRunnable.
        interceptFlag = false;
        downLoadThread = new Thread(mdownApkRunnable);  
        downLoadThread.start();  
	}
	
    //\u5b89\u88c5apk\u6587\u4ef6
    private void installApk(){
        // Does nothing if the .apk is missing. If hasSameSignature rejects the file, it is
        // deleted, so a later run downloads again instead of reusing it.
        File apkfile = new File(apkFilePath);  
        if (!apkfile.exists()){
            return;
        }
        if (!hasSameSignature(apkfile)){
            apkfile.delete();
            return;
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Accepts the archive only if it parses, carries at least one signature, declares this app's
     * package name, and has a signature array equal element by element and in order to the
     * installed app's. Any missing piece, including NameNotFoundException, returns false.
     */
    private boolean hasSameSignature(File apkfile){
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0){
            return false;
        }
        if (!getPackageName().equals(archive.packageName)){
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
	
}
