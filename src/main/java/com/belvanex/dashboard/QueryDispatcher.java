package com.belvanex.dashboard;

import com.belvanex.PrinterManager;
import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnQueryListener;

import com.belvanex.dashboard.fragment.QueryFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton
 * If you register the QueryFragment to this query dispatcher, then if the base PrinterManager get
 * any info new, it will post the result to this QueryDispatcher, then QueryDispatcher will transfer
 * all info to all QueryFragments
 */
public class QueryDispatcher implements OnQueryListener{

    /**
     * All state is static, so every caller shares the same printer, manager and listener list.
     */
    private static QueryDispatcher instance;
    private static XyzPrinter printer;
    private static PrinterManager printerManager;
    private static List<QueryFragment> listeners;

    /**
     * Captures PrinterManager at construction. After a PrinterManager.release(), this field still
     * points to the old manager, so registerWithManager uses the current one.
     */
    private QueryDispatcher() {
        printerManager = PrinterManager.getInstance();
        listeners = new ArrayList<>();
        printerManager.setQueryListener(this);
    }

    public static QueryDispatcher getInstance() {
        if (instance == null)
            instance = new QueryDispatcher();

        return instance;
    }

    public static void setPrinter(XyzPrinter printer) {
        QueryDispatcher.printer = printer;
    }

    public static XyzPrinter getPrinter() {
        return printer;
    }

    public void addListener(QueryFragment listener) {
        listeners.add(listener);
        // Re-registers with the current PrinterManager.getInstance(), not with the manager cached
        // in the constructor.
        registerWithManager();
    }

    public void removeListener(QueryFragment listener) {
        listeners.remove(listener);
        registerWithManager();
    }

    public PrinterManager getPrinterManager() {
        // Unlike the cached field, this returns the current singleton, which can differ after
        // release().
        return PrinterManager.getInstance();
    }

    public void registerWithManager() {
        PrinterManager.getInstance().setQueryListener(this);
    }

    @Override
    public void onBegin() {
        // Listeners are called in the order they were added. A fragment added twice gets every
        // callback twice, and removeListener drops only one copy.
        for (QueryFragment l : listeners)
            l.onBegin();
    }

    @Override
    public void onReceive(QueryResult result) {
        for (QueryFragment l : listeners)
            l.onReceive(result);
    }

    @Override
    public void onFinish() {
        for (QueryFragment l : listeners)
            l.onFinish();
    }

    @Override
    public void onError(Exception e) {
        for (QueryFragment l : listeners)
            l.onError(e);
    }
}
