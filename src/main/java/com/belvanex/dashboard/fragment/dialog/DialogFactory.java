/*
 * Builds the app's dialogs from one Context: two kinds of button alert, an indeterminate progress
 * dialog with a cancel button, and an alert that can be silenced through a checkbox. Every dialog
 * is non-cancelable, so back presses and outside taps do not close it and only its buttons do. The
 * silenceable one saves the choice in a PreferenceStore keyed by the checkbox text.
 */
package com.belvanex.dashboard.fragment.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.belvanex.dashboard.AppResources;
import com.belvanex.xyzapp.prefs.PreferenceStore;

public class DialogFactory {

    private Context context;

    public DialogFactory(Context context) {
        this.context = context;
    }

    /**
     * Returned unshown. A null listener still closes the dialog when its button is pressed, since
     * AlertDialog buttons dismiss on click.
     */
    public AlertDialog createMessageDialog(String message, String positiveButtonText, String negativeButtonText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, positiveListener)
                .setNegativeButton(negativeButtonText, negativeListener)
                .create();
    }

    public AlertDialog createTitledDialog(String title, String message, String positiveButtonText, String negativeButtonText, DialogInterface.OnClickListener positiveListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, positiveListener)
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .create();
    }

    public ProgressDialog createProgressDialog(String title, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Horizontal style with indeterminate set gives a moving bar with no percentage; as the
        // dialog is not cancelable, the Cancel button is the only way to close it.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(AppResources.Strings.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel dismisses the dialog and also fires any cancel listener the caller set.
                dialog.cancel();
            }
        });
        return progressDialog;
    }

    // Shows the dialog unless it was dismissed earlier with the checkbox ticked; returns whether it was shown
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean showDontAskAgainDialog(String title, String message, final String checkboxText,
                                          String positiveButtonText, String negativeButtonText,
                                          DialogInterface.OnClickListener positiveListener,
                                          DialogInterface.OnClickListener negativeListener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View lositeView = inflater.inflate(AppResources.Layouts.abc_list_menu_item_checkbox, null);
        final PreferenceStore dismissStore = new PreferenceStore(context);
        final CheckBox checkBox = (CheckBox) lositeView.findViewById(AppResources.Ids.checkbox);
        checkBox.setClickable(true);
        checkBox.setText(checkboxText);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(lositeView)
                .setMessage(message)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (checkBox.isChecked()) {
                            // The checkbox text is both key and value and only a non-null value
                            // matters, so dialogs with the same checkbox text share one saved
                            // choice.
                            dismissStore.putString(checkboxText, checkboxText);
                        }
                    }
                })
                .setPositiveButton(positiveButtonText, positiveListener)
                .setNegativeButton(negativeButtonText, negativeListener)
                .create();
        // Example: the first call finds nothing stored, shows the dialog and returns true; the
        // user ticks the box and presses a button; a later call with the same checkbox text
        // returns false, shows nothing and runs neither listener, so the caller must act on false
        // itself.
        if (dismissStore.getString(checkboxText) == null) {

            alertDialog.show();
            return true;
        }
        return false;
    }
}
