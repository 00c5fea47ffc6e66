/*
 * Maps a mail-related reply's return code to display text: two codes get localized strings from
 * the Context, others pass the server's returnMessage through.
 */
package com.belvanex.xyzapp.webapi.auth;

import android.content.Context;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class MailErrorResponse extends ApiResponse {

    public String getErrorMessage(Context context) {
        if (returnCode == 30803001) {
            return context.getString(R.string.message_mail_can_not_find_member);
        } else if (returnCode == 30812004) {
            return context.getString(R.string.message_mail_not_active);
        } else {
            // There is no generic fallback here, so the shown text is whatever returnMessage
            // holds.
            return returnMessage;
        }
    }
}
