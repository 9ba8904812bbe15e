package com.selroza.sdk.util;

import java.util.ArrayList;

public class UConstants {
    public static boolean isdebug = false;
    /** SDK 服务器地址 */
    public static String BASE_URL = "https://sdk.example/sdkapicoupon";
    /** 盒子 App 的包名，也是它的 ContentProvider authority */
    public static String URL_APP_BOX = "com.zhekou.sy";
    /** 其他盒子的 authority */
    public static ArrayList<String> apknames = new ArrayList<>();
}
