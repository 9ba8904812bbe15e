/*
 * Fills one mutable result object from the server's JSON replies, where each parse method reads
 * its own layout of keys: mostly single letters such as z, b and c, or code, data and msg. Each
 * parser overwrites only the fields it reads and gives missing or JSON-null keys a default of 0,
 * "" or -1. It catches JSONException, prints it and keeps whatever was assigned before the
 * failure. buildJson and getShotName return null, so the class only reads replies.
 */
package com.selroza.sdk.domain;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultCode implements JsonParseInterface{
    public int code;
	public String data;

	public String username;
	public String password;

	public String sign;
	public String phone;
	public long logintime;
	public String msg;
	public String severid;
	public int age;
	public boolean isRz;
	public String url;
	/**
	 * Both lists are created up front and never reset, so calling parseTrumpetJson again on the
	 * same instance appends to mdatas rather than replacing it.
	 */
	public  TrumpetResult datas=new TrumpetResult();
    public  List<TrumpetResult.DataBean> mdatas=new ArrayList<>();
	public String token;
	/**
	 * Defaults to "" and is set only by parseLoginJson and regJson.
	 */
	public String email = "";
	/**
	 * Returns null instead of a request body.
	 */
	@Override
	public JSONObject buildJson(Context context) {
		return null;
	}

	@Override
	public String getShotName() {
		return null;
	}

    public void loginoutJson(JSONObject json){
        try {
            // A non-numeric z makes getInt throw, which skips msg and leaves it at its previous
            // value.
            code = json.isNull("z") ? 0 : json.getInt("z");
            msg = json.isNull("b") ? "" : json.getString("b");
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }
    /**
     * In this layout b holds the username and c the message.
     */
    public void oneregJson(JSONObject json) {
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            username = json.isNull("b") ? "" : json.getString("b");
            msg = json.isNull("c") ? "" : json.getString("c");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public void parseABCJson(JSONObject json){
        try {
            // Unlike its siblings, this layout takes the code from key a instead of z.
            code = json.isNull("a") ? 0 : json.getInt("a");
            msg = json.isNull("b") ? "" : json.getString("b");
            data = json.isNull("c") ? "" : json.getString("c");
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }
    public void parseZBCJson(JSONObject json){
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            msg = json.isNull("b") ? "" : json.getString("b");
            data = json.isNull("c") ? "" : json.getString("c");
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }
    public void parseTTBTwoJson(JSONObject json){
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            // Here b carries data and c carries msg, the reverse of parseZBCJson.
            data = json.isNull("b") ? "" : json.getString("b");
            msg = json.isNull("c") ? "" : json.getString("c");
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }
    public void parseVisitorBindingJson(JSONObject json){
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            username = json.isNull("b") ? "" : json.getString("b");
            password = json.isNull("c") ? "" : json.getString("c");
            msg = json.isNull("d") ? "" : json.getString("d");
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }
    public void parseIdCheckJson(JSONObject json){
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            msg = json.isNull("b") ? "" : json.getString("b");
            // -1 marks an absent age, distinct from a real 0.
            age = json.isNull("c") ? -1 : json.getInt("c");
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }
    public void parseCodeDataMsgJson(JSONObject json){
        try {
            code = json.isNull("code") ? 0 : json.getInt("code");
            data = json.isNull("data") ? "" : json.getString("data");
            msg = json.isNull("msg") ? "" : json.getString("msg");

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }
    public void parseNoticeBoardJson(JSONObject json){
        try {
            // Reads the same code, data and msg keys as parseCodeDataMsgJson.
            code = json.isNull("code") ? 0 : json.getInt("code");
            data = json.isNull("data") ? "" : json.getString("data");
            msg = json.isNull("msg") ? "" : json.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public void parseTrumpetJson(JSONObject json){
        JSONArray jsonArray;
        try {
            // Uses strict getters with no defaults, so a missing code, msg, data or item key
            // throws and ends the loop with the earlier items already in mdatas.
            datas.setCode(json.getString("code"));
            datas.setMsg(json.getString("msg"));
            jsonArray = json.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                TrumpetResult.DataBean data = new TrumpetResult.DataBean();
                data.setUsername(jsonObject.getString("username"));
                data.setNickname(jsonObject.getString("nickname"));
                data.setSign(jsonObject.getString("sign"));
                data.setLogin_time(jsonObject.getString("login_time"));
                mdatas.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    @Override
    public void parseJson(JSONObject json) {
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            username = json.isNull("b") ? "" : json.getString("b");
            password = json.isNull("c") ? "" : json.getString("c");
            sign = json.isNull("d") ? "" : json.getString("d");
            // A missing, null or empty "e" gives 0 instead of failing in getString or getLong.
            logintime = json.isNull("e") || "".equals(json.getString("e")) ? 0 : json.getLong("e");
            msg = json.isNull("f") ? "" : json.getString("f");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseLoginJson(JSONObject json) {
        // Only a string value is kept; a number, an object or an absent email gives "". This runs
        // before the try block, so email is set even if later parsing fails.
        email = json.opt("email") instanceof String ? json.optString("email", "") : "";
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            username = json.isNull("b") ? "" : json.getString("b");
            password = json.isNull("c") ? "" : json.getString("c");

                // When c is empty the token stands in as the password; for example
                // {"c":"","token":"t1"} gives password and token both t1.
                if(TextUtils.isEmpty(password)){
                    password = json.isNull("token") ? "" : json.getString("token");
                }
            token=json.isNull("token") ? "" : json.getString("token");
            sign = json.isNull("d") ? "" : json.getString("d");
            age = json.isNull("age") ? -1 : json.getInt("age");
            isRz = json.isNull("isRz") ? false : json.getBoolean("isRz");
            severid = json.isNull("sid")?"":json.getString("sid");
            phone   =json.isNull("mobile")?"":json.getString("mobile");
            avatar  =json.isNull("avatar")?"":json.getString("avatar");
            // optLong returns 0 for an absent e or one that cannot be read as a number, so this
            // line never throws.
            logintime = json.optLong("e", 0);
            // In this layout msg comes from x, not from b or f as in the other parsers.
            msg = json.isNull("x") ? "" : json.getString("x");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Filled only by parseLoginJson from key avatar; an absent or null value gives "".
     */
    public String avatar;
    public void regJson(JSONObject json) {
        email = json.opt("email") instanceof String ? json.optString("email", "") : "";
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            username = json.isNull("b") ? "" : json.getString("b");
            password = json.isNull("c") ? "" : json.getString("c");
            // msg and sign are both read from d, so they end up equal whenever the parse reaches
            // them.
            msg = json.isNull("d") ? "" : json.getString("d");
            sign = json.isNull("d") ? "" : json.getString("d");
            logintime = json.isNull("e") ? 0 : json.optLong("e", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the parsed fields except email and avatar.
     */
    @Override
    public String toString() {
        return "ResultCode{" +
                "code=" + code +
                ", data='" + data + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", sign='" + sign + '\'' +
                ", phone='" + phone + '\'' +
                ", logintime=" + logintime +
                ", msg='" + msg + '\'' +
                ", severid='" + severid + '\'' +
                ", age=" + age +
                ", isRz=" + isRz +
                ", url='" + url + '\'' +
                ", datas=" + datas +
                ", mdatas=" + mdatas +
                ", token=" + token +
                '}';
    }
}
