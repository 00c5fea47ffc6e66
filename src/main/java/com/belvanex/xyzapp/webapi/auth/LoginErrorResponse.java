/*
 * Turns a failed login reply's return code into display text using localized strings from the
 * Context; three codes have their own message.
 */
package com.belvanex.xyzapp.webapi.auth;

import android.content.Context;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

public class LoginErrorResponse extends ApiResponse {

    public String getErrorMessage(Context context) {
        if (returnCode == 30803001) {
            return context.getString(R.string.message_mail_can_not_find_member);
        } else if (returnCode == 30812002) {
            return context.getString(R.string.message_incorrect_email_or_password);
        } else if (returnCode == 30802003) {
            return context.getString(R.string.message_access_denied);
        } else {
            // Any other code, e.g. 12345, gives the server-unavailable text, a new line and "
            // Code: 12345", so the raw code stays visible.
            return context.getString(R.string.message_server_unavailable) + "\n Code: " + returnCode;
        }
    }
}
