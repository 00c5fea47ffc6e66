/*
 * Binds a list of discovered printers to an Android list or spinner, turning each entry into a row
 * view. getView and getDropDownView both inflate a fresh row on every call: an entry whose
 * printerName is "set IP" gets the row_printer_add layout, and any other entry gets the printer
 * row filled with its name and type. The two methods differ only in the discovery progress
 * indicator, which the drop-down keeps visible on position 0 and getView always hides. getItem and
 * getPrinter read straight from the list the constructor was given.
 */
package com.belvanex.dashboard.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvanex.dashboard.AppResources;
import com.belvanex.service.discovery.result.XyzPrinter;

import java.util.ArrayList;
import java.util.List;

public class PrinterListAdapter extends BaseAdapter {

    private Context context;

    /**
     * This empty list is replaced by whatever list the constructor receives.
     */
    private List<XyzPrinter> printers = new ArrayList<XyzPrinter>();

    /**
     * Keeps the caller's list itself, not a copy, so entries the caller adds appear once the
     * adapter is told its data changed. A null list makes getCount throw.
     */
    public PrinterListAdapter(Context context, List<XyzPrinter> printer) {
        this.context = context;
        this.printers = printer;
    }

    /**
     * Position must lie in 0..getCount()-1, otherwise List.get throws IndexOutOfBoundsException.
     */
    public XyzPrinter getPrinter(int position) {
        return printers.get(position);
    }

    @Override
    public int getCount() {
        return printers.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater.from(context).inflate(AppResources.layout.row_printer_list, parent, false);
        }

        View view;
        // Entries named "set IP" get the row_printer_add layout instead, and their name and type
        // are not written into it.
        if(printers.get(position).printerName == "set IP") {
            view = LayoutInflater.from(context).inflate(AppResources.layout.row_printer_add, parent, false);
        }
        else {
            view = LayoutInflater.from(context).inflate(AppResources.layout.row_printer_list, parent, false);
            ((TextView) view.findViewById(AppResources.id.printer_name)).setText(printers.get(position).printerName);
            ((TextView) view.findViewById(AppResources.id.printer_type)).setText(printers.get(position).printerType);

            // Hide the process bar if its not the first data
            if(position != 0) {
                // Only the first drop-down row keeps the progress indicator. For example, with
                // three entries, rows 1 and 2 hide it.
                view.findViewById(AppResources.id.progress_discovery).setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    @Override
    public Object getItem(int position) {
        return getPrinter(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater.from(context).inflate(AppResources.layout.row_printer_list, parent, false);
        }

        View view;
        if(printers.get(position).printerName == "set IP") {
            view = LayoutInflater.from(context).inflate(AppResources.layout.row_printer_add, parent, false);
        }
        else {
            // Unlike the drop-down, the collapsed view hides the progress indicator at every
            // position, including 0.
            view = LayoutInflater.from(context).inflate(AppResources.layout.row_printer_list, parent, false);
            ((TextView) view.findViewById(AppResources.id.printer_name)).setText(printers.get(position).printerName);
            ((TextView) view.findViewById(AppResources.id.printer_type)).setText(printers.get(position).printerType);
            // Hide Process Bar
            view.findViewById(AppResources.id.progress_discovery).setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
