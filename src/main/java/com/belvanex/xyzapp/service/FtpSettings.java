/*
 * Loads the FTP address, user name and password from a PreferenceStore into static fields, so any
 * code can read them through the static getters, which turn a missing value into an empty string.
 * Creating an instance loads them, and save writes all three and then reloads, which keeps the
 * static fields in step with the store.
 */
package com.belvanex.xyzapp.service;

import android.content.Context;

import com.belvanex.xyzapp.prefs.PreferenceStore;

public class FtpSettings {
    private PreferenceStore store;
    private static String ipAddress;
    private static String username;
    private static String password;

    public FtpSettings(Context context) {
        store = new PreferenceStore(context);
        load();
    }

    public static String getIpAddress() {
        return ipAddress != null ? ipAddress : "";
    }
    public static String getUsername() {
        return username != null ? username : "";
    }
    public static String getPassword() {
        return password != null ? password : "";
    }

    public void load() {
        ipAddress = store.getString("ftp-ip-address");
        username = store.getString("ftp-username");
        password = store.getString("ftp-password");
    }
    public void save(String ipAddress, String username, String password) {
        store.putString("ftp-ip-address", ipAddress);
        store.putString("ftp-username", username);
        store.putString("ftp-password", password);
        load();
    }
}
