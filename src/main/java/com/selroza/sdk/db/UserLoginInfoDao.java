/*
 * Stores saved login accounts in a SQLite table with a unique username and an id that grows with
 * each insert, so the highest id is the newest save. saveUserLoginInfo deletes and then reinserts,
 * which moves an account to the newest position, and the readers order by id descending. One
 * shared helper is kept per application context, and every public method is synchronized on it.
 */
package com.selroza.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selroza.sdk.domain.WancmsUserInfo;
import com.selroza.sdk.domain.WancmsUserItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的登录账号，每个账号一行，最新的在最后
 */
public class UserLoginInfoDao extends SQLiteOpenHelper {
    private static UserLoginInfoDao instance;
    private final Context context;

    private UserLoginInfoDao(Context context) {
        super(context, "wancms_userlogin.db", null, 1);
        this.context = context;
    }

    public static synchronized UserLoginInfoDao getInstance(Context context) {
        // The helper is keyed on the application context, so calls from any activity share one
        // helper. A different application context replaces it.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UserLoginInfoDao(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT stops ids from being reused after deletes, and the newest-first ordering
        // relies on that.
        db.execSQL("CREATE TABLE userlogin (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void saveUserLoginInfo(String username, String password) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first gives the reinserted row a new, higher id. A plain insert of an existing
        // name would be rejected by the UNIQUE username.
        db.delete("userlogin", "username = ?", new String[]{username});
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("password", password);
        db.insert("userlogin", null, values);
    }

    public synchronized WancmsUserInfo getUserInfoLast() {
        // id DESC with a limit of 1 returns only the latest saved account. An empty table gives
        // null.
        try (Cursor cursor = getReadableDatabase().query("userlogin", new String[]{"username", "password"},
                null, null, null, null, "id DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            WancmsUserInfo info = new WancmsUserInfo();
            info.username = cursor.getString(0);
            info.password = cursor.getString(1);
            return info;
        }
    }

    /** 最新的在前 */
    public synchronized List<WancmsUserItem> getUserLoginInfos() {
        List<WancmsUserItem> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("userlogin", new String[]{"username", "password"},
                null, null, null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                WancmsUserItem item = new WancmsUserItem();
                // The account name goes into phone. An empty table gives an empty list, not null.
                item.phone = cursor.getString(0);
                item.password = cursor.getString(1);
                items.add(item);
            }
        }
        return items;
    }

    public synchronized boolean findUserLoginInfoByName(String username) {
        try (Cursor cursor = getReadableDatabase().query("userlogin", new String[]{"id"},
                "username = ?", new String[]{username}, null, null, null)) {
            // True when a row with exactly this username exists. SQLite compares text
            // case-sensitively by default, so "Player01" does not match "player01".
            return cursor.getCount() > 0;
        }
    }

    public synchronized void deleteUserLoginByName(String username) {
        // Deleting a name that is not stored changes nothing.
        getWritableDatabase().delete("userlogin", "username = ?", new String[]{username});
    }
}
