/*
 * Finds printers on the local network in two ways and reports them through listener callbacks.
 * startDiscovery runs a background loop in rounds. Each round clears the result lists, sends a UDP
 * broadcast through UdpClient, collects every reply into a list sorted by name with no duplicate
 * IPs, then pauses, until stopDiscovery sets isStopBroadcast. startDiscoveryByIP instead queries
 * one address over the given PrinterExecutor's TCP client and reports a single XyzPrinter marked
 * "ok" or "not ok". Broadcast callbacks and the successful by-IP result are posted through
 * mHandler, so they run on the thread whose looper the Handler was bound to at construction.
 */
package com.belvanex.service.discovery;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.service.exector.PrinterExecutor;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.exector.state.PrinterType;
import com.belvanex.service.listener.OnQueryListener;
import com.belvanex.service.task.QueryTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PrinterDiscoverer {
    private final String TAG = "PrinterDiscoverer";

    private static final int UDP_BROADCAST_PORT = 18500;
    private static final String UDP_BROADCAST_MARKER = "XYZPRINTER";
    /**
     * Pause in milliseconds between the end of one broadcast round and the start of the next.
     */
    private static int LOOP_PADDING_TIME = 3000;

    private Thread mDiscoveryXyzPrinterThread;
    private Thread mDiscoveryXyzPrinterByIPThread;

    private UdpClient mUdpClient;
    private Handler mHandler;
    private PrinterExecutor mPrinterExecutor;

    /**
     * Starts true so the loop cannot run until startDiscovery clears it. It is volatile because
     * callers write it and the discovery thread reads it.
     */
    private volatile boolean isStopBroadcast = true;
    /**
     * Both lists are rebuilt at the start of each round and are written only on the discovery
     * thread, through sortAndAddPrinter. mExistedPrinterIPs holds the IPs already in
     * mXyzPrinterList, for the duplicate check.
     */
    private List<String> mExistedPrinterIPs;
    private List<XyzPrinter> mXyzPrinterList;
    private QueryTask mCurrentExecuteTask;

    private OnDiscoveryListener mOnDiscoveryListener;
    private OnDiscoveryPrinterByIPListener mOnDiscoveryPrinterByIPListener;

    /**
     * new Handler() binds to the looper of the constructing thread, so this object must be created
     * on a thread that has a looper. The default no-op listener means posted broadcast callbacks
     * never meet a null listener.
     */
    public PrinterDiscoverer(Context context) {
        mUdpClient = new UdpClient(context);
        mHandler = new Handler();
        mOnDiscoveryListener = new OnDiscoveryListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onReceive(List<XyzPrinter> printerList) {
            }

            @Override
            public void onFinish() {
            }
        };
    }

    /**
     * Each pass of the loop is one round: post onStart, run the broadcast (which blocks until
     * UdpClient stops listening), post onFinish, then pause. isStopBroadcast is checked only
     * between rounds, so a stop takes effect after the current round and its pause.
     */
    private void doInBackground() {
        mDiscoveryXyzPrinterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isStopBroadcast) {
                    // Initial list for new broadcast
                    mXyzPrinterList = new ArrayList<XyzPrinter>();
                    mExistedPrinterIPs = new ArrayList<String>();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOnDiscoveryListener.onStart();
                        }
                    });
                    // The reply listener is set again each round so that replies land in that
                    // round's fresh lists.
                    mUdpClient.setOnReceivePacketListener(new UdpClient.OnReceiveListener() {
                        @Override
                        public void onReceive(String json) {
                            XyzPrinter xyzPrinter = new XyzPrinter();
                            xyzPrinter = xyzPrinter.parse(json);
                            // Sort printer list by printer name
                            sortAndAddPrinter(xyzPrinter);
                            // The list is copied because mHandler runs the callback later, while
                            // this thread may keep adding to mXyzPrinterList. The listener
                            // receives the list as it stood at this reply.
                            final List<XyzPrinter> printerListSnapshot = new ArrayList<XyzPrinter>(mXyzPrinterList);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mOnDiscoveryListener.onReceive(printerListSnapshot);
                                }
                            });
                        }
                    });
                    // A failed broadcast only prints its stack trace. The round still posts
                    // onFinish, and the loop tries again after the pause.
                    try {
                        mUdpClient.startBroadcast(UDP_BROADCAST_PORT, UDP_BROADCAST_MARKER);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOnDiscoveryListener.onFinish();
                        }
                    });
                    try {
                        Thread.sleep(LOOP_PADDING_TIME);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        mDiscoveryXyzPrinterThread.start();
    }

    /**
     * Runs a single query on its own thread: the executor is pointed at ip, then a QueryTask on
     * its TCP client reports back through the OnQueryListener below. Any outcome other than a
     * recognised serial number yields an XyzPrinter with ack "not ok", the requested ip and port
     * 9100. That result is handed to the listener directly, not through mHandler.
     */
    private void doInBackgroundFindPrinterByIP(final String ip) {
        mDiscoveryXyzPrinterByIPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mPrinterExecutor.setConnectPrinterByIP(ip);
                mCurrentExecuteTask = new QueryTask(mPrinterExecutor.getTcpClient(),
                        new OnQueryListener() {
                            @Override
                            public void onBegin() {
                            }

                            @Override
                            public void onReceive(QueryResult result) {
                                final XyzPrinter xyzPrinter = new XyzPrinter();
                                if (result.getSerialNumber() != null
                                        && !result.getSerialNumber().isEmpty()) {
                                    // A serial number that PrinterType maps to "Unknown Printer
                                    // Type" is handled like a missing answer.
                                    String printerType = PrinterType
                                            .getPrinterTypeFromSerialNumber(result.getSerialNumber());
                                    if (printerType == "Unknown Printer Type") {
                                        xyzPrinter.ack = "not ok";
                                        xyzPrinter.ip = ip;
                                        xyzPrinter.port = 9100;
                                        if (mOnDiscoveryPrinterByIPListener != null) {
                                            mOnDiscoveryPrinterByIPListener.onReceive(xyzPrinter);
                                        }
                                        return;
                                    } else {
                                        // For a recognised printer, the IP comes from the
                                        // printer's reported wireless state rather than the
                                        // queried ip. printerType ends up as the type derived from
                                        // the serial number.
                                        xyzPrinter.ack = "ok";
                                        xyzPrinter.printerName = result.getPrinterName();
                                        xyzPrinter.ip = result.getWirelessState().wlan.ip;
                                        xyzPrinter.port = 9100;
                                        xyzPrinter.printerType = result.getWirelessState().wlan.ssid;
                                        xyzPrinter.serialNumber = result.getSerialNumber();
                                        xyzPrinter.printerType = PrinterType
                                                .getPrinterTypeFromSerialNumber(result
                                                        .getSerialNumber());
                                        // A missing or empty name falls back to the printer type,
                                        // so printerName is never empty in an "ok" result.
                                        if(xyzPrinter.printerName == null || xyzPrinter.printerName.isEmpty()) {
                                            xyzPrinter.printerName = xyzPrinter.printerType;
                                        }

                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mOnDiscoveryPrinterByIPListener != null) {
                                                    mOnDiscoveryPrinterByIPListener
                                                            .onReceive(xyzPrinter);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    xyzPrinter.ack = "not ok";
                                    xyzPrinter.ip = ip;
                                    xyzPrinter.port = 9100;
                                    if (mOnDiscoveryPrinterByIPListener != null) {
                                        mOnDiscoveryPrinterByIPListener.onReceive(xyzPrinter);
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                XyzPrinter xyzPrinter = new XyzPrinter();
                                xyzPrinter.ack = "not ok";
                                xyzPrinter.ip = ip;
                                xyzPrinter.port = 9100;
                                if (mOnDiscoveryPrinterByIPListener != null) {
                                    mOnDiscoveryPrinterByIPListener.onReceive(xyzPrinter);
                                }
                            }

                            @Override
                            public void onFinish() {
                            }
                        });
                mCurrentExecuteTask.execute();
            }
        });
        mDiscoveryXyzPrinterByIPThread.start();
    }

    /**
     * Keeps mXyzPrinterList unique by IP and ordered by printerName, ignoring case. A reply from
     * an IP already seen in this round is dropped even if its other fields differ. For example,
     * adding "beta" to ["Alpha", "Gamma"] gives ["Alpha", "beta", "Gamma"].
     */
    private void sortAndAddPrinter(XyzPrinter xyzPrinter) {
        if (mExistedPrinterIPs.indexOf(xyzPrinter.ip) != -1) {
            return;
        }
        mExistedPrinterIPs.add(xyzPrinter.ip);
        mXyzPrinterList.add(xyzPrinter);
        Collections.sort(mXyzPrinterList, new Comparator<XyzPrinter>() {
            @Override
            public int compare(XyzPrinter lhs, XyzPrinter rhs) {
                return lhs.printerName.compareToIgnoreCase(rhs.printerName);
            }
        });
    }

    /**
     * A null argument is ignored and the current listener is kept, so mOnDiscoveryListener is
     * never null.
     */
    public void setOnDiscoveryListener(OnDiscoveryListener onDiscoveryListener) {
        if (onDiscoveryListener == null) {
            return;
        }
        mOnDiscoveryListener = onDiscoveryListener;
    }

    /**
     * Unlike the broadcast listener, this one accepts null to clear it, and every by-IP callback
     * checks for null before calling.
     */
    public void setOnDiscoveryPrinterByIPListener(
            OnDiscoveryPrinterByIPListener onDiscoveryPrinterByIPListener) {
        if (onDiscoveryPrinterByIPListener == null) {
            mOnDiscoveryPrinterByIPListener = null;
            return;
        }
        mOnDiscoveryPrinterByIPListener = onDiscoveryPrinterByIPListener;
    }

    /**
     * The flag is cleared before the alive check. A loop that was stopped but is still in its
     * pause therefore keeps running, and no second thread is started.
     */
    public void startDiscovery() {
        Log.i(TAG, "==> START Scheduled Discovery printer");
        isStopBroadcast = false;
        if (mDiscoveryXyzPrinterThread != null && mDiscoveryXyzPrinterThread.isAlive()) {
            Log.w(TAG, "==> The discovery thread is alive, do not start running again!!!");
            return;
        }
        doInBackground();
    }

    /**
     * While an earlier by-IP thread is alive, the call returns without calling onStart or
     * replacing the executor. Otherwise onStart runs synchronously on the caller's thread before
     * the query thread starts.
     */
    public void startDiscoveryByIP(String ip, PrinterExecutor printerExecutor) {
        Log.i(TAG, "==> START Scheduled Discovery printer by ip");
        if (mDiscoveryXyzPrinterByIPThread != null && mDiscoveryXyzPrinterByIPThread.isAlive()) {
            Log.w(TAG, "==> The discovery printer by ip thread is alive, do not start running again!!!");
            return;
        }
        mPrinterExecutor = printerExecutor;
        if (mOnDiscoveryPrinterByIPListener != null) {
            mOnDiscoveryPrinterByIPListener.onStart();
        }
        doInBackgroundFindPrinterByIP(ip);
    }

    /**
     * Ends the current UDP receive loop as well as the round loop. The discovery thread still
     * posts onFinish and sleeps through its pause before it exits.
     */
    public void stopDiscovery() {
        Log.i(TAG, "==> STOP Scheduled Discovery printer");
        isStopBroadcast = true;
        mUdpClient.stopBroadcast();
    }

    public interface OnDiscoveryListener {
        public void onStart();

        public void onReceive(List<XyzPrinter> printerList);

        public void onFinish();
    }

    public interface OnDiscoveryPrinterByIPListener {
        public void onStart();

        public void onReceive(XyzPrinter xyzPrinter);
    }
}
