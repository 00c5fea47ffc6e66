package com.belvanex.xyzapp.app.dashboard;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static com.belvanex.xyzapp.app.AppHarness.waitWithClock;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.belvanex.PrinterManager;
import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.view.PrinterListAdapter;
import com.belvanex.dashboard.view.XyzSpinnerView;
import com.belvanex.stubs.printer.PrinterSimulator;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the printer simulator, points the app's Wi-Fi (DhcpInfo 127.0.0.1 / 255.255.255.255) at it, logs in
 * and opens MainActivity; helpers open the dashboard and pick a printer on its spinner.
 */
public abstract class DashboardFixture {
    protected PrinterSimulator printer;
    protected ActivityController<MainActivity> main;
    protected MainActivity activity;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startPrinterAndLogIn() throws Exception {
        AppHarness.webApi();
        printer = AppHarness.printer();
        // The printer manager and the chosen printer are statics that outlive an earlier test.
        PrinterManager.getInstance().release();
        QueryDispatcher.setPrinter(null);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, first octet in the low byte
        dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        AppHarness.login("ben@example.com", "nozzle456");
        main = Robolectric.buildActivity(MainActivity.class);
        activity = open(main);
        waitFor(() -> SessionStore.getMemberId() != null);
    }

    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        PrinterManager.getInstance().release();
        QueryDispatcher.setPrinter(null);
    }

    /** Sets up the activity and closes it after the test. */
    protected <T extends android.app.Activity> T open(ActivityController<T> controller) {
        screens.add(controller);
        return controller.setup().get();
    }

    /** Closes an activity opened with open(). */
    protected void close(ActivityController<?> controller) {
        screens.remove(controller);
        controller.pause().stop().destroy();
    }

    protected void selectDrawerItem(int id) {
        NavigationView navigation = activity.findViewById(R.id.slice_drawer);
        navigation.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected XyzSpinnerView spinner() {
        return activity.findViewById(R.id.spinner);
    }

    /** The name and type a spinner row shows. */
    protected static String row(XyzSpinnerView spinner, int position) {
        View view = ((PrinterListAdapter) spinner.getAdapter()).getDropDownView(position, null, spinner);
        TextView name = view.findViewById(R.id.printer_name);
        TextView type = view.findViewById(R.id.printer_type);
        return name == null ? "" : name.getText() + " / " + type.getText();
    }

    /** Opens the printer spinner, which discovers printers over UDP, and picks the row that names the printer. */
    protected void choosePrinter(final String name) throws Exception {
        final XyzSpinnerView spinner = spinner();
        spinner.performClick();
        final int[] position = new int[1];
        waitWithClock(15, () -> {
            for (int i = 1; i < spinner.getCount(); i++) {
                if (row(spinner, i).startsWith(name + " / ")) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        spinner.setSelection(position[0]);
        waitWithClock(5, () -> QueryDispatcher.getPrinter() != null && name.equals(QueryDispatcher.getPrinter().printerName));
        // The status loop starts 1.5 s after the choice; the monitor leaves "offline" with its first reply.
        waitWithClock(15, () -> !text(R.id.status_text).equals(activity.getString(R.string.offline)));
    }

    /** Runs the main looper for a while. */
    protected void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitWithClock(millis / 1000 + 5, () -> System.currentTimeMillis() > end);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
