/*
 * Tracks per account whether a registration reminder should show, persisted under the key
 * "<account>_registration_reminder". It also keeps an in-memory list of model ids already seen,
 * which is never saved. init must come before setShouldRemind, since init creates the store and
 * account id that the key is built from.
 */
package com.belvanex.xyzapp.prefs;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RegistrationReminder {
  private static String accountId;
  private static PreferenceStore store;
  private static boolean shouldRemind = true;
  private static String keySuffix = "registration_reminder";
  private static List<String> seenIds;

  public static void init(String account, Context context) {
    if (context == null || account == null) return;
    // Calling init again for the same account keeps the current flag and seen list.
    if (accountId != null && account.compareTo(accountId) == 0)
      return; // same account
    accountId = account;
    seenIds = new ArrayList<String>();
    store = new PreferenceStore(context);
    String v = store.getString(accountId + "_" + keySuffix);
    if (v == null) {
      // The first run for an account saves "true", so reminding is on by default.
      store.putString(accountId + "_" + keySuffix, "true");
      shouldRemind = true;
    } else {
      // Boolean.valueOf yields true only for "true" in any letter case; other stored text turns
      // reminding off.
      shouldRemind = Boolean.valueOf(v);
    }
  }

  public static void setShouldRemind(boolean remind) {
    shouldRemind = remind;
    store.putString(accountId + "_" + keySuffix, Boolean.toString(shouldRemind));
  }

  public static boolean getShouldRemind() {
    return shouldRemind;
  }

  public static boolean remember(String modelId) {
    // If init never ran, the list is created here, and a null or empty id is not added on this
    // first call.
    if (seenIds == null) {
      seenIds = new ArrayList<String>();
      if (modelId != null && modelId.length() > 0)
        seenIds.add(modelId);
      return true;
    }
    for (String m : seenIds) {
      if (m.compareTo(modelId) == 0)
        return true; // already remembered it
    }
    seenIds.add(modelId);
    // Always returns true, whether the id was new or already present.
    return true;
  }

  public static boolean isSeen(String modelId) {
    if (seenIds != null && modelId != null) {
      for (String m : seenIds) {
        if (m.compareTo(modelId) == 0)
          return true; // already seen
      }
    }
    return false; // not seen
  }
}
