/*
 * Adapts a list of PDF files for a list view, with one row per file showing its name, its size in
 * megabytes and a PDF icon, and no action label. The context must be an Activity, because the
 * constructor casts it to get the layout inflater. The list is kept by reference, and its size and
 * order decide the rows.
 */
package com.belvanex.xyzapp.app.ftp.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;

import java.io.File;
import java.util.List;

/**
 * A list adapter for displaying PDF files.
 */
public class PdfFileAdapter extends BaseAdapter {
    private final Context context;
    private List<File> files;
    private final LayoutInflater inflater;
    private int density = 1;

    public PdfFileAdapter(Context context, List<File> files) {
        this.context = context;
        this.files = files;
        this.inflater = ((Activity) context).getLayoutInflater();
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        // The cast truncates the density, so 1.5 becomes 1.
        density = (int) metrics.density;

    }

    public int getCount() {
        return files.size();
    }

    public Object getItem(int i) {
        return files.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a new row on every call and ignores convertView.
        View rowView = inflater.inflate(R.layout.block_local_print_file, viewGroup, false);
        TextView nameTxt = (TextView) rowView.findViewById(R.id.fileName);
        nameTxt.setText(files.get(i).getName());
        // Divides bytes by 1024 twice after the cast to float, so 524,288 bytes gives 0.5 and is
        // shown as "0.500 MB". String.format uses the default locale, so the decimal separator can
        // be a comma.
        float mb = (float) files.get(i).length()/1024/1024;
        TextView sizeTxt = (TextView) rowView.findViewById(R.id.fileSize);
        sizeTxt.setText(String.format("%.3f MB", mb));
        ImageView imageView = (ImageView)rowView.findViewById(R.id.thumbnail);
        imageView.setBackgroundResource(R.drawable.ic_pdf_file);
        return rowView;
    }

}
