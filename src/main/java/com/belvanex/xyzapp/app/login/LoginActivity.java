/*
 * Launch screen that either forwards a remembered session or runs the login and forgot-password
 * requests. Each action first calls loginApi.prepare and starts its real request only from
 * prepare's callback, so the requests run one after another. login then chains a profile lookup
 * with the returned token and saves the session only when both steps succeed. Every path that
 * shows the loading dialog also dismisses it, either in showMessage or just before openMain.
 */
package com.belvanex.xyzapp.app.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.OrientationActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.LoginApi;
import com.belvanex.xyzapp.webapi.MemberApi;
import com.belvanex.xyzapp.webapi.auth.LoginErrorResponse;
import com.belvanex.xyzapp.webapi.auth.MailErrorResponse;
import com.belvanex.xyzapp.webapi.member.MemberListResponse;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

/**
 * The launcher. A remembered session goes straight on to MainActivity; otherwise the member logs
 * in with e-mail and password. Every request first makes sure the app key is there.
 */
public class LoginActivity extends OrientationActivity {
    private EditText emailEdit;
    private EditText passwordEdit;
    private ProgressDialog progressDialog;
    private SessionStore sessionStore;
    private LoginApi loginApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new SessionStore(this);
        loginApi = new LoginApi(this);

        // MainActivity checks a remembered token with its first profile request and logs out if
        // the server rejects it.
        if (SessionStore.getAccessToken() != null) {
            // The remembered path waits for prepare to answer before leaving, and it does not
            // inspect the response.
            loginApi.prepare(new BaseApiClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    openMain();
                }
            });
            // Returning before setContentView means no layout is shown, and emailEdit and
            // passwordEdit stay null on this path.
            return;
        }

        setContentView(R.layout.activity_login);
        emailEdit = (EditText) findViewById(R.id.email);
        passwordEdit = (EditText) findViewById(R.id.password);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });
    }

    /**
     * Clears an earlier error first, so a corrected field loses its message. Input made only of
     * whitespace counts as empty, and on failure the field takes focus.
     */
    private boolean checkRequired(EditText edit) {
        edit.setError(null);
        if (edit.getText().toString().trim().length() == 0) {
            edit.setError(getString(R.string.text_validation_required));
            edit.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Logs in, loads the profile for the new token, then stores the session as remembered.
     */
    private void login() {
        // Short-circuits in order: an empty e-mail is flagged and focused before the password is
        // checked at all.
        if (!checkRequired(emailEdit) || !checkRequired(passwordEdit)) {
            return;
        }
        final String email = emailEdit.getText().toString().trim();
        // The password is not trimmed, so spaces are sent as typed; only the e-mail is trimmed.
        final String password = passwordEdit.getText().toString();

        showLoading();
        loginApi.prepare(new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The prepare response is not checked; the login request is sent whatever prepare
                // returned.
                loginApi.login(email, password, new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // The cast relies on LoginApi.login delivering a LoginErrorResponse.
                        final LoginErrorResponse loginResponse = (LoginErrorResponse) response;
                        if (!loginResponse.isSuccess()) {
                            showMessage(loginResponse.getErrorMessage(LoginActivity.this));
                            return;
                        }

                        // On success returnMessage carries the access token.
                        new MemberApi(LoginActivity.this).findProfileByToken(loginResponse.returnMessage, new BaseApiClient.ResultCallback() {
                            @Override
                            public void onResult(ApiResponse response) {
                                // The cast relies on findProfileByToken delivering a
                                // MemberListResponse. On failure, the server's returnCode is
                                // appended to the message.
                                MemberListResponse memberList = (MemberListResponse) response;
                                if (!memberList.isSuccess()) {
                                    showMessage(getString(R.string.message_server_unavailable) + "\n Code: " + memberList.returnCode);
                                    return;
                                }
                                // The token is stored only after the profile request succeeds, so
                                // a token whose profile lookup fails is never kept. The true flag
                                // marks the session as remembered.
                                sessionStore.saveAccessToken(loginResponse.returnMessage, true);
                                SessionStore.setEmail(email);
                                // The first member of the list becomes the session profile.
                                SessionStore.setSessionInfo(memberList.members.get(0));
                                // Dismissed here because this success path never calls
                                // showMessage, which is where the other paths close the dialog.
                                progressDialog.dismiss();
                                openMain();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Only the e-mail field is required; the password field is ignored.
     */
    private void forgotPassword() {
        if (!checkRequired(emailEdit)) {
            return;
        }
        final String email = emailEdit.getText().toString().trim();

        showLoading();
        loginApi.prepare(new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                loginApi.forgotPassword(email, new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        MailErrorResponse mailResponse = (MailErrorResponse) response;
                        // Both outcomes go through showMessage, which also closes the loading
                        // dialog.
                        if (mailResponse.isSuccess()) {
                            showMessage(getString(R.string.message_password_mail_sent));
                        } else {
                            showMessage(mailResponse.getErrorMessage(LoginActivity.this));
                        }
                    }
                });
            }
        });
    }

    /**
     * Each call creates a new dialog and overwrites the field, so later dismiss calls reach only
     * the most recent one.
     */
    private void showLoading() {
        progressDialog = new DialogFactory(this).createLoadingDialog();
        progressDialog.show();
    }

    /**
     * Expects showLoading to have run earlier, because it dismisses progressDialog before showing
     * the message.
     */
    private void showMessage(String message) {
        progressDialog.dismiss();
        new DialogFactory(this).createMessageDialog(message, getString(R.string.ok), null).show();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen, so pressing back in MainActivity does not return to the
        // login.
        finish();
    }
}
