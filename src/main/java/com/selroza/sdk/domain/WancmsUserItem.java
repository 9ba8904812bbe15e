/*
 * One row from UserLoginInfoDao.getUserLoginInfos, with public fields that the DAO fills directly.
 */
package com.selroza.sdk.domain;

/**
 * 本地保存的一条登录记录：phone 保存账号名
 */
public class WancmsUserItem {
    public String phone;
    public String password;
}
