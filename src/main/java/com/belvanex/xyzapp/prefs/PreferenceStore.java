/*
 * Thin wrapper over one private SharedPreferences file. It reads strings, returning null when a
 * key is missing, and writes or removes them with a synchronous commit. A null context leaves
 * prefs null, and any later call then fails.
 */
package com.belvanex.xyzapp.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
  private SharedPreferences prefs;

  public PreferenceStore(Context context) {
    if (context == null) return;
    prefs = context.getSharedPreferences("xyz-preferences", Context.MODE_PRIVATE);
  }

  public String getString(String key) {
    return prefs.getString(key, null);
  }

  public void putString(String key, String value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value).commit();
  }

  public void remove(String key) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(key).commit();
  }
}
