/*
 * Holds a user name. toString returns an empty string when no name is set, and otherwise the name
 * after the 账号： prefix.
 */
package com.selroza.sdk.domain;

public class RoleData {
    private String userName;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return userName == null ? "" : "账号：" + userName;
    }
}
