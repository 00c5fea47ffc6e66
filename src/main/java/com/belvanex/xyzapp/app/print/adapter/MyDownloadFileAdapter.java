/*
 * Backs the downloads list: each row shows a file's name without its extension, its modified date
 * as MM/dd/yyyy, its size in KB or MB, and an icon or a .jpg thumbnail. In selection mode rows
 * show a check box. Ticks are kept in a static map keyed by File, which MyDownloadSectionAdapter
 * reads and writes through getCheckedStates, so both adapters share them. After each tick the
 * owning MyDownloadActivity's remove button is enabled, or dimmed and disabled, depending on
 * whether any file in that map is checked.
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
import com.belvanex.xyzapp.webapi.ImageLoader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyDownloadFileAdapter extends BaseAdapter {

    /**
     * Kept by reference, not copied, so removeFile also changes the list the caller passed in.
     */
    private List<File> files;
    /**
     * Static, so it outlives any adapter instance; removeFile leaves the removed file's entry in
     * place.
     */
    private static HashMap<File, Boolean> checkedStates = new HashMap<>();
    private Context context;
    /**
     * Rebuilt as all false on every getView, so it only mirrors clicks since the last redraw;
     * checkedStates decides the state shown.
     */
    private boolean[] checkedItems = null;
    private MyDownloadActivity activity;
    private boolean selectionMode;
    /**
     * One field overwritten by each getView, so click listeners must capture the row's own holder,
     * as rowHolder does.
     */
    private FileViewHolder viewHolder = null;

    public MyDownloadFileAdapter(Context context, List<File> files, MyDownloadActivity activity){
        this.files = files;
        this.context = context;
        this.activity = activity;
    }

    static class FileViewHolder{
        public ImageView icon;
        public ImageView thumbnail;
        public TextView nameText;
        public TextView dateText;
        public TextView sizeText;
        public CheckBox checkBox;
        public RelativeLayout container;
    }

    @Override
    public int getCount(){
        return files.size();
    }

    static public HashMap<File, Boolean> getCheckedStates(){
        return checkedStates;
    }

    public void setItemChecked(int id, boolean isSelect){
        // Keyed by the File now at that position, so a later setFiles doesn't move a tick onto
        // another file.
        checkedStates.put(files.get(id), isSelect);
    }

    public void removeFile(File newFile) {
        files.remove(newFile);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return files.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    public void setSelectionMode(Boolean enabled) {
        selectionMode = enabled;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        notifyDataSetChanged();
        String sdate = null;
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.activity_my_download_list_item, null);

            viewHolder = new FileViewHolder();
            viewHolder.icon = (ImageView)convertView.findViewById(R.id.file_icon);
            viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.file_thumbnail);
            viewHolder.nameText = (TextView)convertView.findViewById(R.id.file_name);
            viewHolder.dateText = (TextView)convertView.findViewById(R.id.file_date);
            viewHolder.sizeText = (TextView)convertView.findViewById(R.id.file_size);
            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.file_checkbox);
            viewHolder.container = (RelativeLayout)convertView.findViewById(R.id.file_relative);
            convertView.setTag(viewHolder);
        }
        else { // we've just avoided calling findViewById() on resource every time    just use the viewHolder
            viewHolder = (FileViewHolder) convertView.getTag();
        }

        String name = files.get(position).getName();
        // Cuts at the last dot only when the first dot is past the first character: "part.v2.stl"
        // shows "part.v2", ".nomedia" stays whole.
        if(name.indexOf(".") > 0){
            name = name.substring(0, name.lastIndexOf("."));//regard the last "." as the separator to cut
        }

        // Date.toString is parsed back with its own English pattern and reformatted; if parsing
        // fails, sdate stays null and the date view gets null text.
        String formatOne = String.valueOf(new Date(files.get(position).lastModified()));
        SimpleDateFormat dateFormatOne = new SimpleDateFormat("EEE MMM dd kk:mm:ss zzz yyyy", Locale.ENGLISH);
        try
        {
            Date date = dateFormatOne.parse(formatOne);
            SimpleDateFormat dateFormatTwo = new SimpleDateFormat("MM/dd/yyyy");
            sdate = dateFormatTwo.format(date);
        }
        catch (ParseException except)
        {
            except.printStackTrace();
        }

        float size = files.get(position).length();
        String sizeText = "";
        // Example: 1536 bytes gives "2 KB" (1.5 rounded), 3145728 bytes gives "3.00 MB", and an
        // empty or missing file shows "0 KB".
        if(size < 1048576f) {    // 1MB = 1048576
            sizeText = String.format("%.0f KB", (size / 1024f));
        } else {
            sizeText = String.format("%.2f MB", (size / 1048576f));
        }

        viewHolder.icon.setImageResource(R.drawable.ic_file_folder);
        // Reset first because rows are recycled and may still show an earlier row's thumbnail.
        viewHolder.thumbnail.setVisibility(View.GONE);
        String thumbName = files.get(position).getName();
        // The thumbnail is looked for inside the entry itself, e.g. folder "Robot" is checked for
        // Robot/Robot.jpg; only names not ending in .stl or .3w use it.
        File thumbFile = new File(files.get(position).getAbsolutePath() + "/" + thumbName + ".jpg");

        if(files.get(position).getName().toLowerCase().endsWith(".stl")) {
            viewHolder.icon.setImageResource(R.drawable.ic_file_stl);
        }
        else if(files.get(position).getName().toLowerCase().endsWith(".3w")) {
            viewHolder.icon.setImageResource(R.drawable.ic_file_3_w);
        }
        else {
            if (thumbFile.exists()){
                new ImageLoader(viewHolder.thumbnail, String.valueOf(thumbFile));
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.icon.setImageResource(R.drawable.ic_file_folder);
                viewHolder.thumbnail.setVisibility(View.GONE);
            }
        }

        // Show the check box only in selection mode.
        if(selectionMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.container.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.container.setVisibility(View.GONE);
        }

        final File newFile = files.get(position);
        checkedItems = new boolean[files.size()];
        if(checkedItems != null) {
            final int posAll = position;
            // Always clears the box here, since checkedItems was just rebuilt; the map check below
            // restores any saved tick.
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

                    // Checks the whole static map, so ticks made through the other adapter also
                    // keep the button enabled.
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

        // When tap item, auto check or uncheck.
        final FileViewHolder rowHolder = viewHolder;
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the box and runs its listener, so tapping the row acts
                // exactly like tapping the check box.
                rowHolder.checkBox.performClick();
            }
        });

        // Must come after the reset above: the map value wins, and files never ticked stay
        // unchecked.
        if(checkedStates.get(newFile) != null) {
            viewHolder.checkBox.setChecked(checkedStates.get(newFile));
        }
        viewHolder.checkBox.setTag(newFile);

        viewHolder.nameText.setText(name);
        viewHolder.dateText.setText(sdate);
        viewHolder.sizeText.setText(sizeText);

        return convertView;
    }

    /**
     * Replaces the list reference; ticks in the static map stay keyed by File and come back for
     * the same files.
     */
    public void setFiles(List<File> newFiles) {
        this.files = newFiles;
        notifyDataSetChanged();
    }

    // Names of all checked files.
    public LinkedList<String> getCheckedFileNames(){
        // Walks the whole static map, so checked files outside this adapter's list are included,
        // and two checked files of the same name in different folders give that name twice.
        LinkedList<String> checkedFiles = new LinkedList<>();
        for(Map.Entry<File, Boolean> entry : checkedStates.entrySet()){
            if (entry.getValue()){
                checkedFiles.add(entry.getKey().getName());
            }
        }
        return checkedFiles;
    }
}
