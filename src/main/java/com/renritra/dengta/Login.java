/*
 * Static helpers that call the login.ashx endpoint through Remote to recover a password, sign in,
 * sign out or delete an account. A reply whose "err" field prints as "null" counts as success.
 * DoLogout and DoDestroy stop DengTaService, notify the server and blank the stored identity. Both
 * need DengTaActivity.act to be set.
 */
package com.renritra.dengta;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login {

	public static String GetBackPswd(String _mobile) throws JSONException {
		String json = Remote.HttpGET("login.ashx?action=send_password&mobile=" + _mobile);
		JSONObject jsonObject = new  JSONObject(json);
		// Returns "ok" on success, otherwise a fixed message rather than the server's error text.
		return jsonObject.get("err").toString().equals("null") ? "ok" : "服务器错误，密码发送失败，请稍后再试。";
	}

	public static String DoLogin(String _mobile, String _pswd, Context _context) throws JSONException {
		
        final String _deviceId = DT.DEVICE_ID(_context);
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(1);
		// Only the password goes in the POST body; the mobile number and device id are query
		// parameters.
		_nvp.add(new BasicNameValuePair("pswd", _pswd));
		
		String json = Remote.POST("login.ashx?action=login&mobile=" + _mobile + "&did=" + _deviceId, _nvp);
		JSONObject jsonObject = new  JSONObject(json);
		
		String result;
		if (jsonObject.get("err").toString().equals("null")) {
			
			// On success the device id, identity, mobile number and raw profile JSON are all kept
			// locally for later calls.
			DT.StoreTextFileLocally("deviceid", _deviceId, _context);
			DT.StoreTextFileLocally("useridentity", jsonObject.get("useridentity").toString(),_context);
			DT.StoreTextFileLocally("userid", _mobile, _context);
			DT.StoreTextFileLocally("profile", json,_context);
			//头像下载到本地
			Profile.SaveAvatarPicture(jsonObject.get("avt").toString());
			
			// The returned identity is what LoginActivity checks against its success pattern. On
			// failure the error text is returned instead.
			result = jsonObject.get("useridentity").toString();
		} else {
			result = jsonObject.get("err").toString();
		}
		
		return result;
	}
	
	public static String DoLogout(Context _ctxt) {		
		DengTaActivity.act.stopService(new Intent(DengTaActivity.act, DengTaService.class));
		
		String uid = DT.ReadTextFileLocally("useridentity",_ctxt);
		String url = "login.ashx?action=logout&useridentity=" + uid + "&did=" + DT.DEVICE_ID(_ctxt);
		Remote.HttpGET(url);
		DT.StoreTextFileLocally("useridentity", "",_ctxt);

		return "ok";		
	}
    public  static String DoDestroy(Context _ctxt) {

        DengTaActivity.act.stopService(new Intent(DengTaActivity.act, DengTaService.class));

        String uid = DT.ReadTextFileLocally("useridentity",_ctxt);
        String url = "login.ashx?action=destroy&useridentity=" + uid + "&did=" + DT.DEVICE_ID(_ctxt);
        Remote.HttpGET(url);
        DT.StoreTextFileLocally("useridentity", "",_ctxt);
        // Unlike logout, destroy also blanks uuid.txt.
        DT.StoreTextFileLocally("uuid.txt",  "",_ctxt);
        return "ok";
    }
}
