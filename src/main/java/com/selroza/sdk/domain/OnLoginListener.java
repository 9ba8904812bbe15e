/*
 * Game-side receiver of the login outcome. showLogin stores it in WancmsSDKManager.loginlistener.
 */
package com.selroza.sdk.domain;

/**
 * 游戏实现的登录回调
 */
public interface OnLoginListener {
    void loginSuccess(LogincallBack logincallBack);

    void loginError(LoginErrorMsg errorMsg);
}
