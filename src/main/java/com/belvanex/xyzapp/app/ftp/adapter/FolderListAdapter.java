/*
 * Adapts a list of files for a list view and shows each entry's name in a folder row layout. The
 * context must be an Activity, because the constructor casts it to get the layout inflater.
 */
package com.belvanex.xyzapp.app.ftp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A list view adapter that shows folder names.
 */

public class FolderListAdapter extends BaseAdapter {

    private Context context;
    private List<File> files;
    private final LayoutInflater inflater;

    /**
     * Takes the files before the context, unlike the other adapters in this package. The list is
     * kept by reference and not copied.
     */
    public FolderListAdapter(List<File> files, Context context) {
        this.files = files;
        this.context = context;
        this.inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call instead of reusing convertView, and sets only the
        // file's name on it.
        View rowView = inflater.inflate(R.layout.block_folder, parent, false);
        Date lastModDate = new Date(files.get(position).lastModified());
        DateFormat formater = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
        TextView name = (TextView) rowView.findViewById(R.id.folderName);
        name.setText(files.get(position).getName());
        return rowView;
    }
}
