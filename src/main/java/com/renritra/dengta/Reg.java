/*
 * Wraps the server's registration calls. Each method sends a GET or POST to reg.ashx through
 * Remote and parses the JSON reply. A reply whose "err" value prints as "null" counts as success;
 * otherwise the error text is handed back to the caller. SendVerifyCode and IsVCCorrect must be
 * given the same sessionId so the server can pair the code it sent with the code being checked.
 */
package com.renritra.dengta;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Reg {

	
	/**
	 * Registers this device's account at the given coordinates. On success it stores the whole
	 * reply as the "profile" text file, saves the avatar named in "avt" and returns the "c" field;
	 * otherwise it returns the error text.
	 */
	public static String SetAccount(Context context, String lng, String lat) throws Exception{
		
		String json = Remote
				.HttpGET("reg.ashx?action=set_account&did=" + DT.DEVICE_ID(context) 
						+ "&lng=" + lng + "&lat=" + lat);
		
		String ret = "";
		JSONObject jsonObj = new JSONObject(json);
		
		// get throws JSONException if "err" is absent, and a JSON null prints as "null", so this
		// string compare is the success test used by every method here.
		if (jsonObj.get("err").toString().equals("null")) {
			
				//将json文件保存在手机文件中
				DT.StoreTextFileLocally("profile", json, context);
				
				//保存头像图片
				Profile.SaveAvatarPicture(jsonObj.get("avt").toString());	
		
				ret = jsonObj.get("c").toString();
		} else
			ret = jsonObj.get("err").toString();
		
		return ret;
	}
	
	
	/**
	 * Returns false only when the server reports no error; any error reply is taken to mean the
	 * number is already registered.
	 */
	public static boolean IsMobileExisted(String mobile)
			throws JSONException {
		
		String json = Remote
				.HttpGET("reg.ashx?action=mobile_exsit&mobile=" + mobile);

		boolean ret = true;
		JSONObject jsonObj = new JSONObject(json);

		if (jsonObj.get("err").toString().equals("null")) {
			ret = false;
		}
		else{
			ret = true;
		}

		return ret;
	}
	
	
	/**
	 * Returns "ok" on success, or a fixed user-facing message whatever error the server gave.
	 */
	public static String SendVerifyCode(String mobile,String sessionId) throws JSONException{
		
		String json = Remote
				.HttpGET("reg.ashx?action=send_verifycode&mobile=" + mobile + "&sid="+ sessionId);
		
		String ret = "";
		JSONObject jsonObj = new JSONObject(json);
		
		if (jsonObj.get("err").toString().equals("null")) {
			ret = "ok";
		} else
			ret = "服务器错误，验证码发送失败，请稍后再试。";

		return ret;
	}
	
	
	/**
	 * Returns "ok" when the server accepts the code for this session id; otherwise it returns the
	 * server's own error text.
	 */
	public static String IsVCCorrect(String vc,String sessionId) throws JSONException{
		
		String json = Remote
				.HttpGET("reg.ashx?action=check_verifycode&vc=" + vc + "&sid="+ sessionId);
		
		String ret = "";
		JSONObject jsonObj = new JSONObject(json);
		
		ret = jsonObj.get("err").toString();
		
		if (ret.equals("null")) {
			ret = "ok";
		}
		return ret;
	}
	
	
	public static String CompleteRegister(String mobile,String password,String lng,String lat) throws JSONException{
		
		List<NameValuePair> _nvp = new ArrayList<NameValuePair>(1);
		// The password travels in the POST body, while mobile and coordinates go in the query
		// string.
		_nvp.add(new BasicNameValuePair("pswd", password));
		
		String json = Remote
				.POST("reg.ashx?action=register&mobile=" + mobile 
						+"&lng="+lng+"&lat="+lat, _nvp);
		
		String ret = "";
		JSONObject jsonObj = new JSONObject(json);
		
		ret = jsonObj.get("err").toString();
		
		if (ret.equals("null")) {
			ret = "ok";
		}
		return ret;
	}
	
}
