/*
 * Keeps a per-account list of recently viewed models, newest first and capped at 15, saved as Gson
 * JSON in a PreferenceStore under the account string. init must run first because it sets the
 * store, key and in-memory catalog that every other method uses. Stored data that contains
 * "model_name" or fails to parse is cleared and replaced by an empty list. Each addRecentModel
 * call rewrites the entire catalog.
 */
package com.belvanex.xyzapp.prefs;

import android.content.Context;

import com.google.gson.Gson;
import com.belvanex.xyzapp.webapi.membercollection.MemberCollectionResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberModel;

import java.util.ArrayList;
import java.util.List;

public class ModelCache {
  private static PreferenceStore store;
  private static String cacheKey;
  private static MemberCollectionResponse catalog;

  public static List<MemberModel> getRecentModels() {
    // Returns the live list, not a copy, so changes by callers alter the cache.
    if (catalog != null) {
      return catalog.modelList;
    }
    return null;
  }

  private static void save(String catalog) {
    store.putString(cacheKey, catalog);
  }

  public static void init(String account, Context context) {
    if (context == null) return;
    cacheKey = account;
    store = new PreferenceStore(context);
    String catalogJson = store.getString(cacheKey);
    if (catalogJson != null) {
      // Any stored JSON containing "model_name" is wiped and handled the same way as having no
      // stored data.
      if (catalogJson.contains("model_name")) {
        clear();
        catalogJson = null;
      }
    }
    if (catalogJson != null) {
      try {
        Gson gson = new Gson();
        catalog = gson.fromJson(catalogJson, MemberCollectionResponse.class);
      } catch (Exception e) {
        clear();
        catalog = new MemberCollectionResponse();
        catalog.modelList = new ArrayList<MemberModel>();
      }
    } else {
      catalog = new MemberCollectionResponse();
      catalog.modelList = new ArrayList<MemberModel>();
    }
  }

  public static boolean addRecentModel(String modelId,
                                       String memberId,
                                       String modelName,
                                       String thumbnailFilename,
                                       Float averageRate,
                                       int viewedTimes,
                                       int collectionCount,
                                       String authorName,
                                       int collectionStatus) {
    // Returns false if init has not built a catalog.
    if (catalog == null) return false;
    MemberModel model = new MemberModel();
    model.modelId = modelId;
    model.memberId = memberId;
    model.modelName = modelName;
    model.thumbnailFilename = thumbnailFilename;
    model.averageRate = averageRate;
    model.viewedTimes = viewedTimes;
    model.collectionCount = collectionCount;
    model.authorName = authorName;
    model.collectionStatus = collectionStatus;
    try {
      // Removes at most one earlier entry with the same id and name, so re-viewing a model moves
      // it to the front instead of duplicating it. The break right after remove keeps the for-each
      // iterator from being advanced past the change.
      for (MemberModel m : catalog.modelList) {
        if (m.modelId.compareTo(modelId) == 0 && m.modelName.compareTo(modelName) == 0) {
          catalog.modelList.remove(m);
          break;
        }
      }
    } catch (Exception e) {
      // Any failure during the scan, such as an entry with a null id, drops the whole history and
      // continues with an empty list.
      clear();
      catalog = new MemberCollectionResponse();
      catalog.modelList = new ArrayList<MemberModel>();
    }
    catalog.modelList.add(0, model);
    // With at most 15 entries before the insert, a single removal of the oldest, last entry
    // restores the cap.
    if (catalog.modelList.size() > 15)
      catalog.modelList.remove(catalog.modelList.size() - 1);
    Gson gson = new Gson();
    save(gson.toJson(catalog));
    return true;
  }

  public static void clear() {
    // Saving null as the value removes the key, so the next init starts from an empty list.
    save(null);
  }
}
