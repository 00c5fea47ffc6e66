/*
 * A dialog for editing the FTP server address, username and password that FtpSettings stores.
 * onCreate fills in the stored address and username, masks the password field and wires the Cancel
 * and Save buttons. It also installs an input filter that lets the address field hold only a
 * partial dotted IPv4 address. Save trims and validates the fields, stores them through
 * FtpSettings.save and shows a confirmation whose OK button closes this dialog.
 */
package com.belvanex.xyzapp.app.ftp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.service.FtpSettings;

public class FtpSettingsDialog extends Dialog {
    private EditText ipAddressField, usernameField, passwordField;
    private View saveButton;
    private FtpSettings serverManager;

    public FtpSettingsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private boolean isValidIpAddress(String ip) {
        try {
            String[] parts = ip.split("\\.");
            if (parts.length != 4) return false;

            for (String part : parts) {
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    return false;
                }
            }
            // split drops trailing empty strings, so "1.2.3.4." splits into four parts; this check
            // rejects the trailing dot.
            return !ip.endsWith(".");
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void saveSettings() {
        // IP and username are trimmed, so a field holding only spaces counts as empty. The
        // password is kept exactly as typed.
        String ip = ipAddressField.getText().toString().trim();
        String user = usernameField.getText().toString().trim();
        String pass = passwordField.getText().toString();

        // The checks run in field order and stop at the first failure, putting the error and the
        // focus on that field.
        if (TextUtils.isEmpty(ip)) {
            ipAddressField.setError(getContext().getString(R.string.text_validation_required));
            ipAddressField.requestFocus();
            return;
        } else if (!isValidIpAddress(ip)) {
            ipAddressField.setError(getContext().getString(R.string.invalid_ip_address));
            ipAddressField.requestFocus();
            return;
        } else if (TextUtils.isEmpty(user)) {
            usernameField.setError(getContext().getString(R.string.text_validation_required));
            usernameField.requestFocus();
            return;
        } else if (TextUtils.isEmpty(pass)) {
            passwordField.setError(getContext().getString(R.string.text_validation_required));
            passwordField.requestFocus();
            return;
        }

        Log.e("Settings", ip + " , " + user);

        serverManager.save(ip, user, pass);

        DialogFactory dialogFactory = new DialogFactory(getContext());
        dialogFactory.createConfirmDialog(
                getContext().getString(R.string.title_update_ftp_succeed),
                getContext().getString(R.string.message_update_ftp_success),
                getContext().getString(R.string.ok),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DialogInterface.OnClickListener has no dismiss method, so this closes
                        // the settings dialog itself, not just the confirmation.
                        dismiss();
                    }
                }
        ).show();
    }

    public void installIpFilter() {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter() {


            @Override
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                // Only insertions and replacements are checked; a deletion (end == start) is
                // always accepted, so text such as "1..3" can still appear and is then rejected at
                // save time.
                if (end > start) {
                    String destTxt = dst.toString();
                    // Builds the text as it would read after the edit, so the checks see the whole
                    // result.
                    String resultingTxt = destTxt.substring(0, dstart) +
                            src.subSequence(start, end) +
                            destTxt.substring(dend);
                    // Returning "" drops the typed characters, so anything other than digits and
                    // dots is refused.
                    if (!resultingTxt.equals(resultingTxt.replaceAll("[^\\d.]", ""))) {
                        return "";
                    }
                    // Allows growing prefixes of an IPv4 address: up to four groups of one to
                    // three digits, with a dot allowed after each of the first three groups.
                    // "1.2." passes; "1.2.3.4." and "1234" fail.
                    if (!resultingTxt.matches("^\\d{1,3}(\\." +
                            "(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                        return "";
                    } else {
                        String[] splits = resultingTxt.split("\\.");
                        for (int i = 0; i < splits.length; i++) {
                            if (Integer.valueOf(splits[i]) > 255) {
                                return "";
                            }
                        }
                    }
                }
                // Returning null tells the EditText to accept the input unchanged.
                return null;

            }
        };
        ipAddressField.setFilters(filters);
    }

    // Shows every character of the password as '*'
    public class PasswordMaskTransformation extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new MaskedCharSequence(source);
        }

        /**
         * Wraps the source rather than copying it, so the length follows the field's current text.
         */
        private class MaskedCharSequence implements CharSequence {

            private CharSequence text;

            public MaskedCharSequence(CharSequence text) {
                this.text = text;
            }

            @Override
            public char charAt(int index) {
                return '*';
            }

            @Override
            public int length() {
                return text.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return text.subSequence(start, end);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftpserver_dialog);

        serverManager = new FtpSettings(getContext());

        ipAddressField = (EditText) findViewById(R.id.ipaddress);
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);

        passwordField.setTransformationMethod(new PasswordMaskTransformation());

        // deleteAll is the Cancel button, which closes the dialog without saving.
        View deleteAll = (View) findViewById(R.id.CancelButton);
        // Only non-empty stored values are filled in; the password is never prefilled.
        if (FtpSettings.getIpAddress().compareTo("") != 0) {
            ipAddressField.setText(FtpSettings.getIpAddress());
        }
        if (FtpSettings.getUsername().compareTo("") != 0) {
            usernameField.setText(FtpSettings.getUsername());
        }

        deleteAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        saveButton = (View) findViewById(R.id.SaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        // The filter is installed after the fields are filled, so it applies only to later edits.
        installIpFilter();
    }
}
