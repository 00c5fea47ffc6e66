package com.belvanex.xyzapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.belvanex.xyzapp.webapi.member.Member;

/**
 * The signed-in session. Values are kept in static fields so every screen and API class can read
 * them without a Context; creating a SessionStore loads the persisted copies into those fields.
 * The access token is persisted only when the session is remembered, so a later start skips the
 * login form only then.
 */
public class SessionStore {
    private static final String PREFS_NAME = "xyz-session";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_APP_KEY = "app_key";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_MEMBER_ID = "member_id";

    private static SharedPreferences prefs;
    private static String accessToken;
    private static String appKey;
    private static String email;
    private static String memberId;
    private static Member sessionInfo;
    private static Bitmap cachedBitmap;

    public SessionStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
        appKey = prefs.getString(KEY_APP_KEY, null);
        email = prefs.getString(KEY_EMAIL, null);
        memberId = prefs.getString(KEY_MEMBER_ID, null);
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String key) {
        appKey = key;
        persist(KEY_APP_KEY, key);
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String address) {
        email = address;
        persist(KEY_EMAIL, address);
    }

    public static String getMemberId() {
        return memberId;
    }

    public static Member getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Keeps the profile in memory and stores its member id and e-mail, which the app needs again
     * after a restart before any profile is fetched.
     */
    public static void setSessionInfo(Member member) {
        sessionInfo = member;
        memberId = member.memberId;
        persist(KEY_MEMBER_ID, member.memberId);
        if (member.email != null) {
            setEmail(member.email);
        }
    }

    public static Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    public static void setCachedBitmap(Bitmap bitmap) {
        cachedBitmap = bitmap;
    }

    /**
     * With remember false the token lives only in memory until the process ends or the next
     * SessionStore is created.
     */
    public void saveAccessToken(String token, boolean remember) {
        accessToken = token;
        persist(KEY_ACCESS_TOKEN, remember ? token : null);
    }

    /**
     * Forgets the member: token, e-mail, member id, profile and avatar. The app key stays.
     */
    public void clearSession() {
        accessToken = null;
        email = null;
        memberId = null;
        sessionInfo = null;
        cachedBitmap = null;
        prefs.edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_EMAIL)
                .remove(KEY_MEMBER_ID)
                .commit();
    }

    private static void persist(String key, String value) {
        // Before the first SessionStore is created there is nothing to write to; the value stays in
        // memory only.
        if (prefs == null) return;
        if (value == null) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }
}
