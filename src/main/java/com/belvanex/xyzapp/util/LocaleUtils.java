package com.belvanex.xyzapp.util;

import android.content.Context;

import java.util.Locale;

/**
 * Language and region values sent to the gallery and banner APIs.
 */
public class LocaleUtils {

    /**
     * The default locale as a language tag, e.g. "en-US".
     */
    public static String getLocaleTag() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * The default locale's language, e.g. "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The country of the app's current configuration, e.g. "US".
     */
    public static String getSoftwareBannerRegion(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * The language tag of the app's current configuration, e.g. "en-US".
     */
    public static String getSoftwareBannerLocale(Context context) {
        return context.getResources().getConfiguration().locale.toLanguageTag();
    }

    /**
     * The shared link of a model: <baseUrl>/<modelId> tagged with the device it was shared from.
     */
    public static String buildUtmUrl(String baseUrl, String modelId, String device) {
        String separator = baseUrl.endsWith("/") ? "" : "/";
        return baseUrl + separator + modelId + "?utm_source=" + device + "&utm_medium=share";
    }
}
