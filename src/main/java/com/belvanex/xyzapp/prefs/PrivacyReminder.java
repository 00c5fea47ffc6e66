/*
 * Persists one boolean flag, whether to upload logs, as the text "true" or "false". loadUploadLog
 * creates the store that setUploadLog writes to, so it must be called first.
 */
package com.belvanex.xyzapp.prefs;

import android.content.Context;

public class PrivacyReminder {
  private static boolean initialized = false;
  private static boolean enabled = true;
  private static String keyPrefix = "privacysecurity_reminder";
  private static boolean uploadLog = false;
  private static PreferenceStore store;

  public static void setUploadLog(boolean enabled) {
    store.putString(keyPrefix + "_uploadLog", Boolean.toString(enabled));
  }

  public static boolean loadUploadLog(Context context) {
    store = new PreferenceStore(context);
    String value = store.getString(keyPrefix + "_uploadLog");
    // Only the exact text "true" enables the flag; a missing value or any other text reads as
    // false.
    if (value != null && value.compareTo("true") == 0) {
      uploadLog = true;
    } else
      uploadLog = false;
    return uploadLog;
  }
}
