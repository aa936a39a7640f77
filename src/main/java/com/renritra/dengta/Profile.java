/*
 * Sends the user's profile changes to the server's profile.ashx handler and keeps local copies of
 * the results. Each request method reads the stored user identity and the device id, appends them
 * to the action URL, posts form fields through Remote, and parses the JSON reply, where an err
 * field printing as "null" means success. On success most methods overwrite the locally stored
 * profile text with the whole reply, and on failure they return the err text, so callers must tell
 * success from error by each method's own success value. The avatar methods download an image from
 * the server and save it as JPEG in one folder on external storage.
 */
package com.renritra.dengta;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
	/**
	 * Built once when the class loads; the trailing slash lets file names be appended directly.
	 */
	public final static String AVATAR_PATH = Environment.getExternalStorageDirectory() + "/dengta_avatar/";
	
	/**
	 * Returns the avatar id the server assigns on success, or the err text otherwise, with no
	 * marker telling the two apart. On success the image is fetched back from the server by that
	 * id and saved as my_avatar.jpg, rather than copied from _imgPath.
	 */
	public static String UploadAvatar( String _imgPath, Context _ctxt ) throws JSONException{
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(1);
		_nvp.add( new BasicNameValuePair( "avatarbitmapbase64", DT.BitmapToString(_imgPath) ) );
		String _err = null;
		String uid = DT.ReadTextFileLocally("useridentity", _ctxt );
		String json = Remote.POST("profile.ashx?action=upload_avatar&useridentity="+uid+"&did="+DT.DEVICE_ID(_ctxt), _nvp);
		JSONObject jsonObject = new JSONObject(json);
		// JSONObject.get gives JSONObject.NULL for a JSON null, whose text is "null", so a null
		// and a literal "null" string both count as success; a reply without err throws
		// JSONException.
		if( jsonObject.get("err").toString().equals("null") ) {
			SaveAvatarPicture( jsonObject.get("avatar").toString() );
			return jsonObject.get("avatar").toString();
		}
		_err = jsonObject.get("err").toString();
		return _err;
	}
	
	/**
	 * Returns an empty string on success and the err text on failure; the reply replaces the
	 * stored profile only on success.
	 */
	public static String UpdateProfile( String _profile, Context _ctxt ) throws JSONException{
		String uid = DT.ReadTextFileLocally("useridentity", _ctxt );
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(1);
		_nvp.add( new BasicNameValuePair( "profile", _profile ) );
		String _err = null;
		String json = Remote.POST("profile.ashx?action=update_profile&useridentity="+uid+"&did="+DT.DEVICE_ID(_ctxt), _nvp);
		JSONObject jsonObject = new JSONObject(json);
		if( jsonObject.get("err").toString().equals("null") ) {
			DT.StoreTextFileLocally( "profile", json, _ctxt );
		} else {
			_err = jsonObject.get("err").toString();
			return _err;
		}
		return "";
	}
	
	/**
	 * _searchRange must hold at least three entries, sent in order as sg, sa and sl; success
	 * returns "ok".
	 */
	public static String UpdateSearchRange( String[] _searchRange, Context _ctxt ) throws JSONException{
		String uid = DT.ReadTextFileLocally("useridentity", _ctxt );
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(1);
		_nvp.add( new BasicNameValuePair( "sg", _searchRange[0] ) );
		_nvp.add( new BasicNameValuePair( "sa", _searchRange[1] ) );
		_nvp.add( new BasicNameValuePair( "sl", _searchRange[2] ) );
		String _err = null;
		String json = Remote.POST("profile.ashx?action=update_searchrange&useridentity="+uid+"&did="+DT.DEVICE_ID(_ctxt), _nvp);
		JSONObject jsonObject = new JSONObject(json);
		if( jsonObject.get("err").toString().equals("null") ) {
			DT.StoreTextFileLocally( "profile", json, _ctxt );
		} else {
			_err = jsonObject.get("err").toString();
			return _err;
		}
		return "ok";
	}
	
	/**
	 * On success returns "ok_" followed by the city the server reports, so callers can strip the
	 * prefix; otherwise returns the err text.
	 */
	public static String UpdateLocation( String _lng, String _lat, Context _ctxt ) throws JSONException{
		String uid = DT.ReadTextFileLocally("useridentity", _ctxt );
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(2);
		_nvp.add( new BasicNameValuePair( "lng", _lng ) );
		_nvp.add( new BasicNameValuePair( "lat", _lat ) );
		String _err = null;
		String json = Remote.POST("profile.ashx?action=update_location&useridentity="+uid+"&did="+DT.DEVICE_ID(_ctxt), _nvp);
		JSONObject jsonObject = new JSONObject(json);
		if( jsonObject.get("err").toString().equals("null") ) {
			DT.StoreTextFileLocally( "profile", json, _ctxt );
			return "ok_" + jsonObject.get("city").toString();
		} else {
			_err = jsonObject.get("err").toString();
		}
		return _err;
	}
	
	/**
	 * Sends the old and new password as op and np; returns "ok" or the err text and stores nothing
	 * locally.
	 */
	public static String ChangePswd( String _oldPswd, String _newPswd, Context _ctxt ) throws JSONException{
		String uid = DT.ReadTextFileLocally("useridentity", _ctxt );
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(2);
		_nvp.add( new BasicNameValuePair( "op", _oldPswd ) );
		_nvp.add( new BasicNameValuePair( "np", _newPswd ) );
		String _err = null;
		String json = Remote.POST("profile.ashx?action=change_pswd&useridentity="+uid+"&did="+DT.DEVICE_ID(_ctxt), _nvp);
		JSONObject jsonObject = new JSONObject(json);
		if( ! jsonObject.get("err").toString().equals("null") ) {
			_err = jsonObject.get("err").toString();
			return _err;
		}
		return "ok";
	}
	
	/**
	 * Downloads the avatar by id and always writes it to the fixed file my_avatar.jpg, replacing
	 * the previous one; failures are only printed.
	 */
	public static void SaveAvatarPicture( String _avtString ) {
		String avatar = "avatar/" + _avtString + ".jpg";
		Bitmap bmp = Remote.IMG(avatar);
        
        File dirFile = new File( AVATAR_PATH );
        if( ! dirFile.exists() ) {
        	dirFile.mkdirs();
        }
        // .nomedia is the Android marker that keeps the media scanner from indexing this folder;
        // it is created once and left in place.
        File nomedia = new File( AVATAR_PATH + ".nomedia" );
        if( ! nomedia.exists() ) {
			try {
				nomedia.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        }
		File myCaptureFile = new File( AVATAR_PATH + "my_avatar.jpg" );
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			// The downloaded image is re-encoded as JPEG at quality 80; flush and close each catch
			// their own IOException, so a failed flush still attempts the close.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			try {
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
	}
	
	/**
	 * Same steps as SaveAvatarPicture, but the file is named after the avatar id, so avatars of
	 * several users can be kept side by side.
	 */
	public static void SaveUserAvatarPicture( String _avtString ) {
		String avatar = "avatar/" + _avtString + ".jpg";
		Bitmap bmp = Remote.IMG(avatar);
        
        File dirFile = new File( AVATAR_PATH );
        if( ! dirFile.exists() ) {
        	dirFile.mkdirs();
        }
        File nomedia = new File( AVATAR_PATH + ".nomedia" );
        if( ! nomedia.exists() ) {
			try {
				nomedia.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        }
		File myCaptureFile = new File( AVATAR_PATH + _avtString + ".jpg" );
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			try {
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
	}
	
	/**
	 * Unlike the update methods, returns the raw reply JSON on success without storing it, and
	 * prefixes errors with "error_" so callers can tell the two apart.
	 */
	public static String LoadProfile( Context _ctxt ) throws JSONException {
		String uid = DT.ReadTextFileLocally("useridentity", _ctxt );
		String json = Remote.HttpGET("profile.ashx?action=load_profile&useridentity="+uid+"&did="+DT.DEVICE_ID(_ctxt));
        JSONObject jsonObject = new JSONObject(json);
        if( ! jsonObject.get("err").toString().equals("null") ) {
        	return "error_"+jsonObject.get("err").toString();
        }
		return json;
	}

}
