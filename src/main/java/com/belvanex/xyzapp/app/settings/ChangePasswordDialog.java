/*
 * A dialog for changing the signed-in user's password. The Done button checks the three masked
 * fields in a fixed order and stops at the first failure. If all checks pass, changePassword runs
 * a chain of server calls, each started from the previous one's callback: prepare, then a login
 * with the stored email and the old password, then a profile lookup by the returned token, and
 * then the password change itself. Before the change call, the session is cleared and replaced
 * with the new token. The Cancel button and the back key both go through confirmCancel, so typed
 * input is not dropped without asking.
 */
package com.belvanex.xyzapp.app.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog.Builder;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.ThemedFragment;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.login.LoginActivity;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.LoginApi;
import com.belvanex.xyzapp.webapi.MemberApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.auth.LoginErrorResponse;
import com.belvanex.xyzapp.webapi.member.MemberListResponse;

public class ChangePasswordDialog extends ThemedFragment{

    /**
     * The three input fields are set in onCreateView and read both by the Done validation and
     * again by changePassword.
     */
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText repeatPasswordEdit;
    /**
     * Created in changePassword and shared by its nested callbacks, which dismiss it on their own
     * exit paths.
     */
    private ProgressDialog progressDialog;
    private String pendingText = null;

    public ChangePasswordDialog() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {

        final View view = inflater.inflate(R.layout.dialog_change_password, container);

        oldPasswordEdit = (EditText)view.findViewById(R.id.edtOldPassword);
        newPasswordEdit = (EditText)view.findViewById(R.id.edtNewPassword);
        repeatPasswordEdit = (EditText)view.findViewById(R.id.edtRepeatPassword);

        //password mask
        oldPasswordEdit.setTransformationMethod(new PasswordMaskTransformation());
        // Each field gets its own PasswordMaskTransformation instance, so all three show '*' per
        // character instead of the platform dot.
        newPasswordEdit.setTransformationMethod(new PasswordMaskTransformation());
        repeatPasswordEdit.setTransformationMethod(new PasswordMaskTransformation());


        // Cancel does not dismiss directly; confirmCancel decides whether the user must confirm
        // first.
        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                confirmCancel();
            }
        });

        view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Values are trimmed, so surrounding spaces count neither toward emptiness nor
                // toward the 8-character minimum: "  abc  " has length 3. changePassword trims
                // again the same way, so the sent values match the validated ones.
                String oldPwd = oldPasswordEdit.getText().toString().trim();
                String newPwd = newPasswordEdit.getText().toString().trim();
                String repeatPwd = repeatPasswordEdit.getText().toString().trim();


                // Errors and focus are reset first so that only the check that fails on this press
                // shows an error and takes focus.
                oldPasswordEdit.setError(null);
                newPasswordEdit.setError(null);
                repeatPasswordEdit.setError(null);

                oldPasswordEdit.clearFocus();
                newPasswordEdit.clearFocus();
                repeatPasswordEdit.clearFocus();

                // The emptiness checks all come before the rules on content. For example,
                // old="secret12", new="abc", repeat="" reports "required" on the repeat field, not
                // the length error on the new one.
                if (oldPwd.length() == 0)
                {
                    oldPasswordEdit.setError(getString(R.string.text_validation_required));
                    oldPasswordEdit.requestFocus();
                    return;
                }

                if (newPwd.length() == 0)
                {
                    newPasswordEdit.setError(getString(R.string.text_validation_required));
                    newPasswordEdit.requestFocus();
                    return;
                }

                if (repeatPwd.length() == 0)
                {
                    repeatPasswordEdit.setError(getString(R.string.text_validation_required));
                    repeatPasswordEdit.requestFocus();
                    return;
                }

                //check for at least 8 characters
                if (newPwd.length() < 8)
                {
                    newPasswordEdit.setError(getString(R.string.text_validation_at_least_8_characters));
                    newPasswordEdit.requestFocus();
                    return;
                }

                // The comparison is exact and case-sensitive, so "Password1" and "password1" do
                // not match.
                if (!newPwd.equals(repeatPwd))
                {
                    repeatPasswordEdit.setError(getString(R.string.text_validation_please_make_sure_the_new_passwords_are_the_same));
                    repeatPasswordEdit.requestFocus();
                    return;
                }

                // This is reached only after new and repeat match, so comparing old with new is
                // enough to rule out reusing the old password.
                if (oldPwd.equals(newPwd))
                {
                    newPasswordEdit.setError(getString(R.string.text_validation_new_password_cant_be_same_as_original_password));
                    newPasswordEdit.requestFocus();
                    return;
                }

                // Takes no arguments; changePassword reads the fields itself.
                changePassword();

            }
        });
        return view;
    }//end onCreateView


    public void changePassword(){


        // The loading dialog is dismissed only on a failed profile lookup or when OK is pressed on
        // the wrong-password or result message.
        progressDialog = new DialogFactory(getActivity()).createLoadingDialog();
        progressDialog.show();

        // The email comes from the stored session, not from the form; only the old and new
        // passwords come from the fields.
        String email = SessionStore.getEmail();
        String oldPassword = oldPasswordEdit.getText().toString().trim();

        final String newPassword = newPasswordEdit.getText().toString().trim();

        final LoginApi loginApi = new LoginApi(getActivity());
        // The login is started only from prepare's callback, and the prepare response itself is
        // not inspected.
        loginApi.prepare(new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {

                // The old password is verified by logging in with it.
                loginApi.login(email, oldPassword, new BaseApiClient.ResultCallback()
                {
                    @Override
                    public void onResult(ApiResponse response)
                    {
                        // On success, returnMessage carries the access token, which is used both
                        // for the profile lookup and as the new session token.
                        final LoginErrorResponse loginResponse = (LoginErrorResponse) response;

                        if (loginResponse.isSuccess()) {

                            final MemberApi memberApi = new MemberApi(getActivity());
                            // The profile lookup runs before the session is touched, so a failed
                            // lookup leaves the current session as it was.
                            memberApi.findProfileByToken(loginResponse.returnMessage, new BaseApiClient.ResultCallback() {
                                @Override
                                public void onResult(ApiResponse response) {

                                    final MemberListResponse memberList = (MemberListResponse) response;
                                    if(memberList.isSuccess()) {

                                        final SessionStore sessionStore = new SessionStore(getActivity());

                                        // The order matters: after clearing, the token is saved so
                                        // that SessionStore.getAccessToken() on the next call
                                        // returns this fresh token.
                                        sessionStore.clearSession();
                                        sessionStore.saveAccessToken(loginResponse.returnMessage, false);

                                        memberApi.changePassword(SessionStore.getAccessToken(), newPassword, new BaseApiClient.ResultCallback() {
                                            @Override
                                            public void onResult(ApiResponse response) {

                                                // The session was cleared above, so a failed change
                                                // also ends at the login screen.
                                                Builder builder = new Builder(getActivity());
                                                // Only two outcomes are shown: the success message,
                                                // or the server-unavailable message for any failed
                                                // change.
                                                builder.setMessage(getString(response.isSuccess()
                                                        ? R.string.message_update_password_succeed
                                                        : R.string.message_server_unavailable));
                                                builder.setCancelable(false);
                                                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Either way, OK opens LoginActivity and finishes
                                                        // the host activity, and only then closes the
                                                        // loading dialog.
                                                        startActivity(new Intent(getActivity(),LoginActivity.class));
                                                        getActivity().finish();
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                                builder.show();

                                            }
                                        });

                                    }else {
                                        // A failed lookup is only logged; the loading dialog
                                        // closes with no message to the user.
                                        Log.e("TAG",memberList.returnMessage);
                                        progressDialog.dismiss();
                                    }

                                }
                            });


                        }else{

                            // old password is incorrect
                            Builder builder = new Builder(getActivity());
                            // Every unsuccessful login response takes this branch, so any failure
                            // is reported as a wrong old password.
                            builder.setMessage(getString(R.string.message_old_password_is_incorrect));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The loading dialog stays up behind this message until OK is
                                    // pressed, and the form stays open for another try.
                                    progressDialog.dismiss();
                                }
                            });
                            builder.show();


                            Log.e("TAG",loginResponse.getErrorMessage(getActivity()));
                        }

                    }//end onResult
                });
            }
        });
    }

    /**
     * Shared by the Cancel button and the back key (see onCreateDialog).
     */
    public void confirmCancel()
    {
        // if nothing is input then cancel it.
        if ((oldPasswordEdit.length() == 0) && (newPasswordEdit.length() == 0) && (repeatPasswordEdit.length() == 0)) {
            dismiss();
            return;
        }

        // otherwise ask before discarding the input.
        Builder builder = new Builder(getContext());
        // Yes dismisses this fragment and discards the input; the message is not cancelable, so
        // the user must pick one of the two buttons.
        builder.setMessage(getString(R.string.message_not_changed_password));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No closes only the confirmation, leaving the form and its input in place.
                dialog.cancel();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();

    }


    /**
     * A plain Dialog with the fragment's theme, whose back key runs confirmCancel instead of
     * closing right away.
     */
    @Override
    public Dialog onCreateDialog(Bundle state) {

        int theme = getTheme();

        Dialog dialog = new Dialog(getActivity(), theme) {
            @Override
            public void onBackPressed() {
                confirmCancel();
            }
        };

        return dialog;
    }

    /**
     * Shows each character of the text as '*' while keeping its length, so the cursor and
     * selection still line up with the real text.
     */
    public class PasswordMaskTransformation extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // Wraps the live source without copying it, so the masked length follows the user's
            // edits.
            return new MaskedCharSequence(source);
        }

        private class MaskedCharSequence implements CharSequence {

            private CharSequence mSource;

            public MaskedCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            /**
             * The index is ignored; every position reads as '*'.
             */
            public char charAt(int index) {
                return '*'; // This is the important part
            }

            public int length() {
                return mSource.length(); // Return default
            }

            /**
             * Delegates to the source, so a subsequence returns the source's own characters rather
             * than '*'.
             */
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }//end PasswordMaskTransformation

}
