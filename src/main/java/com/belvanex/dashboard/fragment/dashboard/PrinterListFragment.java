/*
 * Shows a printer picker in a spinner. Slot 0 holds the current printer and the last slot holds a
 * sentinel entry that opens a manual IP dialog, with discovered printers placed in between.
 * Opening the spinner starts discovery and closing it stops discovery, and each discovery batch
 * rebuilds the shared list and refreshes the adapter. Choosing a printer, either from the list or
 * through a by-IP lookup, stores it in QueryDispatcher. applySelectedPrinter then notifies the
 * listener, connects the manager and starts its polling loop after a delay. onCreateView must
 * fetch the manager before setupSpinner, because setupSpinner registers listeners on it.
 */
package com.belvanex.dashboard.fragment.dashboard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.belvanex.PrinterManager;
import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.R;
import com.belvanex.dashboard.fragment.dialog.SetPrinterIpDialog;
import com.belvanex.dashboard.view.PrinterListAdapter;
import com.belvanex.dashboard.view.XyzSpinnerView;
import com.belvanex.service.discovery.PrinterDiscoverer;
import com.belvanex.service.discovery.result.XyzPrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrinterListFragment extends Fragment {
    private View rootView;
    private XyzSpinnerView printerSpinner;
    /**
     * Sits at index 0 of every rebuilt printerList. When QueryDispatcher holds no printer yet, it
     * is a placeholder carrying only a display name and type.
     */
    private XyzPrinter selectedPrinter;
    /**
     * Sentinel row appended last on each rebuild of printerList. The item listener tells it apart
     * from real printers by its printerType.
     */
    private XyzPrinter addNewItem;
    /**
     * Shared with printerAdapter, which was given this same list. It is cleared and refilled in
     * place, so the adapter shows the change after notifyDataSetChanged.
     */
    private List<XyzPrinter> printerList;
    private PrinterListAdapter printerAdapter;
    private PrinterSelectionListener selectionListener;
    private PrinterManager printerService;
    /**
     * Created lazily and reused, and dismissed when an IP lookup reports back.
     */
    private ProgressDialog progressDialog;
    /**
     * Registered on the manager only after the IP dialog is opened from the sentinel row. Its
     * onStart shows the connecting dialog and its onReceive dismisses it.
     */
    private PrinterDiscoverer.OnDiscoveryPrinterByIPListener discoveryByIpListener = new PrinterDiscoverer.OnDiscoveryPrinterByIPListener() {
        @Override
        public void onStart() {
            showConnectingDialog();
        }

        @Override
        public void onReceive(XyzPrinter result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // On a negative acknowledgement the list and the selection stay unchanged, and only an
            // alert is shown.
            if (result.ack == "not ok") {
                String desc = getContext().getString(R.string.cannot_connect_printer);
                desc = desc.replace("xxx.xxx.xxx.xxx", result.ip);
                createAlertDialog(R.string.title_alert, desc).show();
            } else {
                selectedPrinter = result;
                QueryDispatcher.setPrinter(result);
                applySelectedPrinter();

                // Collapses the list to the new printer plus the sentinel. Discovered entries come
                // back only with the next discovery batch.
                printerList.clear();
                printerList.add(result);
                printerList.add(addNewItem);

                printerAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * The single button only closes the dialog, because its listener does nothing.
     */
    private AlertDialog createAlertDialog(int titleRes, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(titleRes);
        builder.setMessage(content);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setPositiveButton(R.string.button_cancel, listener);

        return builder.create();
    }

    private void setupSpinner() {
        printerSpinner = (XyzSpinnerView) rootView.findViewById(R.id.spinner);

        // Reuses the printer already held by QueryDispatcher, so a recreated view shows the
        // earlier choice.
        if (QueryDispatcher.getPrinter() != null) {
            selectedPrinter = QueryDispatcher.getPrinter();
        } else {
            selectedPrinter = new XyzPrinter();
            selectedPrinter.printerName = getString(R.string.select_printer);
            selectedPrinter.printerType = getString(R.string.printer_type);
        }

        addNewItem = new XyzPrinter(1);

        printerList = new ArrayList<XyzPrinter>();
        printerList.add(selectedPrinter);
        printerList.add(addNewItem);

        printerAdapter = new PrinterListAdapter(getActivity(), printerList);
        printerSpinner.setAdapter(printerAdapter);
        printerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Slot 0 is the current printer, so picking it needs no action. This check also
                // absorbs the setSelection(0) calls made below.
                if (position == 0) {
                    return;
                }

                // While the dropdown is open, a selection is reverted to slot 0 and nothing else
                // happens. Only a selection made with the dropdown closed is acted on.
                if (printerSpinner.isOpened()) {
                    printerSpinner.setSelection(0);
                } else {

                    // The sentinel row opens the manual IP dialog instead of becoming the
                    // selection. The by-IP listener registered next reports the outcome.
                    if (printerAdapter.getPrinter(position).printerType == "add new") {

                        printerSpinner.setSelection(0);
                        new SetPrinterIpDialog(getContext(), R.style.Dialog).show();
                        printerService.setDiscoveryByIPListener(discoveryByIpListener);

                    } else {

                        // A discovered printer becomes the current one. The list is then cut back
                        // to it plus the sentinel, and the spinner returns to slot 0, where that
                        // printer now sits.
                        selectedPrinter = printerAdapter.getPrinter(position);
                        QueryDispatcher.setPrinter(printerAdapter.getPrinter(position));
                        applySelectedPrinter();

                        printerList.clear();
                        printerList.add(selectedPrinter);
                        printerList.add(addNewItem);

                        printerAdapter.notifyDataSetChanged();

                        printerSpinner.setSelection(0);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the stored printer, if any, is applied again.
                applySelectedPrinter();
            }
        });

        printerService.setDiscoveryListener(new PrinterDiscoverer.OnDiscoveryListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onReceive(List<XyzPrinter> result) {
                // Each batch rebuilds the list from scratch: the current printer first, then the
                // filtered batch, then the sentinel.
                printerList.clear();
                printerList.add(selectedPrinter);

                // This removes entries from the list handed over by the discoverer. Removing
                // through the iterator keeps it from throwing
                // ConcurrentModificationException. If a field is null, the exception is logged and
                // the list is still rebuilt.
                try {
                    // drops every matching entry
                    Iterator<XyzPrinter> iterator = result.iterator();
                    while (iterator.hasNext()) {
                        XyzPrinter printer = iterator.next();
                        // Drops the current printer, matched on both ip and serial number, and any
                        // entry whose type is one of two fixed strings.
                        if ((printer.ip.equals(selectedPrinter.ip) &&
                                printer.serialNumber.equals(selectedPrinter.serialNumber)) ||
                                printer.printerType.equals("da Vinci  1.1 Plus") ||
                                printer.printerType.equals("Unknown Printer Type")) {
                            iterator.remove();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                printerList.addAll(result);
                printerList.add(addNewItem);

                printerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish() {

            }
        });

        printerSpinner.setSpinnerEventsListener(new XyzSpinnerView.SpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner view) {
                // Discovery runs only while the dropdown is open. Re-applying the printer here
                // also schedules another startLoopQuery.
                printerService.startDiscovery();
                applySelectedPrinter();
            }

            @Override
            public void onSpinnerClosed(Spinner view) {
                printerService.stopDiscovery();
            }
        });
    }

    private void applySelectedPrinter() {
        // Does nothing until QueryDispatcher holds a printer, so the placeholder entry is not
        // passed to the listener or the manager.
        if (QueryDispatcher.getPrinter() == null) return;

        if (selectionListener != null) {
            selectionListener.onPrinterSelected(QueryDispatcher.getPrinter());
        }

        printerService.setConnectPrinter(QueryDispatcher.getPrinter());

        // Polling starts 1500 ms after setConnectPrinter, on a Handler tied to the calling
        // thread's looper. Each call posts its own start, so repeated calls queue repeated starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                printerService.startLoopQuery();
            }
        }, 1500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_printer_list, parent, false);
        // The manager must be fetched first, because applySelectedPrinter and setupSpinner both
        // call it.
        printerService = QueryDispatcher.getInstance().getPrinterManager();

        // Reconnects a previously stored printer before the spinner exists. This path does not
        // touch the spinner.
        applySelectedPrinter();
        setupSpinner();

        return rootView;
    }

    public void setSelectionListener(PrinterSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public PrinterSelectionListener getSelectionListener() {
        return selectionListener;
    }

    public interface PrinterSelectionListener {
        public void onPrinterSelected(XyzPrinter printer);
    }

    /**
     * Builds one indeterminate, non-cancelable dialog and reuses it. The message is set again on
     * every call.
     */
    public void showConnectingDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getContext().getText(R.string.Connecting));
        progressDialog.show();
    }
}
