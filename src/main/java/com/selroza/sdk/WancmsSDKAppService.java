/*
 * Holds process-wide static SDK state. The login flow, the floating icon and the request builders
 * read and write these fields directly with no accessors, so each value is whatever the last
 * writer set.
 */
package com.selroza.sdk;

import com.selroza.sdk.domain.DeviceMsg;
import com.selroza.sdk.domain.GameInfo;
import com.selroza.sdk.domain.RoleData;
import com.selroza.sdk.domain.UpInfo;
import com.selroza.sdk.domain.WancmsUserInfo;

/**
 * SDK 共享状态
 */
public class WancmsSDKAppService {
    public static String appid;
    public static String gameid;
    public static String agentid;
    public static String referer;
    public static GameInfo gameInfo = new GameInfo();
    public static WancmsUserInfo userinfo = new WancmsUserInfo();
    public static DeviceMsg dm = new DeviceMsg();
    public static UpInfo upInfo = new UpInfo();
    public static RoleData roleData;
    public static boolean isHidFloat;
    /**
     * Starts as true and is replaced by the saved isquicklogin preference in
     * initializeAfterPrivacyConsent.
     */
    public static boolean isQuickLogin = true;
    /**
     * The callback set in showLogin checks this together with isHidFloat to decide whether the
     * floating icon appears.
     */
    public static boolean isLogin;
}
