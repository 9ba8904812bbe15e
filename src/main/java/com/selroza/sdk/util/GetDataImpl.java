/*
 * Sends SDK requests and converts the JSON replies into result objects; the login views call it
 * from AsyncTask background work. Most methods go through post(), which passes the path, the
 * parsed JSON body and a token to SdkAuthTransport. Password login uses EmailAuthApi with
 * EmailPasswordProtocol instead. Some methods pass a null token explicitly, logout takes its token
 * from the caller, and the rest read WancmsSDKAppService.userinfo.token. Failures are handled per
 * method: ResultCode methods return the ResultCode as it stands, forgetPassword and two bean
 * getters return null, and getUserInfo rethrows.
 */
package com.selroza.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.auth.EmailAuthApi;
import com.selroza.sdk.auth.EmailPasswordProtocol;
import com.selroza.sdk.auth.SdkAuthTransport;
import com.selroza.sdk.domain.GetAmountResult;
import com.selroza.sdk.domain.GroupInfoResult;
import com.selroza.sdk.domain.HttpResult;
import com.selroza.sdk.domain.MainfragmentResult;
import com.selroza.sdk.domain.ResultCode;

import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * SDK 接口：通过 SdkAuthTransport 发送，失败时返回读作失败的结果
 */
public class GetDataImpl {
    /**
     * Cached single instance, tied to one application context.
     */
    private static GetDataImpl instance;
    private final Context context;

    private GetDataImpl(Context context) {
        this.context = context;
    }

    public static synchronized GetDataImpl getInstance(Context context) {
        // Rebuilds the instance when the cached context is not this caller's application context;
        // only application contexts are stored, so no Activity is held.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GetDataImpl(context.getApplicationContext());
        }
        return instance;
    }

    private JSONObject post(String path, String json, String token) throws Exception {
        // An empty or null token is sent as null, the same as calls that pass null on purpose.
        return new SdkAuthTransport().request(path, new JSONObject(json), TextUtils.isEmpty(token) ? null : token);
    }

    private JSONObject post(String path, String json) throws Exception {
        return post(path, json, WancmsSDKAppService.userinfo.token);
    }

    /** 账号的请求参数 */
    private String account() throws Exception {
        // Builds the account body under keys z, x and d from the shared user and app state.
        return new JSONObject().put("z", WancmsSDKAppService.userinfo.username)
                .put("x", WancmsSDKAppService.appid).put("d", WancmsSDKAppService.gameid).toString();
    }

    public ResultCode login(String json) {
        try {
            // Password login alone bypasses post(): EmailPasswordProtocol reshapes the request,
            // and it goes out through EmailAuthApi rather than SdkAuthTransport.
            JSONObject request = EmailPasswordProtocol.passwordLoginRequest(new JSONObject(json));
            return EmailPasswordProtocol.parsePasswordLogin(
                    new EmailAuthApi().request(EmailPasswordProtocol.LOGIN_PATH, request));
        } catch (Exception e) {
            Logger.msg("login failed: " + e.getMessage());
            // Any failure, including a reply the protocol cannot parse, yields a fresh ResultCode
            // in its default state.
            return new ResultCode();
        }
    }

    public ResultCode phoneLogin(String json) {
        // Passes a null token explicitly; the other two-token-less endpoints below do the same.
        return call("/login/phoneLogin", json, null, ResultCode::parseLoginJson);
    }

    public ResultCode oneKeyRegister(String json) {
        return call("/login/oneKeyRegister", json, null, ResultCode::oneregJson);
    }

    public ResultCode getIdentifyCode(String json) {
        return call("/sms/code", json, null, ResultCode::parseZBCJson);
    }

    public ResultCode changePassword(String json) {
        return call("/user/changePassword", json, ResultCode::parseZBCJson);
    }

    public ResultCode unbindPhone(String json) {
        return call("/user/unbindPhone", json, ResultCode::parseZBCJson);
    }

    public ResultCode getGameSettings(String json) {
        return call("/game/settings", json, null, ResultCode::parseZBCJson);
    }

    public ResultCode checkIdCard(String json) {
        return call("/user/idCheck", json, ResultCode::parseIdCheckJson);
    }

    public ResultCode bindPhone(String json) {
        return call("/user/bindPhone", json, ResultCode::parseVisitorBindingJson);
    }

    public ResultCode getNoticeBoard(String json) {
        return call("/game/notice", json, null, ResultCode::parseNoticeBoardJson);
    }

    public ResultCode logout(String json, String token) {
        return call("/login/logout", json, token, ResultCode::loginoutJson);
    }

    public ResultCode gettrumpet(String json) {
        return call("/trumpet/list", json, ResultCode::parseTrumpetJson);
    }

    public ResultCode addtrumpet(String json) {
        return call("/trumpet/add", json, ResultCode::parseTrumpetJson);
    }

    private ResultCode call(String path, String json, BiConsumer<ResultCode, JSONObject> parser) {
        return call(path, json, WancmsSDKAppService.userinfo.token, parser);
    }

    /**
     * Shared path for ResultCode endpoints: the parser fills a fresh ResultCode from the reply.
     * Any exception is logged, and the ResultCode is returned as it was left, which may be partly
     * filled if the parser failed midway.
     */
    private ResultCode call(String path, String json, String token, BiConsumer<ResultCode, JSONObject> parser) {
        ResultCode result = new ResultCode();
        try {
            parser.accept(result, post(path, json, token));
        } catch (Exception e) {
            Logger.msg(path + " failed: " + e.getMessage());
        }
        return result;
    }

    public HttpResult<Object> forgetPassword(String json) {
        try {
            // Errors become null, which ViewLoginForget reports as a network failure.
            return EmailPasswordProtocol.parseReset(post("/user/forgetPassword", json, null));
        } catch (Exception e) {
            Logger.msg("forgetPassword failed: " + e.getMessage());
            return null;
        }
    }

    public MainfragmentResult getUserInfo() throws Exception {
        // Unlike the other getters, errors here propagate to the caller.
        return bean("/user/info", account(), MainfragmentResult.class);
    }

    public GetAmountResult getHomeAmount() {
        try {
            return bean("/user/amount", account(), GetAmountResult.class);
        } catch (Exception e) {
            return null;
        }
    }

    public GroupInfoResult getGroupInfo() {
        try {
            // Here z carries appid and d carries gameid, a different mapping from account().
            return bean("/game/groupInfo", new JSONObject().put("z", WancmsSDKAppService.appid)
                    .put("d", WancmsSDKAppService.gameid).toString(), GroupInfoResult.class);
        } catch (Exception e) {
            return null;
        }
    }

    private <T> T bean(String path, String json, Class<T> type) throws Exception {
        // Gson maps the reply's JSON text onto the given class; reply fields the class lacks are
        // dropped.
        return new Gson().fromJson(post(path, json).toString(), type);
    }
}
