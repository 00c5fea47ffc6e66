/*
 * Backs a sectioned downloads list in which header rows and file rows share one list. addItem
 * appends a header entry and records its position in sectionHeader, and addItems appends file rows
 * after it. getItemViewType reports 1 for recorded positions and 0 otherwise, and getView builds
 * either a header showing the upper-case extension of the entry's name or a file row. Ticks live
 * in MyDownloadFileAdapter's static map, so both adapters share them. The add, remove and
 * selection-mode methods don't redraw the list, so callers call refresh afterwards.
 */
package com.belvanex.xyzapp.app.print.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.print.MyDownloadActivity;
import com.belvanex.xyzapp.util.FileSorter;
import com.belvanex.xyzapp.util.NamedFile;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class MyDownloadSectionAdapter extends BaseAdapter {

    /**
     * Holds header entries and files together; a position is a header only if it is in
     * sectionHeader.
     */
    private List<File> items;
    private Context context;
    private boolean selectionMode;
    /**
     * Sorted header positions within items; they must be kept in step with every insertion or
     * removal.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    public MyDownloadSectionAdapter(Context contexts, MyDownloadActivity activity) {
        items = new ArrayList<>();
        context = contexts;
        this.activity = activity;
    }

    static class ItemViewHolder{
        public ImageView icon;
        public TextView nameText;
        public TextView dateText;
        public TextView sizeText;
        public TextView headerText;
        public CheckBox checkBox;
        public RelativeLayout container;
    }

    public LinkedList<String> getCheckedFileNames(){
        LinkedList<String> checkedFiles = new LinkedList<>();
        for(Map.Entry<File, Boolean> entry : MyDownloadFileAdapter.getCheckedStates().entrySet()){
            if (entry.getValue()){
                checkedFiles.add(entry.getKey().getName());
            }
        }
        return checkedFiles;
    }

    private boolean[] checkedItems = null;
    private MyDownloadActivity activity;

    public void setItemChecked(int id, boolean isSelect){
        // Writes into the map shared with MyDownloadFileAdapter, keyed by the File at this
        // position.
        MyDownloadFileAdapter.getCheckedStates().put(items.get(id), isSelect);
    }

    /**
     * Call before adding that section's files: the header's position is items.size() - 1 right
     * after the add, e.g. 0 for the first section, then 4 after three files.
     */
    public void addItem(final NamedFile item) {
        items.add(item);
        sectionHeader.add(items.size() - 1);
    }

    /**
     * Header positions after the removed row move up by one.
     */
    public void removeItem(File newFile) {
        // Example: with headers {0, 4}, removing the file at 2 gives {0, 3}. If the removed entry
        // was itself a header, its position is dropped; if the file is absent, index is -1, remove
        // returns false and nothing changes.
        int index = items.indexOf(newFile);
        if (items.remove(newFile)) {
            TreeSet<Integer> shifted = new TreeSet<Integer>();
            for (int header : sectionHeader) {
                if (header < index) {
                    shifted.add(header);
                } else if (header > index) {
                    shifted.add(header - 1);
                }
            }
            sectionHeader = shifted;
        }
    }

    /**
     * Doesn't redraw; call refresh so visible rows show or hide their check boxes.
     */
    public void setSelectionMode(Boolean enabled) {
        selectionMode = enabled;
    }

    /**
     * Adds no header positions, so these entries render as file rows.
     */
    public void addItems(final List<File> items) {
        this.items.addAll(items);
    }

    public void refresh(){
        this.notifyDataSetChanged();
    }

    public void removeItems(final List<File> items) {
        this.items.removeAll(items);
        // After clear, the list and the header set are both empty, whatever list was passed.
        this.items.clear();
        this.sectionHeader.clear();
    }

    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids shift when rows are removed.
        return i;
    }

    @Override
    public int getItemViewType(int position)
    {
        return sectionHeader.contains(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount(){
        // Two types let ListView recycle header and file rows apart, so a convertView always has
        // the layout and holder fields for its own rowType.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup){

        int rowType = getItemViewType(position);
        String sdate = null;
        // A local holder, so each listener set below captures its own row.
        ItemViewHolder viewHolder = null;

        if(convertView == null){

            viewHolder = new ItemViewHolder();
            switch (rowType) {
                case 0:
                    convertView = View.inflate(context, R.layout.activity_my_download_file_type_list, null);    // When rowType is 0, enter the convert layout of file list.

                    viewHolder.icon = (ImageView)convertView.findViewById(R.id.file_icon);
                    viewHolder.nameText = (TextView)convertView.findViewById(R.id.file_name);
                    viewHolder.dateText = (TextView)convertView.findViewById(R.id.file_date);
                    viewHolder.sizeText = (TextView)convertView.findViewById(R.id.file_size);

                    viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.filetype_checkbox);
                    viewHolder.container = (RelativeLayout)convertView.findViewById(R.id.filetype_relative);
                    break;

                case 1:
                    convertView = View.inflate(context, R.layout.my_download_header, null);    // When rowType is 1, enter the convert layout of header.

                    // Header holders fill only headerText; rowType keeps the file-row branch from
                    // running on them.
                    viewHolder.headerText = (TextView)convertView.findViewById(R.id.text_header);

                    break;
            }

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ItemViewHolder) convertView.getTag();
        }
        if (rowType == 0) {
            // Formatting matches MyDownloadFileAdapter: "a.b.stl" shows "a.b", sizes under 1048576
            // bytes in whole KB, larger ones in MB with two decimals.
            String name = items.get(position).getName();
            if (name.indexOf(".") > 0) {
                name = name.substring(0, name.lastIndexOf("."));
            }

            String formatOne = String.valueOf(new Date(items.get(position).lastModified()));
            SimpleDateFormat dateFormatOne = new SimpleDateFormat("EEE MMM dd kk:mm:ss zzz yyyy", Locale.ENGLISH);
            try {
                Date date = dateFormatOne.parse(formatOne);
                SimpleDateFormat dateFormatTwo = new SimpleDateFormat("MM/dd/yyyy");
                sdate = dateFormatTwo.format(date);
            } catch (ParseException except) {
                except.printStackTrace();
            }

            float size = items.get(position).length();
            String sizeText;
            if (size < 1048576f) {    // 1MB = 1048576
                sizeText = String.format("%.0f KB", (size / 1024f));
            } else {
                sizeText = String.format("%.2f MB", (size / 1048576f));
            }

            if (selectionMode) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.container.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.container.setVisibility(View.GONE);
            }

            final File newFile = items.get(position);
            // Rebuilt all false on each call, so the box is cleared first and the shared map then
            // restores any saved tick.
            checkedItems = new boolean[items.size()];
            if (checkedItems != null) {
                final int posAll = position;
                viewHolder.checkBox.setChecked(checkedItems[position]);
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = ((CheckBox) v).isChecked();
                        if(isChecked) {
                            checkedItems[posAll] = true;
                            setItemChecked(posAll, true);
                        } else {
                            checkedItems[posAll] = false;
                            setItemChecked(posAll, false);
                        }

                        // Reads the whole shared map, so ticks made through either adapter count.
                        if(getCheckedFileNames().isEmpty()) {
                            activity.removeButton.setAlpha(0.5f);
                            activity.removeButton.setEnabled(false);
                        } else {
                            activity.removeButton.setAlpha(1.0f);
                            activity.removeButton.setEnabled(true);
                        }
                    }
                });
            }
            final ItemViewHolder rowHolder = viewHolder;
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rowHolder.checkBox.performClick();
                }
            });

            // Runs after the reset so a saved tick wins.
            if (MyDownloadFileAdapter.getCheckedStates().get(newFile) != null) {
                viewHolder.checkBox.setChecked(MyDownloadFileAdapter.getCheckedStates().get(newFile));
            }

            if (items.get(position).getName().toLowerCase().endsWith(".stl")) {
                viewHolder.icon.setImageResource(R.drawable.ic_file_stl);
            } else if (items.get(position).getName().toLowerCase().endsWith(".3w")) {
                viewHolder.icon.setImageResource(R.drawable.ic_file_3_w);
            } else {
                // No thumbnail lookup here; any name not ending in .stl or .3w gets the folder
                // icon.
                viewHolder.icon.setImageResource(R.drawable.ic_file_folder);
            }

            viewHolder.checkBox.setTag(newFile);

            viewHolder.nameText.setText(name);
            viewHolder.dateText.setText(sdate);
            viewHolder.sizeText.setText(sizeText);
        }
        else if (rowType == 1) {
            // The header text is FileSorter.getExtensionUpper applied to the header entry's own
            // name.
            String extension = FileSorter.getExtensionUpper(items.get(position).getName());
            viewHolder.headerText.setText(extension);
        }

        return convertView;

    }

}
