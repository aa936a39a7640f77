/*
 * Static helpers for an Android client: small settings and identity strings kept in app-private
 * text files, requests to a server through Remote, alert dialogs, notification sound and
 * vibration, image loading and Base64 encoding, and closing the app's tracked activities. Most
 * server helpers follow one path: read the "useridentity" file, take a device id from DEVICE_ID
 * (which reads uuid.txt), append both to a relative path, call Remote.POST or Remote.HttpGET, then
 * parse the reply as a JSONObject. The files are shared between helpers: ReadTextFileLocally
 * returns "" for a missing file, and callers treat "" as not set. LogoutMM keeps its logout result
 * in the static logoutStr so that its dialog callback can read it later.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DT {
	
	/**
	 * Holds the value returned by Login.DoLogout in LogoutMM until the user presses OK. It is
	 * static, so a second LogoutMM call before that click overwrites the first result.
	 */
	private static String logoutStr = "";
	
	/**
	 * Number of chars read per loop in ReadTextFileLocally; it changes only how the file is
	 * chunked, not the returned text.
	 */
	public static final int READ_BLOCK_SIZE = 100;
	
	// 该设备的唯一编号，TELEPHONY_SERVICE
	public static String UUID(Context _ctxt) {
		// A non-empty uuid.txt wins and is returned unchanged. Only an empty or missing file leads
		// to the telephony or ANDROID_ID lookup below.
		String result = ReadTextFileLocally("uuid.txt", _ctxt);
		if (result.length() == 0) {
				TelephonyManager tm = (TelephonyManager) _ctxt
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		final String tmDevice, androidId;
		// A device without an IMEI gives null or "", and the else branch takes the ANDROID_ID.
		tmDevice = tm.getDeviceId();
		if (tmDevice != null && tmDevice.length() > 0) {
			result = tmDevice;
		} else {  // 对于少部分没有imei的设备，用android_id代替
			androidId = android.provider.Settings.Secure.getString(_ctxt.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			// This one literal ANDROID_ID value is replaced with a fresh random GUID(); any other
			// value is used as the id.
			if (androidId.equals("9774d56d682e549c")) {
				result = GUID();
			} else {
				result = androidId;
			}
		}
	 }
		return result;
	}
	
	public static void PlaySound(Context _ctxt) {
		// Only the exact text "0" mutes. A missing sound.txt reads as "", so sound plays by
		// default.
		String soundOnOff = ReadTextFileLocally("sound.txt", _ctxt);
		if (soundOnOff.equals("0")) { return; } // 不发声
		
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mp = new MediaPlayer();
		
		// A failing setDataSource is only printed; the method still goes on to the volume check.
		try {
			mp.setDataSource(_ctxt, notification);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		final AudioManager audioManager = (AudioManager) _ctxt.getSystemService(Context.AUDIO_SERVICE);

		// At zero notification volume the player is released without being prepared or started, so
		// no MediaPlayer is left open.
		if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {

			// The stream type is set before prepare(), which MediaPlayer needs for it to take
			// effect.
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mp.setLooping(false);
			try {
				mp.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mp.start();
			// The listener is attached after start() and stops and releases the player once the
			// notification tone ends.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.release();
				}
			});
		} else {
			mp.release();
		}
		
	}
	
	/**
	 * Returns "" when the package lookup fails. NewVersionHint strips the dots from this value and
	 * parses it as a number.
	 */
	public static String VersionName(Context _ctxt) {
		PackageManager manager = _ctxt.getPackageManager();
		String versionName = "";
		PackageInfo info;
		
		try {
			info = manager.getPackageInfo(_ctxt.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
		
	}
	
	public static void PlayVibrate(Context _ctxt) {
		// Same rule as the sound flag: only "0" in vibe.txt turns vibration off, and a missing
		// file means vibrate.
		String vibeOnOff = ReadTextFileLocally("vibe.txt", _ctxt);
		if (vibeOnOff.equals("0")) { return; } // 不振动
		
		Vibrator vibrator = (Vibrator)_ctxt.getSystemService(_ctxt.VIBRATOR_SERVICE);

        //Vibrate 300 milliseconds 
        vibrator.vibrate(300);
	}
	
	/**
	 * Each server helper calls this once per request, so every request reads uuid.txt again
	 * through UUID.
	 */
	public static String DEVICE_ID(Context _context) {
		return UUID(_context);
	}
	
	/**
	 * matches() needs the whole string to fit the pattern, not just part of it. For example ("1",
	 * "\\d") gives true and ("a1", "\\d") gives false. The pattern is compiled on every call, and
	 * a bad pattern throws PatternSyntaxException.
	 */
	public static boolean MatchRegexp(String _str, String _regexp) {
		Pattern p = Pattern.compile(_regexp);
		Matcher m = p.matcher(_str);
		return m.matches();
	}
	
	/**
	 * No buttons are added, so the dialog closes only by the builder's default cancel behaviour,
	 * such as Back or a touch outside.
	 */
	public static void Alert(String _title, String _description, View _v) {
		AlertDialog.Builder b = new AlertDialog.Builder(_v.getContext());
        b.setTitle(_title);
        b.setIcon(R.drawable.ic_alert);
        b.setMessage(_description).show();
	}
	/**
	 * Same as Alert, but uses an Activity as the context instead of a view's context.
	 */
	public static void AlertACT(String _title, String _description, Activity _act) {
		AlertDialog.Builder b = new AlertDialog.Builder(_act);
        b.setTitle(_title);
        b.setIcon(R.drawable.ic_alert);
        b.setMessage(_description).show();
	}
	
	/**
	 * Pads with two zeros and keeps the last three chars. 7 gives "007" and 42 gives "042". 1234
	 * becomes "001234" and then "234", and -5 becomes "00-5" and then "0-5". The result is always
	 * exactly three characters.
	 */
	public static String PreZero(int _number) {
		 String num = String.valueOf(_number);
		    String fixnum = "00" + num;
		    num = fixnum.substring(fixnum.length() - 3, fixnum.length());
		    return num;
	}
	
	/**
	 * Rounds half up, so 2.5f gives 3 and -2.5f gives -2.
	 */
	public static int FloatToInt(float _f) {
        return Math.round(_f);
	}
	
	/**
	 * setCancelable(false) blocks Back and outside touches, so the OK button is the only way out.
	 * Pressing it runs the listener, and the dialog also dismisses itself.
	 */
	public static void ModuleAlert(String _title, String _description, DialogInterface.OnClickListener _onClickListener, View _v) {
		AlertDialog.Builder b = new AlertDialog.Builder(_v.getContext());
        b.setTitle(_title)
        	.setCancelable(false)
        	.setIcon(R.drawable.ic_alert)
        	.setPositiveButton("确定", _onClickListener)
        	.setMessage(_description).show();
	}
	/**
	 * Activity-context form of ModuleAlert; LogoutMM uses it.
	 */
	public static void ModuleAlertACT(String _title, String _description, DialogInterface.OnClickListener _onClickListener, Activity _act) {
		AlertDialog.Builder b = new AlertDialog.Builder(_act);
        b.setTitle(_title)
        	.setCancelable(false)
        	.setIcon(R.drawable.ic_alert)
        	.setPositiveButton("确定", _onClickListener)
        	.setMessage(_description).show();
	}
	
	
	/**
	 * key and page go in the POST body. useridentity and the device id are appended to the query
	 * string as-is. A network failure or a reply that is not JSON reaches the caller as an
	 * exception.
	 */
	public static JSONObject SearchJSONOBJ(String _key, int _pageNumber, Context _ctxt) throws Exception {
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(2);
		_nvp.add(new BasicNameValuePair("key", _key));
		_nvp.add(new BasicNameValuePair("page", String.valueOf(_pageNumber)));
		
		// When the identity file is missing this is "", and the request is still sent with an
		// empty useridentity.
		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.POST("search.ashx?action=search&useridentity="+uid+"&did="+DEVICE_ID(_ctxt), _nvp);
		return new JSONObject(response);
	}
	
	/**
	 * Like SearchJSONOBJ, but posts only the page number to the search_replies action.
	 */
	public static JSONObject SearchRepliesJSONOBJ(int _page, Context _ctxt) throws Exception {
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(1);
		_nvp.add(new BasicNameValuePair("page", String.valueOf(_page)));
		
		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.POST("search.ashx?action=search_replies&useridentity="+uid+"&did="+DEVICE_ID(_ctxt), _nvp);
		return new JSONObject(response);
	}
	
	/**
	 * The score is posted as its decimal text. The raw JSON reply is returned without checking
	 * "err".
	 */
	public static JSONObject SavePokerScore(int _score, Context _ctxt) throws Exception {
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(1);
		_nvp.add(new BasicNameValuePair("score", String.valueOf(_score)));

		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.POST("game.ashx?action=check_pokerscore&useridentity="+uid+"&did="+DEVICE_ID(_ctxt), _nvp);
		return new JSONObject(response);
	}
	
	/**
	 * Sends neither the identity nor the device id. Only the action is in the path.
	 */
	public static JSONObject LoadPokerRank() throws Exception {
		String response = Remote.HttpGET("game.ashx?action=check_pokerrank");
		return new JSONObject(response);
	}
	
	
	/**
	 * Differs from TShirtJSONOBJ only in the action name, get_tshirt against tshirt.
	 */
	public static JSONObject GetTShirtJSONOBJ(Context _ctxt) throws Exception {
		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.HttpGET("profile.ashx?action=get_tshirt&useridentity="+uid+"&did="+DEVICE_ID(_ctxt));
		return new JSONObject(response);
	}

	
	public static JSONObject TShirtJSONOBJ(Context _ctxt) throws Exception {
		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.HttpGET("profile.ashx?action=tshirt&useridentity="+uid+"&did="+DEVICE_ID(_ctxt));
		return new JSONObject(response);
	}
	
	/**
	 * Appends content with no separator to a file at the root of external storage. Errors are
	 * printed, not thrown.
	 */
	public static void Log(String fileName, String content) {
		FileOutputStream fout = null;
		OutputStreamWriter osw = null;

		/* Open the filestream of the supplied filename */
		String folder = Environment.getExternalStorageDirectory()
				.toString();

		File file = new File(folder+"/"+fileName);

		// The true flag on FileOutputStream opens the file in append mode, so repeated calls add
		// to the file instead of replacing it.
		try {

			/* Open/Create file */
			fout = new FileOutputStream(file, true);
			/* write data */
			osw = new OutputStreamWriter(fout);
			/* Write the string to the file */
			osw.write(content);
			osw.flush();
			/* ensure that everything is really written out and close */
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				
				// The writer is closed first so any buffered chars reach the stream. Closing the
				// already-closed FileOutputStream again does nothing.
				if (osw != null) osw.close();
				if (fout != null) fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posts convid and lastspeakid to load_speakings. NewSpeakingsJSONOBJ has the same shape but
	 * sends firstspeakid to load_new_speakings.
	 */
	public static JSONObject SearchSpeakingsJSONOBJ(String _lastSpeakId, String _convId, Context _ctxt) throws Exception {
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(2);
		_nvp.add(new BasicNameValuePair("convid", _convId));
		_nvp.add(new BasicNameValuePair("lastspeakid", _lastSpeakId));
		
		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.POST("search.ashx?action=load_speakings&useridentity="+uid+"&did="+DEVICE_ID(_ctxt), _nvp);
		return new JSONObject(response);
	}
	
	public static JSONObject NewSpeakingsJSONOBJ(String _firstSpeakId, String _convId, Context _ctxt) throws Exception {
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(2);
		_nvp.add(new BasicNameValuePair("convid", _convId));
		_nvp.add(new BasicNameValuePair("firstspeakid", _firstSpeakId));
		
		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.POST("search.ashx?action=load_new_speakings&useridentity="+uid+"&did="+DEVICE_ID(_ctxt), _nvp);
		return new JSONObject(response);
	}
	
	public static String SpeakToServer(String _word, String _convId, Context _ctxt) throws Exception {
		String result = "";
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(2);
		_nvp.add(new BasicNameValuePair("word", _word));
		_nvp.add(new BasicNameValuePair("convid", _convId));

		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.POST("search.ashx?action=speak&useridentity="+uid+"&did="+DEVICE_ID(_ctxt), _nvp);
		JSONObject jsonObject = new JSONObject(response);
		// A JSON null "err" also reads as the text "null" through getString, so both mean "ok".
		// Any other text is returned as the error, and a reply without "err" throws JSONException.
		result = jsonObject.getString("err").equals("null") ? "ok" : jsonObject.getString("err");
		return result;
	}
	
	public static String SaveTShirt(String _gender, String _size, String _addr, String _mobile, String _person, Context _ctxt) throws Exception {
		String result = "";
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(5);
		_nvp.add(new BasicNameValuePair("gender", _gender));
		_nvp.add(new BasicNameValuePair("size", _size));
		_nvp.add(new BasicNameValuePair("addr", _addr));
		_nvp.add(new BasicNameValuePair("mobile", _mobile));
		_nvp.add(new BasicNameValuePair("person", _person));

		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.POST("profile.ashx?action=save_ship&useridentity="+uid+"&did="+DEVICE_ID(_ctxt), _nvp);
		JSONObject jsonObject = new JSONObject(response);
		result = jsonObject.getString("err").equals("null") ? "ok" : jsonObject.getString("err");
		return result;
	}
	
	/**
	 * Reads the identity and device id once into locals and sends them with a GET rather than a
	 * POST.
	 */
	public static String NewMessageHint(Context _ctxt) throws Exception {
		String result = "";
		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String did = DEVICE_ID(_ctxt);
		
		String response = Remote.HttpGET("search.ashx?action=newmsg&useridentity="+uid+"&did="+did);
		JSONObject jsonObject = new JSONObject(response);
		// On success the value is "ok_" plus the server's "result", so a result of 3 yields
		// "ok_3". Callers have to strip the prefix.
		result = jsonObject.getString("err").equals("null") ? "ok_"+jsonObject.getString("result") : jsonObject.getString("err");
		return result;
	}
	
	public static String DeleteConversation(String _convId, Context _ctxt) throws Exception {
		String result = "";
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(1);
		_nvp.add(new BasicNameValuePair("convid", _convId));

		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.POST("search.ashx?action=delete_conv&useridentity="+uid+"&did="+DEVICE_ID(_ctxt), _nvp);
		JSONObject jsonObject = new JSONObject(response);
		result = jsonObject.getString("err").equals("null") ? "ok" : jsonObject.getString("err");
		return result;
	}
	
	/**
	 * Returns the server's version string exactly as sent; no comparison is made here.
	 */
	public static String CheckNewVersion() throws Exception {
		String response = Remote.HttpGET("profile.ashx?action=check_newversion");
		return new JSONObject(response).getString("version");
	}
	
	/**
	 * Login.DoLogout runs at once, before the dialog appears, and always receives
	 * DengTaActivity.act rather than _act. Its result is kept in logoutStr for the click handler.
	 */
	public static void LogoutMM(final Activity _act) {
		logoutStr = "";
		logoutStr = Login.DoLogout(DengTaActivity.act);
		DT.ModuleAlertACT("警告", "此账号已在其它设备上登录，请重新登录。", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With "ok", CoverActivity is started first, then the service is stopped, then
				// each tracked activity is finished. Any other value is shown to the user as the
				// message.
				if (logoutStr.equals("ok")) {
					_act.startActivity(new Intent(_act, CoverActivity.class));
					// The list size is read once before the loop. Null entries are skipped.
					int siz = DengTaActivity.activityList.size();
					DengTaService.actSrv.stopSelf();
	    			for (int i=0;i<siz;i++) {
	    				if (DengTaActivity.activityList.get(i) != null) {
	    					((Activity)DengTaActivity.activityList.get(i)).finish();
	    				}
	    			}
				} else {
					AlertACT("提示", logoutStr, _act);
				}
			}
		}, _act);
	}

	/**
	 * A null or empty name returns false without asking PackageManager. GET_UNINSTALLED_PACKAGES
	 * also finds apps that were uninstalled but still have their data kept.
	 */
	public static boolean IsAppExisted(String packageName, Context _ctxt) {  
	    boolean installed = false;  
	    if ((packageName == null) || "".equals(packageName))  
	    return installed;  
	    try {  
	    _ctxt.getPackageManager().getApplicationInfo(  
	    packageName, PackageManager.GET_UNINSTALLED_PACKAGES);  
	    installed = true;  
	    } catch (PackageManager.NameNotFoundException e) {  
	    installed = false;  
	    }  
	    return installed;  
	}  
	
	public static String NewVersionHint(Context _ctxt) {
		// If the fetch or parse fails, version keeps this starting value of 90. The comparison
		// below excludes 90, so "new" is never returned in that case, nor when the server really
		// reports 90.
		int version = 90;
		String newGame = "";
		
		String response = Remote.HttpGET("profile.ashx?action=check_newversion_game");
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(response);
			// Dots are removed before parsing, so "1.2.3" becomes 123.
			version = Integer.parseInt(jsonObject.getString("version").toString().replaceAll("\\.", ""),10);
			String game = jsonObject.getString("games").toString();
			String curGames = ReadTextFileLocally("games.txt", _ctxt);
			// On the first run games.txt is seeded with a built-in list and saved. The server list
			// is then compared against that list instead of against "".
			if (curGames.length() == 0) { curGames = "poker:超级扑克:com.renritra.dengta.SuperPokerActivity"; StoreTextFileLocally("games.txt", curGames, _ctxt); }
			// ",game" is added whenever the server's games string differs at all from the stored
			// one. LoadNewGames saving the server list is what clears this flag on the next check.
			newGame = game.equals(curGames) ? "" : ",game";
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs outside the try block, so a local version name with characters other than digits
		// and dots throws NumberFormatException to the caller. For example, server "1.2.3" (123)
		// against local "1.2.0" (120) gives "new".
		int currVersion = Integer.parseInt(VersionName(_ctxt).toString().replaceAll("\\.", ""), 10);
		String result = ""; 
		result = version > currVersion && version != 90 ? "new" : "";
		// Possible results are "", "new", ",game" and "new,game".
		return result+newGame;
	}
	
	/**
	 * Overwrites games.txt with the server's list. If the fetch or parse fails, the old file stays
	 * as it was.
	 */
	public static void LoadNewGames(Context _ctxt) {
		String response = Remote.HttpGET("profile.ashx?action=check_newversion_game");
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(response);
			String games = jsonObject.getString("games").toString();
			StoreTextFileLocally("games.txt", games, _ctxt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply text is sent under the "key" field together with mid_uid. The "err" field is
	 * mapped as in SpeakToServer.
	 */
	public static String ReplyWord(String _reply, String _mid_uid, Context _ctxt) throws Exception {
		String result = "";
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(2);
		_nvp.add(new BasicNameValuePair("key", _reply));
		_nvp.add(new BasicNameValuePair("mid_uid", _mid_uid));

		String uid = ReadTextFileLocally("useridentity", _ctxt);
		String response = Remote.POST("search.ashx?action=reply&useridentity="+uid+"&did="+DEVICE_ID(_ctxt), _nvp);
		JSONObject jsonObject = new JSONObject(response);
		result = jsonObject.getString("err").equals("null") ? "ok" : jsonObject.getString("err");
		return result;
	}
	
	/**
	 * Cancel only dismisses the dialog, and the listener runs for OK alone. Since the dialog
	 * cannot be cancelled, these two buttons are the only exits.
	 */
	public static void ModuleAlertOKCancel(String _title, String _description, DialogInterface.OnClickListener _onClickListener, View _v) {
		AlertDialog.Builder b = new AlertDialog.Builder(_v.getContext());
        b.setTitle(_title)
        	.setCancelable(false)
        	.setIcon(R.drawable.ic_alert)
        	.setPositiveButton("确定", _onClickListener)
        	.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
			})
        	.setMessage(_description).show();
	}
	
	/**
	 * Random on every call. Removing the hyphens leaves 32 hex chars.
	 */
	public static String GUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString().replaceAll("-", "");
	}
	
	/**
	 * RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and the 100 KB array is the decoder's
	 * scratch buffer. decodeStream returns null for data it cannot decode, and that null is passed
	 * back. A missing file throws FileNotFoundException.
	 */
	public static Bitmap LocalIMG(String _imgPath) throws IOException {
		InputStream is = new FileInputStream(_imgPath);

		BitmapFactory.Options opts = new BitmapFactory.Options();  

		opts.inTempStorage = new byte[100*1024];  

		opts.inPreferredConfig= Bitmap.Config.RGB_565;  

		opts.inPurgeable = true;   

		opts.inInputShareable = true; 
		
	    Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
	    is.close();
	    
	    return bitmap;
	}
	
	/**
	 * MODE_PRIVATE replaces the whole file instead of appending. Failures are only printed, so a
	 * failed write is seen later as the old or missing value.
	 */
	public static void StoreTextFileLocally(String _fileName, String _content, Context _context) {
		try {
			FileOutputStream fOut = _context.openFileOutput(_fileName, Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(_content);
			osw.flush();
			osw.close();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reacting only to ACTION_UP makes one Enter press give one click rather than two. Returning
	 * false lets the EditText still handle the key. The listener replaces any OnKeyListener set
	 * earlier on _edt.
	 */
	public static void EnterPressButton(EditText _edt, final Button _btn) {
		_edt.setOnKeyListener(new View.OnKeyListener() {  
		    public boolean onKey(View v, int keyCode, KeyEvent event) {  
		        if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {  
		            _btn.performClick();
		        }  
		        return false;  
		    }  
		});
	}
	/**
	 * Same as EnterPressButton, for an ImageButton.
	 */
	public static void EnterPressImageButton(EditText _edt, final ImageButton _btn) {
		_edt.setOnKeyListener(new View.OnKeyListener() {  
		    public boolean onKey(View v, int keyCode, KeyEvent event) {  
		        if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {  
		            _btn.performClick();
		        }  
		        return false;  
		    }  
		});
	}
	
	/**
	 * A missing file throws FileNotFoundException, which the IOException catch handles, so ""
	 * stands for both missing and empty files. Text is read in READ_BLOCK_SIZE chunks: a 250-char
	 * file is read as 100, 100 and 50, and the loop stops at -1.
	 */
	public static String ReadTextFileLocally(String _fileName, Context _context) {
		
		String content = "";
		int charRead;
		try {
			FileInputStream fIn = _context.openFileInput(_fileName);
			InputStreamReader isr = new InputStreamReader(fIn);
			char[] inputBuffer = new char[READ_BLOCK_SIZE];
			String readString;
			while ((charRead = isr.read(inputBuffer)) > 0) {
				readString = String.copyValueOf(inputBuffer, 0, charRead);
				content += readString;
				inputBuffer = new char[READ_BLOCK_SIZE];
			}
			isr.close();
			fIn.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return content;
		
	}
	
	/**
	 * The image is decoded as RGB_565, re-encoded as JPEG at quality 100, and then Base64-encoded
	 * with DEFAULT flags, which break the output into lines.
	 */
	public static String BitmapToString(String _imgPath) {
		String encoded = "";
		try {
		InputStream is = new FileInputStream(_imgPath);
		BitmapFactory.Options opts = new BitmapFactory.Options();  

		opts.inTempStorage = new byte[100*1024];  

		opts.inPreferredConfig= Bitmap.Config.RGB_565;  

		opts.inPurgeable = true;  

		opts.inInputShareable = true; 
		
	    Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
	    is.close();
	    // Turns an undecodable file into an IOException so it lands in the catch below instead of
	    // failing at compress.
	    if (bitmap == null) throw new IOException("not an image: " + _imgPath);
	    ByteArrayOutputStream bStream = new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);  
		byte[] array = bStream.toByteArray();
		encoded = Base64.encodeToString(array, Base64.DEFAULT);
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // Returns "" when the file cannot be opened, read or decoded.
	    return encoded;
	}
	
	/**
	 * Finishes every non-null tracked activity, as LogoutMM does. It does not stop the service and
	 * does not start another screen.
	 */
	public static void FinishAllActivities() {
		int siz = DengTaActivity.activityList.size();
		for (int i=0;i<siz;i++) {
			if (DengTaActivity.activityList.get(i) != null) {
				((Activity)DengTaActivity.activityList.get(i)).finish();
			}
		}
	}
	
	/**
	 * Looks only at the top activity of the most recent task and returns true when its package
	 * equals this app's own package.
	 */
	public static boolean IsRunningFront(Context _ctxt) {
		ActivityManager am = (ActivityManager) _ctxt.getSystemService(Context.ACTIVITY_SERVICE);  
	    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;  
	    String currentPackageName = cn.getPackageName();  
	  
	    if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(_ctxt.getPackageName()))    {  
	        return true;  
	    }  
	  
	    return false;
	}
}
