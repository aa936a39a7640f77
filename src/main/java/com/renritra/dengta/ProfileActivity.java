/*
 * Shows and edits the user's profile: nickname, mobile number, gender, birthday, location and
 * avatar, plus a five-tab bottom bar for moving between screens. onCreate wires the views and
 * starts LoadProfileTask, which fills the fields from a locally stored JSON profile; the gender,
 * nickname and birthday dialogs change their TextView at once and send one "field:value:type"
 * string through UpdateProfileTask. An avatar choice runs through a system crop request that
 * writes to cutAvtImgPath, after which onActivityResult decodes that file and UploadAvatarPicture
 * sends it on a worker thread raced against a 10-second Timer. Location comes from the first GPS
 * or network fix and goes out through UpdateLocationTask, and lm and locationListener are released
 * on that fix, on navigation, on exit and in onDestroy.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity {
	
	/**
	 * Set in onCreate so the static SetMsgNewHint and the inner tasks can reach this screen's
	 * views and pass it as a context to DT and Profile.
	 */
	public static Activity act;
	/**
	 * Stays true once created; onClickNav reads it (case 2) to reorder the existing screen to the
	 * front instead of starting another.
	 */
	public static boolean actExisted = false;
	/**
	 * True between onResume and onPause, for code outside this class to test whether the screen is
	 * in front.
	 */
	public static boolean isRunningFront = false;
	
	private ImageView avt = null;
	private TextView txtNick = null;
	private TextView txtMob = null;
	private TextView txtGdr = null;
	private TextView txtBth = null;
	private TextView txtLoc = null;
	private RelativeLayout genderArea = null;
	private RelativeLayout ageArea = null;
	private RelativeLayout locArea = null;
	/**
	 * Item lists for the avatar, gender and location dialogs; the dialog handlers act on the
	 * clicked index, so reordering an entry changes what it does.
	 */
	private List<String> selection = null;
	private List<String> genderSelection = null;
	private List<String> locSelection = null;
	private final String IMAGE_TYPE = "image/*";
	private final int IMAGE_CODE = 0;
	private final int CUT_AVATAR = Activity.RESULT_FIRST_USER;
	private final int REQUEST_CROP_IMAGE = 2;
	/**
	 * Written by the upload thread and read in the posted UI runnable; holds either the server
	 * reply or the local error text.
	 */
	private String avatarUploadResult = "";
	/**
	 * Set by SystemAvatarCut before the crop request starts and read again by onActivityResult and
	 * the upload thread, so it must name the same file across both calls.
	 */
	private String cutAvtImgPath = "";
	/**
	 * timer and thread belong to the current avatar upload; each side cancels or clears the other
	 * when it wins.
	 */
	private Timer timer;
	private Handler handler = new Handler();
	private Thread thread;
	/**
	 * Hold the last value entered in a dialog so that reopening it after a validation alert starts
	 * from that value; an empty string means none.
	 */
	private String tempNickname = "";
	private String tempBirthday = "";
	private String tempLoc = "";
    private RelativeLayout nv1;
	private RelativeLayout nv2;
	private RelativeLayout nv3;
    private RelativeLayout nv4;
	private RelativeLayout nv5;
	LocationManager lm;
	private LocationListener locationListener;
	/**
	 * Empty strings mean no fix yet; MyLocationListener accepts only a fix that arrives while both
	 * are empty.
	 */
	private String lng = "";
	private String lat = "";
	private final int TIMEOUT_MILLISECONDS = 10000;
	private boolean isTimeOut = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		
		// Added to the shared activityList so that DT.FinishAllActivities, called on a double back
		// press, can close this screen too.
		DengTaActivity.activityList.add(this);
		act = this;
		actExisted = true;
		
		// Must run after setContentView, since it looks up the nav views in this layout.
		NavigationMM();
		
		selection = new ArrayList<String>();
		selection.add("用手机拍摄一张照片");
		selection.add("从手机相册中选择一张照片");
		selection.add("[ 取消 ]");
		
		genderSelection = new ArrayList<String>();
		genderSelection.add("男");
		genderSelection.add("女");
		genderSelection.add("保密");
		genderSelection.add("[ 取消 ]");
		
		locSelection = new ArrayList<String>();
		locSelection.add("当前所在地");
		locSelection.add("保密");
		locSelection.add("[ 取消 ]");
		
		avt = (ImageView) findViewById(R.id.avatarImg);
		txtNick = (TextView) findViewById(R.id.txtNickname);
		txtNick.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditNickname(v);
			}
        	
        });
		txtMob = (TextView) findViewById(R.id.txtUsername);
		txtGdr = (TextView) findViewById(R.id.txtGender);
		txtBth = (TextView) findViewById(R.id.txtBirthday);
		txtLoc = (TextView) findViewById(R.id.txtLocation);
		genderArea = (RelativeLayout) findViewById(R.id.genderArea);
		genderArea.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditGender(v);
			}

		});
		ageArea = (RelativeLayout) findViewById(R.id.ageArea);
		ageArea.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditAge(v);
			}
			
		});
		locArea = (RelativeLayout) findViewById(R.id.locArea);
		locArea.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditLocation(v);
			}

		});
        
        // Runs asynchronously, so the TextViews show their layout defaults until the stored
        // profile has been read.
        LoadProfile();
        
        avt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(ProfileActivity.this,
            			R.layout.list_item,
            			R.id.tv_list_item_1,
            			selection);
            	
            	AlertDialog.Builder avatarDialog = new AlertDialog.Builder(ProfileActivity.this);
        		// Not cancelable, so the user leaves only by picking an item; index 2 is the
        		// cancel entry and falls to default.
        		avatarDialog.setTitle("更换头像").setCancelable(false).setAdapter(listAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case 0:
								// 这里是调用系统相机后，返回图片
								Intent getCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(getCamera, IMAGE_CODE);
								break;
							case 1:
								// Gallery choice goes straight to the crop request; a camera photo
								// reaches the same request later through onActivityResult.
								SystemAvatarCut();
								break;
							default:
								break;
						}
					}
        		}).show();
            }
        });
    }
    
    @Override
    public void onResume() {
    	isRunningFront = true;
    	// Started on every resume, so the version hint on the last nav icon is refreshed each time
    	// the screen comes back.
    	new CheckNewVersionTask().execute("");
    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	isRunningFront = false;
    	super.onPause();
    }
    
    /**
     * Static, and it works on whatever screen act refers to, so it needs onCreate to have run
     * first; "new" turns on the hint icon and any other text turns it off.
     */
    public static void SetMsgNewHint(String result) {
		// set hint to the new Message
		ImageButton navM = (ImageButton) act.findViewById(R.id.navMessage);
		if(result.equals("new")) {
			navM.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_msg_hint));
		}
		else {
			navM.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_msg_off));
		}
    }
    
    public void NavigationMM() {
		nv1 = (RelativeLayout)findViewById(R.id.nav1);
		nv1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onClickNav(v);
			}
			
		});
		// nv2 gets no listener: it is this screen's own tab, so tapping it does nothing.
		nv2 = (RelativeLayout)findViewById(R.id.nav2);
		nv3 = (RelativeLayout)findViewById(R.id.nav3);
		nv3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onClickNav(v);
			}
			
		});
    	nv4 = (RelativeLayout)findViewById(R.id.nav4);
		nv4.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onClickNav(v);
			}
			
		});
		nv5 = (RelativeLayout)findViewById(R.id.nav5);
		nv5.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onClickNav(v);
			}
			
		});
	}
    
    public void SystemAvatarCut() {
    	// Asks an image picker to crop the choice to 1:1 at 800 by 800 pixels and write it as JPEG
    	// to a new file at the external storage root, named by DT.GUID().
    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);

		// type这个是文件类型
		intent.setType("image/*");
		// 这个是设置是否剪切
		intent.putExtra("crop", "true");
		// 这两个是设置宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 这两个是设置剪切图片宽高
		intent.putExtra("outputX", 800);
		intent.putExtra("outputY", 800);
		intent.putExtra("scale", true);
		// With return-data false the crop arrives as the file at EXTRA_OUTPUT, not as a bitmap in
		// the result Intent, which is why onActivityResult reads cutAvtImgPath.
		intent.putExtra("return-data", false);

		File skRoot = Environment.getExternalStorageDirectory();
		String savePath = skRoot.getAbsolutePath().toString();// 获取sdcard路径
		String photoName = DT.GUID();
		cutAvtImgPath = savePath + "/" + photoName + ".jpg";

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///"+cutAvtImgPath));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 返回格式
		intent.putExtra("noFaceDetection", true);// 去除人脸识别
		startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed returns are ignored, so backing out of the camera or the crop leaves
		// the old avatar and uploads nothing.
		if (resultCode == RESULT_OK)
        {
            if (requestCode == IMAGE_CODE) 
            {
            	// A successful camera return starts the same gallery crop request, so both menu
            	// choices reach the upload through REQUEST_CROP_IMAGE.
            	SystemAvatarCut();
            }
            else if (requestCode == REQUEST_CROP_IMAGE) 
            {
            	try {
        			// 这是压缩的方法
        			InputStream is = new FileInputStream(cutAvtImgPath);
        			BitmapFactory.Options opts = new BitmapFactory.Options();
        			// RGB_565 stores 2 bytes per pixel, so the 800 by 800 crop needs about
        			// 1,280,000 bytes instead of 2,560,000 with ARGB_8888; the 100 KB array is the
        			// decoder's scratch buffer.
        			opts.inTempStorage = new byte[100 * 1024];
        			opts.inPreferredConfig = Bitmap.Config.RGB_565;
        			opts.inPurgeable = true;
        			opts.inInputShareable = true;
        			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
        			avt.setImageBitmap(bitmap);
        			is.close();
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
            	
            	// Runs even when the decode above threw, since both catches only log.
            	UploadAvatarPicture();
            }
        }
    }
    
    public void UploadAvatarPicture() {
    	// The dialog is dismissed by whichever finishes first, the timeout task or the upload
    	// thread.
    	final ProgressDialog dialog = ProgressDialog.show(this, "更改头像", "正在上传头像 ，请稍候……");
    	// The flag is reset for each upload. The timer sets it after 10 s, and the upload
    	// thread then posts nothing, so the dialog is dismissed only once.
    	isTimeOut = false;
    	
    	// The TimerTask runs on the Timer's own thread, so it touches the dialog and shows the
    	// Toast only through handler, which was created on the UI thread with the field.
    	timer = new Timer();
        timer.schedule(new TimerTask() {
        	@Override
            public void run() {
        		isTimeOut = true;
                if(thread != null)
                	thread.interrupt();
                handler.post(new Runnable(){
	                public void run(){
	                	dialog.dismiss();
	                	thread = null;
	                	timer.cancel();
						Toast.makeText(getBaseContext(), "上传超时，请重新上传", Toast.LENGTH_SHORT).show();
	                }
	            });
            }
        }, TIMEOUT_MILLISECONDS); // 10秒超时
    	
        thread = new Thread(
                new Runnable(){
                    @Override
                    public void run() {
                		try {
							// Blocking network call, kept off the UI thread; a JSONException is
							// turned into the network-disconnected message shown later in an
							// alert.
							avatarUploadResult = Profile.UploadAvatar(cutAvtImgPath, act);
						} catch (JSONException e) {
							e.printStackTrace();
							avatarUploadResult = "网络连接已断开";
						}
                		// When the upload finishes after the timeout, its result is dropped, and a
                		// replaced upload leaves the newer one alone.
                		if(!isTimeOut && thread == Thread.currentThread()) {
                			timer.cancel();
                			handler.post(
		                            new Runnable(){
		                                public void run(){
		                                	dialog.dismiss();
		                                	// A reply shaped like a GUID, 8-4-4-4-12 letters or
		                                	// digits, counts as success; "need_login" logs out,
		                                	// and any other text, including the local error
		                                	// message, is shown in an alert.
		                                	String regExp = "^[a-z0-9A-Z]{8}\\-[a-z0-9A-Z]{4}\\-[a-z0-9A-Z]{4}\\-[a-z0-9A-Z]{4}\\-[a-z0-9A-Z]{12}$";
		                        			if(!DT.MatchRegexp(avatarUploadResult, regExp)) {
		                        				if(avatarUploadResult.equals("need_login")) {
		                        					DT.LogoutMM(act);
		                        				}
		                        				else {
		                        					DT.Alert("提示", avatarUploadResult, avt);
		                        				}
		                        			}
		                        			else {
		                        				Toast.makeText(getBaseContext(), "头像更改成功", Toast.LENGTH_SHORT).show();
		                        			}
		                                }
		                            }
		                    );
                		}
                    }
                }
        );

        thread.start();
    }
    
    public void LoadProfile() {
    	new LoadProfileTask().execute("");
	}
    
    public void EditGender(View v) {
    	ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(ProfileActivity.this,
    			R.layout.list_item,
    			R.id.tv_list_item_1,
    			genderSelection);
    	
    	AlertDialog.Builder genderDialog = new AlertDialog.Builder(ProfileActivity.this);
    	genderDialog.setTitle("输入性别").setCancelable(false).setAdapter(listAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// -999 marks "no choice"; index 0 maps to 1, index 1 to 0, index 2 to -1 (secret),
				// and the cancel item at index 3 leaves -999 so nothing is sent.
				int gender = -999;
				switch(which) {

					case 0:
						gender = 1;
				    	break;
				    case 1:
						gender = 0;
						break;
					case 2:
						gender = -1;
						break;
					default:
						break;
				}
				
				if(gender != -999) {
					txtGdr.setText(gender == -1 ? "保密" : (gender == 1 ? "男" : "女"));
					// For example choosing the second item sends "gender:0:int"; the label is set
					// before the reply arrives, and a failure only shows a Toast without undoing
					// it.
					new UpdateProfileTask().execute("gender:" + String.valueOf(gender) + ":int");
				}

			}
    		
    	}).show();
    }
    
    public void EditNickname(View v) {
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View fedit = inflater.inflate(R.layout.float_edittext, null);
    	EditText fEdt = (EditText) fedit.findViewById(R.id.edtFloat);
    	// Prefills a rejected nickname when the dialog reopens after the validation alert.
    	fEdt.setText(tempNickname);
    	new AlertDialog.Builder(ProfileActivity.this)
			.setView(fedit)
			.setCancelable(false)
    		.setTitle("输入您的昵称")
    		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {

					EditText fEdt = (EditText) fedit.findViewById(R.id.edtFloat);
	    			TextView view = (TextView) fedit.findViewById(R.id.fEdtErr);
				    // Blank or whitespace-only input just closes the dialog without a message or
				    // an update.
				    if(fEdt.getText().toString().trim().length() > 0) {
				    	String nickname = fEdt.getText().toString().trim();
					    //根据正则表达式判断昵称合格
				    	String regExp = "^[一-龥a-zA-Z]{1}[一-龥a-zA-Z0-9]{3,19}$";
				        if(!DT.MatchRegexp(nickname, regExp)) {
				        	// Kept before the alert so txtNick.performClick reopens the dialog
				        	// with the same text for correction.
				        	tempNickname = nickname;
				        	DT.ModuleAlert("提示", 
				        			"昵称为4至20个汉字、英文字母、数字，或他们的组合。请注意昵称不能以数字开头。",
				        			new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											txtNick.performClick();
										}
				        				
				        			}, avt);
				        }
				        else {
				        	txtNick.setText(nickname);
				        	// Cleared on success so the next edit starts empty rather than from
				        	// the saved nickname.
				        	tempNickname = "";
					        new UpdateProfileTask().execute("username:" + nickname + ":txt");
				        }
				    }

				}
    			
    		})
    		.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					tempNickname = "";
				}
    			
    		})
    		.show();
    }
    
    public void EditAge(View v) {
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View dpkView = inflater.inflate(R.layout.date_picker, null);
    	DatePicker dpk = (DatePicker)dpkView.findViewById(R.id.dtpkrBirthday);
    	// tempBirthday is in "y-M-d" form, for example "1990-5-7", which opens the picker at
    	// init(1990, 4, 7) because DatePicker months start at 0.
    	if(tempBirthday.length() > 0) {
	    	int y = Integer.parseInt(tempBirthday.split("-")[0], 10);
	    	int m = Integer.parseInt(tempBirthday.split("-")[1], 10);
	    	int d = Integer.parseInt(tempBirthday.split("-")[2], 10);
	    	dpk.init(y, m - 1, d, null);
    	}
    	else {
    		// With no previous entry the picker opens at 1 January 1996.
    		dpk.init(1996, 0, 1, null);
    	}
    	
    	new AlertDialog.Builder(ProfileActivity.this)
		.setView(dpkView)
		.setCancelable(false)
		.setTitle("输入您的生日")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				DatePicker dpk = (DatePicker) dpkView.findViewById(R.id.dtpkrBirthday);
				// Built without zero padding, for example "2001-3-9", which matches the "yyyy-M-d"
				// pattern used to parse it.
				String dt = dpk.getYear() + "-" + (dpk.getMonth() + 1) + "-" + dpk.getDayOfMonth();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
				Date dtdt = new Date();
				try {
					dtdt = sdf.parse(dt);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				// Stored before the future-date check, so reopening through ageArea.performClick
				// shows the rejected date; after a save it also stays, so the next open starts at
				// the saved date.
				tempBirthday = dt;
				if(dtdt.after(new Date())) {
					DT.ModuleAlert("提示", "生日不能比当前时间晚。", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ageArea.performClick();
						}
					}, avt);
				}
				else {
					txtBth.setText(dt);
				    new UpdateProfileTask().execute("birthday:" + dt + ":txt");
				}

			}
    		
    	})
    	.setNegativeButton("取消", new DialogInterface.OnClickListener() {

    		@Override
			public void onClick(DialogInterface arg0, int arg1) {
				tempBirthday = "";
			}
			
		})
		.setNeutralButton("保密", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				tempBirthday = "";
				txtBth.setText("保密");
			    // 2099-12-31 is the value this screen uses for a hidden birthday; LoadProfileTask
			    // shows it as the secret label again.
			    new UpdateProfileTask().execute("birthday:2099-12-31:txt");
			}
			
		})
		.show();
    }
    
    public void EditLocation(View v) {
    	ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(ProfileActivity.this,
    			R.layout.list_item,
    			R.id.tv_list_item_1,
    			locSelection);
    	
    	AlertDialog.Builder locationDialog = new AlertDialog.Builder(ProfileActivity.this);
    	locationDialog.setTitle("选择地区").setCancelable(false).setAdapter(listAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Index 0 maps to 1 (locate now), index 1 to 0 (hide), and the cancel item stays
				// at -1 and does nothing.
				int loc = -1;
				switch(which) {

					case 0:
						loc = 1;
				    	break;
				    case 1:
				    	loc = 0;
						break;
					case 2:
						loc = -1;
						break;
					default:
						break;
				}
				
				if(loc == 0) {
					DT.ModuleAlert("提示", "选择保密您当前的所在地区，会使其他人搜索到你的概率变得极低，是否确定继续？", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							txtLoc.setText("保密");
							// An empty value hides the location; LoadProfileTask shows an empty
							// "loc" as the secret label.
							new UpdateProfileTask().execute("location::txt");
						}
						
					}, avt);
				}
				else if(loc == 1) {
					txtLoc.setText("正在定位所在地…");
					// The row stays disabled until UpdateLocationTask's onPostExecute re-enables
					// it, so a second request cannot start while one is pending.
					locArea.setEnabled(false);
					// clear the previous fix so the listener accepts a new one
					lng = "";
					lat = "";
					lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					locationListener = new MyLocationListener();
			    	// Both providers feed one listener with no time or distance limit; whichever
			    	// fix comes first is used and the listener is then removed.
			    	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			    	lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				}

			}
    		
    	}).show();
    }
    
    public void onClickChangePassword(View v) {
    	Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
    
    /**
     * Time of the last first back press; starting at 0 makes the first press always show the
     * Toast.
     */
    private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			
			// A second press within 2000 ms of the first exits: it stops location updates and
			// finishes all activities; a slower press just restarts the window.
			if((System.currentTimeMillis() - exitTime) > 2000){
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();                                
				exitTime = System.currentTimeMillis();
			} else {
	        	try {
	        		// The try also absorbs the case where no location request is active and lm is
	        		// null.
	        		lm.removeUpdates(locationListener);
	        	} catch(Exception ex) {
	        		ex.printStackTrace();
				}
	        	locationListener = null;
	        	lm = null;
				DT.FinishAllActivities();
			}
			
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		// A location request still waiting for a fix ends with the screen.
		if (lm != null) lm.removeUpdates(locationListener);
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent){
	    super.onNewIntent(intent);
	    // Suppresses the animation when this screen is brought back by
	    // FLAG_ACTIVITY_REORDER_TO_FRONT from another tab.
	    overridePendingTransition(0, 0);
	}
	
	public void onClickNav(View v) {
		// Each nav view's content description holds its tab number, 1 to 5; other numbers fall to
		// default after the location request has already been dropped.
		int tag = Integer.parseInt(v.getContentDescription().toString(), 10);
    	try {
    		lm.removeUpdates(locationListener);
    	} catch(Exception ex) {
    		ex.printStackTrace();
		}
    	locationListener = null;
    	lm = null;
		// Each case opens its screen by action string and adds REORDER_TO_FRONT when that screen's
		// actExisted flag says an instance already exists, so tabs reuse their screens.
		switch (tag) {
		case 1:
			Intent dengTaIntent = new Intent("com.renritra.dengta.DengTaActivity");
        	if(DengTaActivity.actExisted) {
        		dengTaIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	}
			startActivity(dengTaIntent);
			overridePendingTransition(0, 0);
			break;
		case 2:
			Intent profileIntent = new Intent("com.renritra.dengta.ProfileActivity");
        	if(actExisted) {
        		profileIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	}
			startActivity(profileIntent);
			overridePendingTransition(0, 0);
			break;
		case 3:
			Intent messageIntent = new Intent("com.renritra.dengta.MessageActivity");
        	if(MessageActivity.actExisted) {
        		messageIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	}
			startActivity(messageIntent);
			overridePendingTransition(0, 0);
			break;
		case 4:
			Intent tShirtIntent = new Intent("com.renritra.dengta.TShirtActivity");
        	if(TShirtActivity.actExisted) {
        		tShirtIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	}
			startActivity(tShirtIntent);
			overridePendingTransition(0, 0);
			break;
		case 5:
			Intent othersIntent = new Intent("com.renritra.dengta.OthersActivity");
        	if(OthersActivity.actExisted) {
        		othersIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	}
			startActivity(othersIntent);
			overridePendingTransition(0, 0);
			break;
		default:
			break;
		}
    }
    
    class LoadProfileTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
		    // Reads the profile stored on the device by other code; no network call is made here.
		    return DT.ReadTextFileLocally("profile", act);
		}

		@Override
		protected void onPostExecute(String json) {
			// Any text containing "error_" is treated as a failed read and leaves the fields
			// untouched.
			if(json.indexOf("error_") == -1) {
		    	JSONObject jsonObject;
		        try {
		            jsonObject = new JSONObject(json);
		            String nickname = jsonObject.get("nick").toString();
		            String mobile = jsonObject.get("mob").toString();
		            txtMob.setText(mobile);
		            // A nickname equal to the mobile number counts as unset and shows the prompt
		            // to set one.
		            nickname = mobile.equals(nickname) ? "请设置昵称" : nickname;
					txtNick.setText(nickname);
					Bitmap bitmap = DT.LocalIMG(Profile.AVATAR_PATH + "my_avatar.jpg");
					avt.setImageBitmap(bitmap);
					int gender = jsonObject.getInt("gender");
					txtGdr.setText(gender == -1 ? "保密" : (gender == 1 ? "男" : "女"));
					String birth = jsonObject.get("birth").toString();
					txtBth.setText(birth.equals("2099-12-31") ? "保密" : birth);
					String loc = jsonObject.get("loc").toString();
					txtLoc.setText(loc.length() == 0 ? "保密" : jsonObject.get("loc").toString());
		        } catch (JSONException e) {
		            e.printStackTrace();
                } catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
    class UpdateProfileTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			String err = "";
			try {
				// Profile.UpdateProfile returns an empty string on success; both caught exceptions
				// become the network-disconnected message.
				err = Profile.UpdateProfile(params[0], act);
			} catch (NumberFormatException e) {
				err = "网络连接已断开";
				e.printStackTrace();
			} catch (JSONException e) {
			    err = "网络连接已断开";
			    e.printStackTrace();
			}
		    return err;
		}

		@Override
		protected void onPostExecute(String err) {
			// Success is silent; "need_login" logs out and any other text is shown as a Toast.
			if(err.length() > 0) {
				if(err.equals("need_login")) {
					DT.LogoutMM(act);
				}
				else {
					Toast.makeText(getBaseContext(), err, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
    
    class UpdateLocationTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			String err = "";
			try {
				// The argument is "longitude,latitude" as built by MyLocationListener, for example
				// "116.4,39.9" splits into "116.4" and "39.9".
				err = Profile.UpdateLocation(params[0].split(",")[0], params[0].split(",")[1], act);
			} catch (NumberFormatException e) {
				err = "网络连接已断开";
				e.printStackTrace();
			} catch (JSONException e) {
			    err = "网络连接已断开";
			    e.printStackTrace();
			}
		    return err;
		}

		@Override
		protected void onPostExecute(String err) {
			// A success reply looks like "ok_<place>", and the text after the first underscore
			// becomes the shown location. The location row is re-enabled whatever the reply.
			locArea.setEnabled(true);
			// For example "ok_Beijing" shows "Beijing", and "ok_a_b" shows only "a", because split
			// keeps just the part up to the next underscore; an empty reply shows nothing.
			if(err.length() > 3 && err.substring(0, 3).equals("ok_")) {
				txtLoc.setText(err.split("_")[1]);
			}
			else if(err.length() > 0) {
				Toast.makeText(getBaseContext(), err, Toast.LENGTH_SHORT).show();
			}
		}
	}
    
    class CheckNewVersionTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			return DT.NewVersionHint(act);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// set hint to 'others'
			ImageButton navO = (ImageButton) act.findViewById(R.id.navOther);
			// An empty result turns the hint off on the last nav icon; any other text turns it on.
			if(result.length() == 0) {
				navO.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_oth_off));
			}
			else {
				navO.setImageDrawable(act.getBaseContext().getResources().getDrawable(R.drawable.nav_oth_hint));
			}
		}
	}
    
    private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {

			// The empty-string check drops fixes from the second provider that arrive before
			// removeUpdates takes effect, so only one UpdateLocationTask runs per request.
			if(loc != null && lat.length() == 0 && lng.length() == 0) {
				lng = String.valueOf(loc.getLongitude());
				lat = String.valueOf(loc.getLatitude());
				new UpdateLocationTask().execute(lng + "," + lat);
				try {
					// Stops both providers right after the first fix; the null fields also tell
					// onDestroy there is nothing left to remove.
					lm.removeUpdates(locationListener);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				locationListener = null;
				lm = null;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

    }

}
