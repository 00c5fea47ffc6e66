package com.belvanex.dashboard.permissions;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.List;

/**
 * Tells document URIs (from the system file picker) apart from other content URIs.
 */
public class DocumentUriUtils {

    /**
     * A content URI of the form .../document/&lt;id&gt; or .../tree/&lt;id&gt;/document/&lt;id&gt;, the forms
     * DocumentsContract.getDocumentId reads.
     */
    public static boolean isDocumentUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return false;

        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2)
            return "document".equals(segments.get(0));
        if (segments.size() == 4)
            return "tree".equals(segments.get(0)) && "document".equals(segments.get(2));
        return false;
    }

    /**
     * A document of the external storage provider, whose ids read "volume:relative/path".
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return isDocumentUri(uri) && "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
}
