/*
 * Builds the app's standard dialogs from one Context held for the factory's whole life. The
 * message and confirm AlertDialogs can't be cancelled by back or an outside touch, so the user has
 * to press a button. The two ProgressDialog kinds differ: the loading one is themed with a fixed
 * message, and the progress one has a horizontal bar and a Cancel button. Each method returns a
 * created but unshown dialog, so the caller must call show() and later dismiss it.
 */
package com.belvanex.xyzapp.app.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belvanex.xyzapp.app.R;

public class DialogFactory {
    /**
     * Serves as the builder and theme context for every dialog and resolves the string resources.
     * It is set only in the constructor.
     */
    private Context context;

    public DialogFactory(Context context) {
        this.context = context;
    }

    public AlertDialog createMessageDialog(String message, String positiveButtonTitle,
                                           DialogInterface.OnClickListener positiveButtonOnClickListener) {
        return new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveButtonTitle, positiveButtonOnClickListener).create();
    }

    public AlertDialog createConfirmDialog(String title, String message, String positiveButtonTitle,
                                           String negativeButtonTitle,
                                           DialogInterface.OnClickListener positiveButtonOnClickListener) {
        // setCancelable(false) means the two buttons are the only way to close the dialog.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonTitle, positiveButtonOnClickListener)
                .setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                }).create();
    }

    /**
     * Uses the loading_dialog theme with the fixed please-wait message. It can't be cancelled, so
     * the caller must dismiss it.
     */
    public ProgressDialog createLoadingDialog() {
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.loading_dialog);
        progressDialog.setMessage(context.getString(R.string.message_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public ProgressDialog createProgressDialog(String title, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With STYLE_HORIZONTAL, indeterminate mode shows a moving bar instead of a percentage
        // until the caller turns it off and sets progress.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // setCancelable(false) blocks cancel by back, so this button is the user's only way to
        // cancel. dialog.cancel() also fires any OnCancelListener the caller has set.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        return progressDialog;
    }
}
