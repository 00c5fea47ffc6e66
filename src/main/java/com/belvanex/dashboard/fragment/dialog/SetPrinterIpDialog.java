/*
 * Dialog where the user types a printer's IP address; saving checks it and, if it passes, starts
 * discovery of that printer by address through the shared printer manager and closes. An empty or
 * badly formed entry puts an error on the field and keeps the dialog open.
 */
package com.belvanex.dashboard.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.QueryDispatcher;

public class SetPrinterIpDialog extends Dialog {

    private EditText ipAddressField;
    private com.belvanex.PrinterManager printerConnection;
    private View saveButton;
    private final String tag = "SetPrinterIP";

    public SetPrinterIpDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private void saveIp(){
        // Surrounding spaces are dropped first, so a field holding only spaces counts as empty.
        String host = ipAddressField.getText().toString().trim();
        if (TextUtils.isEmpty(host)) {
            ipAddressField.setError(getContext().getString(AppResources.Strings.text_validation_required));
            ipAddressField.requestFocus();
        } else if (!isValidIp(host)) {
            ipAddressField.setError(getContext().getString(AppResources.Strings.invalid_ip_address));
            ipAddressField.requestFocus();
        } else {
            printerConnection.startDiscoveryByIP(host);
            dismiss();
            Log.e("Settings", host);
        }
    }

    // Accepts only dotted IPv4 addresses with four parts in the range 0-255
    private boolean isValidIp(String pattern) {
        try {
            String[] ipArray = pattern.split("\\.");
            if(ipArray.length != 4) {
                return false;
            }

            for(String ip : ipArray) {
                int segment = Integer.parseInt(ip);
                if((segment < 0) || (segment > 255)) {
                    return false;
                }
            }
            // split drops trailing empty strings, so "1.2.3.4." still yields four parts and only
            // this check rejects it.
            if(pattern.endsWith(".")) {
                return false;
            }
        }
        catch(NumberFormatException ex) {
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.activity_set_printer_ip);
        ipAddressField = (EditText) findViewById(AppResources.Ids.ipaddress);
        ipAddressField.setText("");
        // The manager comes from the QueryDispatcher singleton each time the dialog is created.
        printerConnection = QueryDispatcher.getInstance().getPrinterManager();
        View cancelButton = findViewById(AppResources.Ids.CancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        saveButton = findViewById(AppResources.Ids.SaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveIp();
            }
        });
    }
}
