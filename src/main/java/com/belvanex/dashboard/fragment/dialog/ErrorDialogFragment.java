/*
 * Dialog fragment that lists readable messages for a set of error codes in a vertical
 * RecyclerView. The codes must be passed through setErrorCodes before the view is created; without
 * them the list gets no adapter and stays empty.
 */
package com.belvanex.dashboard.fragment.dialog;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvanex.dashboard.AppResources;

import java.util.HashSet;

public class ErrorDialogFragment extends HandlerFragment {

    private View dialogView;
    private HashSet<Integer> errorCodes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null container, as a fragment shown as a dialog receives, the inflated layout
        // itself is returned.
        dialogView = inflater.inflate(AppResources.Layouts.dialog_error_message, container);

        if (errorCodes != null) {
            ErrorListAdapter adapter = new ErrorListAdapter(getContext(), errorCodes);
            RecyclerView errorList = (RecyclerView) dialogView.findViewById(AppResources.Ids.error_list);
            errorList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            errorList.setAdapter(adapter);
        }

        return dialogView;
    }

    public ErrorDialogFragment setErrorCodes(HashSet<Integer> errorCodes) {
        this.errorCodes = errorCodes;
        return this;
    }




}
