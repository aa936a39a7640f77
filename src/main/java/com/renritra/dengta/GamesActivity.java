/*
 * Builds a list of games from the locally stored games.txt and lets the user open, launch or
 * download each one. LoadGames parses the file and hands every entry to RenderGameItem. Its click
 * handlers either start an installed game through StartGame or begin a download through
 * DownloadAndInstallGame. The download runs on a worker thread. That thread shares progress, size
 * strings, file paths and interceptFlag with the UI thread, and reports back only through mHandler
 * messages. When the file is complete, installApk checks its package name and signatures against
 * this app before passing it to the system installer, and the list is rebuilt.
 */
package com.renritra.dengta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class GamesActivity extends Activity {
    
	private LinearLayout gameList;
	
	/**
	 * Full class name of the game being downloaded. isSignedGame compares its package part with
	 * the archive's package name, so it must be set before the download starts.
	 */
	private String installingClassName ="";
	/**
	 * Last class-name segment with "Activity" removed; it names both the .tmp and the .apk file.
	 */
	private String downloadGameName ="";
	
	/**
	 * Static reference to the live instance, reassigned on every onCreate. It is used as the
	 * Context for the download dialog, toasts and DT calls.
	 */
	public static Activity act ;
	
    //更新进度条
	private ProgressBar mProgress;
	private TextView mProgressText;
	private TextView mFileName;	
	
	/**
	 * Total size as text such as "1.50MB". The download thread writes it and mHandler reads it for
	 * the progress label, together with tmpFileSize.
	 */
	private String apkFileSize;
	 //已下载文件大小
	private String tmpFileSize;
	
	private Dialog downloadDialog;
	
	/**
	 * Message codes the download thread sends to mHandler; each is handled on the handler's
	 * thread, not on the worker.
	 */
	private static final int DOWN_UPDATE = 1;

	private static final int DOWN_OVER = 2;

	private static final int DOWN_NOSDCARD = 0;

	/**
	 * Percentage from 0 to 100, written by the download thread and shown by mHandler on
	 * DOWN_UPDATE.
	 */
	private int progress;

	private Thread downLoadThread;

	/**
	 * Set to true by either cancel path on the UI thread and polled by the download loop. It is
	 * volatile so the worker sees the change.
	 */
	private volatile boolean interceptFlag;

	// 通知处理刷新界面的handler
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				mProgressText.setText(tmpFileSize + "/" + apkFileSize);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				// The install is attempted before the list is reloaded, so the rebuilt rows
				// reflect what is installed at that moment.
				installApk();
				LoadGames(); //重新装载游戏
				break;
			case DOWN_NOSDCARD:
				downloadDialog.dismiss();
				Toast.makeText(GamesActivity.act, "无法下载安装文件，请检查SD卡是否正确插入", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	
	private String savePath = "";
	private String apkFilePath="";
	private String tmpFilePath="";
	private String apkName = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.games_activity);
        
        // Registers with DengTaActivity's shared activity list before anything else uses act.
        DengTaActivity.activityList.add(this);
        act = this;
     
        gameList = (LinearLayout)findViewById(R.id.gameList);
        LoadGames();
    }
    
    public void LoadGames() {
    	gameList.removeAllViews();
    	//有新游戏提示
    	if(OthersActivity.newGamesHinted) {
    		//下载显示数据文件
    		 try {
				// The game data is refreshed only after a new-games hint. Any failure is ignored
				// and the existing local file is read instead, and the hint is cleared either way.
				DT.LoadNewGames(act);
    		} catch (Exception e) {}
    		OthersActivity.newGamesHinted = false;
    	}
    	
    	String gamesStr = DT.ReadTextFileLocally("games.txt", act);
    	// Entries are separated by ';' and fields by ',' or ':', which are unified first. For
    	// example, "x:Name:a.b.GameActivity" yields {"x","Name","a.b.GameActivity"}.
    	gamesStr = gamesStr.replaceAll("\\:", ",");
    	String[] arrGames = gamesStr.split(";");
    	for(int i=0; i<arrGames.length; i++) {
    		String[] game = arrGames[i].split(",");
    		RenderGameItem(game, i); 		
    	}
    }
    
    /**
     * Expects at least three fields: [0] icon suffix, [1] caption, [2] activity class name, or an
     * intent action when _index is 0.
     */
    public void RenderGameItem(String[] _game, int _index) {
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View games = inflater.inflate(R.layout.game_list, null);
		// The class name travels with the view as its content description, so the click listeners
		// can read it back.
		games.setContentDescription(_game[2]);
		
		final ImageView ico = (ImageView)games.findViewById(R.id.icoG);
		int icoId = getResources().getIdentifier("ico_"+_game[0], "drawable", getPackageName()); 
		// An icon is shown only when a drawable named "ico_" plus field 0 exists.
		if (icoId != 0) ico.setImageDrawable(getResources().getDrawable(icoId));
		
		TextView cap = (TextView)games.findViewById(R.id.capG);
		cap.setText(_game[1]);
		
		final ImageView inst =(ImageView)games.findViewById(R.id.inst);
		inst.setTag(_game[2]);
		
		// Only the first entry is opened by intent action; every later entry is a separately
		// installed game.
		if(_index >0) {

			String pkgName = ""; //包名
			// The package is the class name minus its last segment: "com.x.game.MainActivity"
			// gives "com.x.game".
			for(int i =0; i< _game[2].split("\\.").length-1; i++) {
				pkgName += (i==0 ? "" : ".")+ _game[2].split("\\.")[i];
			}
			
			if(DT.IsAppExisted(pkgName, act) ) { //软件已经安装则隐藏下载标志
				inst.setVisibility(View.GONE);
				
				games.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						StartGame(v.getContentDescription().toString());				
					}
				});
				
			}
			else {//尚未安装则显示下载标志
				inst.setVisibility(View.VISIBLE);
				games.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
	            	String pkgName = "";  //包名
	    			String className = v.getContentDescription().toString();
	    			for(int i =0; i< className.split("\\.").length-1; i++) {
	    				pkgName += (i==0 ? "" : ".")+ className.split("\\.")[i];
	    			}
	      	
	            	// Installation is checked again on click because the game may have been
	            	// installed since the list was drawn.
	            	if(DT.IsAppExisted(pkgName, act) ) {
	            		StartGame(v.getContentDescription().toString());
	            		
	            	} else {
	            		//要安装游戏软件
	            		ImageView imageView = (ImageView)v.findViewById(R.id.inst);
	            		imageView.setVisibility(View.VISIBLE);
						
	            		installingClassName = className;
	            		DownloadAndInstallGame(installingClassName);
	            	}
	    		} });
			}
			
		} else {
			games.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
	            try {
	            	// Opens by action string. If starting it throws, the toast announces the
	            	// feature as coming soon.
	            	startActivity(new Intent(v.getContentDescription().toString()));
	            	overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out );	
	              }
	              catch(Exception e) {
	            	 Toast.makeText(getBaseContext(), "即将推出，敬请期待…", Toast.LENGTH_SHORT).show();
	              }	
			} });
		}
		
		gameList.addView(games);
    }
    
	/**
	 * Launches an explicit component whose package is derived from the class name in the same way
	 * as in RenderGameItem.
	 */
	public void StartGame(String activityStr) {
		String pk = "";
		for(int i=0; i<activityStr.split("\\.").length-1; i++) {
			pk += (i==0 ? "" : ".")+activityStr.split("\\.")[i];
		}
		
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(pk, activityStr)); 
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out );
	}

	//下载并安装游戏
	public void DownloadAndInstallGame(String _cls) {
        // For example, "com.x.game.TankActivity" gives downloadGameName "Tank" and apkName
        // "Tank.apk"; every "Activity" in that segment is removed.
        this.downloadGameName = _cls.split("\\.")[_cls.split("\\.").length-1].replaceAll("Activity", "");
        this.apkName = this.downloadGameName + ".apk"; 
        this.showDownloadDialog();        
	}
	
	
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("正在下载游戏");

		View v = LayoutInflater.from(act).inflate(R.layout.update_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mProgressText = (TextView) v.findViewById(R.id.update_progress_text);
		mFileName = (TextView) v.findViewById(R.id.update_filename);

		// The label shows the same URL the worker downloads from.
		mFileName.setText(getString(R.string.port_url) + "download/" + this.apkName);
		builder.setView(v);

		// Both the button and a back-key cancel set interceptFlag, which stops the loop after its
		// current chunk.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {  
            public void onCancel(DialogInterface dialog) {  
            dialog.dismiss();  
            interceptFlag = true;
        }});  
		
		downloadDialog = builder.create();
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.show();
            
 		// The download starts only after the dialog exists, because mHandler dismisses
 		// downloadDialog when it finishes.
 		this.downloadApk();
	}
	
	private void downloadApk() {
		// 新的下载开始前清除上次的取消标志
		interceptFlag = false;
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();		
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {

			try {
				String tmpApk = downloadGameName + ".tmp";
				// 判断SD卡是否存在，并且是否具有读写权限
				String state = Environment.getExternalStorageState();
				
				// Paths are set only when external storage is mounted; otherwise apkFilePath keeps
				// its previous value.
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DengTa/Update/";
					File file = new File(savePath);

					if (!file.exists()) {
						file.mkdirs();
					}
					apkFilePath = savePath + apkName;
					tmpFilePath = savePath + tmpApk;
				}

				// 没有挂载SD卡，无法下载文件
				if (apkFilePath == null || apkFilePath == "") {
					mHandler.sendEmptyMessage(DOWN_NOSDCARD);
					return;
				}

				File ApkFile = new File(apkFilePath);
				// A previously completed .apk is reused without touching the network.
				if (ApkFile.exists())
				{
					downloadDialog.dismiss();
					installApk();
				}
				else
				{
					// Data goes to a .tmp file that is renamed to .apk only after the stream ends.
					// A cancelled download therefore never leaves an .apk behind to be reused.
					File tmpFile = new File(tmpFilePath);
					FileOutputStream fos = new FileOutputStream(tmpFile);

					 StrictMode.ThreadPolicy policy = new
					 StrictMode.ThreadPolicy.Builder()
					 .detectDiskReads()
					 .detectDiskWrites()
					 .detectNetwork()
					 .penaltyLog().build();
					 StrictMode.setThreadPolicy(policy);
					URL url = new URL(getString(R.string.port_url) + "download/" + apkName);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();

					// 获取文件大小
					int length = conn.getContentLength();

				 	InputStream is = conn.getInputStream();
			        DecimalFormat df = new DecimalFormat("0.00");
			        // For example, a length of 1572864 bytes formats as "1.50MB".
			        apkFileSize = df.format((float) length / 1024 /1024 ) + "MB";
		        
					int count = 0;
				
					byte buf[] = new byte[1024];
					int numread;
					 
					do {
						// 读取数据
						numread = is.read(buf);
						count += numread;
						//得到已下载文件的大小
						tmpFileSize=df.format((float)count/1024/1024) + "MB";						
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWN_UPDATE);

						// read returns -1 at end of stream. DOWN_OVER is sent only if the rename
						// succeeds.
						if (numread <= 0) {
							// 下载完成通知安装
							if(tmpFile.renameTo(ApkFile))
							{
								mHandler.sendEmptyMessage(DOWN_OVER);
							}
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);

					} while (!interceptFlag);// 点击取消就停止下载.
					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Runs when DOWN_OVER arrives or when an .apk already exists. A file that fails isSignedGame
	 * is deleted so it is not reused.
	 */
	private void installApk() {
		File apkfile = new File(apkFilePath);
		if (apkfile.exists()) {
			// 只安装与本应用签名相同、包名与游戏一致的安装包
			if (!isSignedGame(apkfile)) {
				apkfile.delete();
				return;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			startActivity(i);			
		}
	}

	/**
	 * Accepts the archive only if its package equals installingClassName minus its last segment,
	 * and if its signature array equals this app's.
	 */
	private boolean isSignedGame(File apkfile) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !installingClassName.substring(0, installingClassName.lastIndexOf(".")).equals(archive.packageName)) {
			return false;
		}
		try {
			// Arrays.equals requires the same length and the same signatures in the same order.
			return Arrays.equals(pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
    
    public void onClickBack(View v) { 	
		finish();
		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out );	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the right-slide animation and consumes the key; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);	
        } else {
            return super.onKeyDown(keyCode, event);
        }
		return true;
    }
}
