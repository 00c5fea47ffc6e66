package com.belvanex.xyzapp.util;

import android.content.Context;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.webapi.category.CategoryListResponse;
import com.belvanex.xyzapp.webapi.title.TitleListResponse;

/**
 * Data kept in memory for the life of the process: the last gallery categories and the search
 * keyword history, so screens can show them again without a request.
 */
public class AppRegistry {
    private static CategoryListResponse categories;
    private static TitleListResponse searchHistory;

    public static void cacheCategories(CategoryListResponse response) {
        categories = response;
    }

    public static CategoryListResponse getApiClient() {
        return categories;
    }

    public static void saveSearchHistory(TitleListResponse history) {
        searchHistory = history;
    }

    public static void setAccountApi(TitleListResponse history) {
        searchHistory = history;
    }

    public static TitleListResponse getAccountApi() {
        return searchHistory;
    }

    /**
     * Thumbnails lie on the blob host grouped by the last three characters of the member id, like
     * the model files (FileDownloader2): <blob domain>/<partition>thumbnail/<fileName>. An id of
     * three characters or fewer is used whole.
     */
    public static String buildThumbnailUrl(Context context, String memberId, String fileName) {
        String partition = memberId.length() > 3 ? memberId.substring(memberId.length() - 3) : memberId;
        return context.getString(R.string.xyz_azure_blob_domain) + "/" + partition + "thumbnail/" + fileName;
    }
}
