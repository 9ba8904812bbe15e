/*
 * Holds a user's account details and turns them into request JSON for login, phone verification
 * and visitor binding. buildJson combines the stored fields with device data from
 * WancmsSDKAppService.dm, the app and game ids and a unique id. It also adds a saved logout
 * record, which it then removes from storage. Each builder catches JSONException and returns
 * whatever it had filled so far.
 */
package com.selroza.sdk.domain;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.DeviceIdentifierPolicy;
import com.selroza.sdk.util.SaveUserInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WancmsUserInfo {
	public String uid;
	public String username;
	public String phone;
    public String email;
    public String password;
	public String identifycode;

	public String avatar;
	public String subUsername;
	public String channel_name;
	public double djq;
	public double ttb;
	public double flb;
	public double ldydjq;
	public long logintime;
	public int age;
	public String sign;
    public boolean isRz;
	public String token="";

	/**
	 * Strings start empty, and the four numeric amounts and age start at -1, so an unset value
	 * differs from a real zero; logintime stays 0.
	 */
	public WancmsUserInfo() {
		uid = "";
		username = "";
		phone = "";
		email = "";
		password = "";
		identifycode = "";
        avatar = "";
		subUsername = "";
        channel_name = "";
        djq = -1;
        ttb = -1;
        flb = -1;
        ldydjq = -1;
        age = -1;
		isRz = false;
	}

	/**
	 * Returns "0" when the package lookup fails.
	 */
	public static String getAppVersionCode(Context ctx) {
		int currentVersion = 0;
		try {
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			currentVersion = info.versionCode;
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return String.valueOf(currentVersion);
	}

	public JSONObject buildIdentifyJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("b", phone);
			json.put("z", WancmsSDKAppService.appid);
			json.put("c", "4");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public JSONObject buildJson(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("z", username);
			// password must be non-null. For example, a 19-character value goes in tk with b
			// empty, while a value of 18 characters or fewer goes in b with tk empty.
			if (password.length() > 18) {// 密码长度超过18时按token发送
                json.put("tk", password);
				json.put("b", "");
			} else {
                json.put("tk", "");
				json.put("b", password);
			}
			json.put("c", WancmsSDKAppService.dm.device);
			json.put("d", WancmsSDKAppService.gameid);
			json.put("e", AppUtil.getUniqueId(context));
            json.put("isSimulator", WancmsSDKAppService.dm.isSimulator);
			json.put("f", WancmsSDKAppService.agentid);
			json.put("x", WancmsSDKAppService.appid);
			json.put("i", identifycode);
			json.put("vs", getAppVersionCode(context));
			json.put("o", WancmsSDKAppService.dm.dpi);// 设备dpi
			json.put("p", WancmsSDKAppService.dm.devicename);// 设备名
			json.put("q", WancmsSDKAppService.dm.net_type);// 网络状态类型
			json.put("s", WancmsSDKAppService.dm.deviceinfo);// 设备信息
			String logoutInfo =SaveUserInfoManager.getInstance(context).get("logout_time");
			if(logoutInfo != null && !logoutInfo.equals("")){
				// The stored value must be JSON with username and time keys; otherwise a
				// JSONException skips the rest, including the removal below.
				JSONObject jsonObject = new JSONObject(logoutInfo);
				json.put("t", jsonObject.get("username"));
				json.put("u", jsonObject.get("time"));
			}
			DeviceIdentifierPolicy.putAndroidIdIfEnabled(json, context);
			// Because the record is removed after it is added, the next login sends no t or u
			// unless a new record is saved.
			SaveUserInfoManager.getInstance(context).remove("logout_time");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Sends the same identifycode, phone, username and password as buildJson but under different
	 * keys, plus the unique id as k.
	 */
	public JSONObject buildVisitorBindingJson(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("k", AppUtil.getUniqueId(context));
			json.put("i", identifycode);
			json.put("h", phone);
			json.put("u", username);
			json.put("j", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
    public String getEmail() {
		return email;
	}

	public boolean isRz() {
        return isRz;
    }

    public void setRz(boolean rz) {
        isRz = rz;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
