/*
 * Hosts the dashboard tab. It inflates the dashboard layout, finds the printer list two fragments
 * deep and wraps that list's selection listener. Each printer pick then runs the registration
 * reminder, updates the maintenance menu item and passes the printer on to the previous listener.
 * The maintenance item is shown only for four printer type strings, both when the menu is built
 * from the printer QueryDispatcher holds and when a printer is picked. Resuming repeats the
 * reminder for the printer QueryDispatcher holds; the reminder checks the serial with the server,
 * asks the user, fetches a registration URL and opens ProductRegistrationActivity on it.
 */
package com.belvanex.xyzapp.app.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belvanex.dashboard.MaintenanceActivity;
import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.fragment.dashboard.PrinterListFragment;
import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.XyzAnalyticsApplication;
import com.belvanex.xyzapp.prefs.RegistrationReminder;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.collection2.RegistrationApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.redirect.RedirectBaseResponse;
import com.belvanex.xyzapp.webapi.redirect.RedirectResponse;
import com.belvanex.xyzndk.slice.SlicerParam;

public class DashboardNavigationFragment extends Fragment {

    /**
     * Log tag, used only when the saved selection listener throws.
     */
    private String tag = "DashboardNavigation";
    private View rootView;
    /**
     * Null until onCreateOptionsMenu has run; after that the wrapped selection listener toggles
     * its visibility.
     */
    private MenuItem maintainMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =
            inflater.inflate(R.layout.navigation_dashboard, container, false);
        // Runs after inflation because the printer list is found through the container fragment
        // declared in the inflated layout.
        setupPrinterList();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment, so the maintenance item would not appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.maintain_menu, menu);
        maintainMenuItem = menu.findItem(R.id.menu_maintain);
        // With no printer held by QueryDispatcher the item stays hidden. Otherwise it is visible
        // only on an exact match with one of the four type strings: "da Vinci nano w" shows it,
        // and any other spelling or model hides it.
        if(QueryDispatcher.getPrinter()!=null){
            if (QueryDispatcher.getPrinter().printerType.equals("da Vinci mini w") ||
                    QueryDispatcher.getPrinter().printerType.equals("da Vinci nano") ||
                    QueryDispatcher.getPrinter().printerType.equals("da Vinci nano w") ||
                    QueryDispatcher.getPrinter().printerType.equals("da Vinci mini w+"))
                maintainMenuItem.setVisible(true);
            else{
                maintainMenuItem.setVisible(false);
            }
        }else {
            maintainMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id =  item.getItemId();

        // Only the maintenance item is handled here; every other item goes to the default Fragment
        // handling.
        if (id == R.id.menu_maintain) {
            Intent intent = new Intent(getActivity(), MaintenanceActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupPrinterList() {
        // Two-level lookup: the dashboard container fragment is found in this fragment's child
        // manager, and the printer list in that container's own child manager.
        PrinterListFragment fragment = (PrinterListFragment) getChildFragmentManager()
                .findFragmentById(R.id.container_dashboard)
                .getChildFragmentManager()
                .findFragmentById(R.id.fragment_printer_list);

        // Saved before it is replaced so the wrapper can still forward each selection to whatever
        // listener the list already had.
        final PrinterListFragment.PrinterSelectionListener selectionListener = fragment.getSelectionListener();
        fragment.setSelectionListener(new PrinterListFragment.PrinterSelectionListener() {
            @Override
            public void onPrinterSelected(XyzPrinter xyzPrinter) {
                try{
                    // Registration runs first and any exception it throws is discarded, so a
                    // failure there never blocks the menu update or the forwarded selection.
                    registerPrinter(xyzPrinter.serialNumber, getContext());
                }catch (Exception e) {}
                // Same four type strings as in onCreateOptionsMenu, so the item's visibility
                // follows the newly picked printer.
                if (xyzPrinter.printerType.equals("da Vinci mini w") ||
                        xyzPrinter.printerType.equals("da Vinci nano") ||
                        xyzPrinter.printerType.equals("da Vinci mini w+")  ||
                        xyzPrinter.printerType.equals("da Vinci nano w") )
                    maintainMenuItem.setVisible(true);
                else{
                    maintainMenuItem.setVisible(false);
                }
                try{
                    // Forwarding keeps the list's own selection behavior; an exception from it is
                    // logged under tag and goes no further.
                    selectionListener.onPrinterSelected(xyzPrinter);
                }
                catch(Exception e){
                    Log.e(tag, e.toString());
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(QueryDispatcher.getPrinter()!=null){
            try{
                // Repeats the reminder on every return to the dashboard for the printer already
                // selected; registerPrinter decides from the reminder state whether to prompt.
                registerPrinter(QueryDispatcher.getPrinter().serialNumber, getContext());
            }catch (Exception e) {}
        }
    }

    // Offers product registration once per printer while the reminder is enabled
    private void registerPrinter(final String serialNumber, final Context context){
        // A missing serial or a null context (fragment not attached) ends the attempt before any
        // reminder state is read.
        if (serialNumber == null || context == null)
            return;
        // Reminder state is loaded for the current member id before the two flags below are read.
        RegistrationReminder.init(SessionStore.getMemberId(), getContext());
        Boolean shouldRemind = RegistrationReminder.getShouldRemind();
        Boolean seen = RegistrationReminder.isSeen(serialNumber);
        if (shouldRemind && !seen){
            // The serial is recorded before the server check, so it stays recorded even if the
            // check fails or the user picks the later button.
            RegistrationReminder.remember(serialNumber);
            final RegistrationApi api = new RegistrationApi(context);
            api.checkSerialNumber(serialNumber, new BaseApiClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    // Only a successful serial check shows the dialog, and a failed one shows
                    // nothing. The result is cast to RedirectBaseResponse, so this relies on
                    // checkSerialNumber answering with that type.
                    if (((RedirectBaseResponse) result).isSuccess()){
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                        builder.setTitle(R.string.register_dialog_title);
                        builder.setMessage(R.string.register_dialog_message);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Pressing OK starts a second request, which fetches the
                                // registration page URL for the same serial.
                                api.getRegistrationRedirect(serialNumber, new BaseApiClient.ResultCallback() {
                                    @Override
                                    public void onResult(ApiResponse result) {
                                        RedirectResponse response = (RedirectResponse) result;
                                        if (response.isSuccess()){
                                            SlicerParam.Machine m = SlicerParam.getMachineFromSerialNumber(serialNumber);
                                            // An analytics event is logged before the page opens,
                                            // holding the member id, the serial, the machine enum
                                            // name and the machine type derived from the serial.
                                            Bundle analyticsEvent = new Bundle();
                                            analyticsEvent.putString("user_id", SessionStore.getMemberId());
                                            String printerSerialNumber = "unknow";
                                            if (serialNumber != null && !serialNumber.isEmpty())
                                                printerSerialNumber = serialNumber;
                                            analyticsEvent.putString("printer_sn", printerSerialNumber);
                                            analyticsEvent.putString("printer_name", m.name());
                                            analyticsEvent.putString("printer_type", SlicerParam.getMachineTypeFromSerialNumber(serialNumber));
                                            XyzAnalyticsApplication.logEvent("select_reg_sn_connect_printer", analyticsEvent);
                                            Intent intent = new Intent();
                                            // The URL is passed under the "RegistrationURL" extra,
                                            // which is the key ProductRegistrationActivity reads.
                                            intent.setClass(context, ProductRegistrationActivity.class);
                                            intent.putExtra("RegistrationURL", response.returnUrl);
                                            context.startActivity(intent);
                                        }else if (isAdded()){
                                            // A reply after the user left the dashboard has no screen to show on.
                                            showMessage(getString(R.string.message_server_unavailable));
                                        }
                                    }
                                });
                            }
                        });
                        // The later button has no action of its own; it only closes the dialog.
                        builder.setNegativeButton(R.string.Latter_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.show();
                    }
                }
            });
        }
    }
    private void showMessage(String message) {
        // Builds a single-button alert that cannot be cancelled, so it stays until OK is tapped.
        // It is built on getActivity().
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
