/*
 * Lets the user browse the public Downloads folder for .stl and .3w model files, open them, send
 * them to a printer, sort, filter and delete them. The shown folder lives in currentPath,
 * currentDir and currentFiles, which are shared by every listing method. filterExtension and
 * sortMode decide what loadFiles or applyFilter list and how sortAndShow orders and shows it. Sort
 * modes 0 to 2 fill the flat listView through MyDownloadFileAdapter, and mode 3 fills typeListView
 * through MyDownloadSectionAdapter, which sortTypeFiles builds as one header plus its files per
 * extension. The edit button flips selectMode on whichever adapter is active, and the remove
 * button then deletes the checked names from disk and from the adapters.
 */
package com.belvanex.xyzapp.app.print;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvanex.xyzapp.app.OrientationActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dashboard.SendFileToPrinterActivity;
import com.belvanex.xyzapp.app.print.adapter.MyDownloadFileAdapter;
import com.belvanex.xyzapp.app.print.adapter.MyDownloadSectionAdapter;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.util.FileSorter;
import com.belvanex.xyzapp.util.FileUtils;
import com.belvanex.xyzapp.util.NamedFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MyDownloadActivity extends OrientationActivity {

    private ListView listView;
    private ListView typeListView;
    private ImageView backButton;
    private ImageView editButton;
    private ImageView filterButton;
    private TextView sortText;
    private RelativeLayout sortLayout;
    /**
     * Filled by scanFileList during loadDownloadFolder and handed to the MyDownloadFileAdapter
     * that is attached to listView there; later listings reach the adapter through setFiles
     * instead.
     */
    private List<File> fileList;

    /**
     * currentDir is rebuilt from currentPath before each listing. currentFiles holds the latest
     * listing, which can be null from File.listFiles until sortAndShow swaps a null for an empty
     * array.
     */
    private File currentDir;
    private String currentPath = "";
    private File[] currentFiles;
    /**
     * Disabled and dimmed to 0.5 alpha at start and again after every deletion.
     */
    public Button removeButton;

    /**
     * Root of the browser: back navigation stops leaving subfolders here, and galleryPath is built
     * under it.
     */
    private File downloadDir;
    /**
     * 0 name, 1 modified time, 2 size, 3 file-type sections. Any value but 3 makes edit and remove
     * act on listView and listAdapter; 3 makes them act on typeListView and typeAdapter.
     */
    private int sortMode;
    /**
     * "" means no filter, ".stl" or ".3w" otherwise. Each listing compares this suffix with the
     * lowercased file name.
     */
    private String filterExtension;
    /**
     * editMode follows the edit button's icon. selectMode is also flipped by the toggle methods,
     * which leave editMode alone, so the two flags can differ.
     */
    private boolean editMode = false;
    public boolean selectMode = false;
    private String logTag = "MyDownloadActivity";
    /**
     * Set to downloadDir plus "/XYZ gallery". When currentPath equals it, reloadCurrentFolder
     * lists through loadFiles, and deleteSelected also empties checked folders before deleting
     * them.
     */
    private String galleryPath;
    private AlertDialog dialog;

    /**
     * True after a non-empty subfolder is opened. While set, back moves up one level instead of
     * leaving the screen.
     */
    private boolean showingSubfolder;

    /**
     * Rebuilt on each sortTypeFiles call as the sorted .stl and .3w groups under their headers.
     */
    private List<File> stlList;
    private List<File> threeWList;

    private File[] stlFileArray;
    private File[] threeWFileArray;

    private MyDownloadFileAdapter listAdapter;
    private MyDownloadSectionAdapter typeAdapter;

    /**
     * Checked names are appended with no separator, so "a.stl" then "b.3w" give "a.stlb.3w".
     */
    public StringBuilder removedNamesBuffer;
    /**
     * Replaced on each remove click by the names each adapter reports as checked.
     */
    private LinkedList<String> selectedNames = new LinkedList<String>();
    private LinkedList<String> selectedTypeNames = new LinkedList<String>();

    private final int PERMISSION_REQUEST = 41;
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_download);
        // Runtime permissions apply from API 23 on. The request is asynchronous, so the folder
        // below is listed before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
            }

        }

        // Must exist before loadDownloadFolder runs, because sortAndShow calls
        // listAdapter.setFiles during that method's first listing, before a new adapter replaces
        // this one.
        listAdapter = new MyDownloadFileAdapter(this, fileList, this);
        // The adapter starts with no checked entries.
        listAdapter.getCheckedStates().values().clear();

        typeAdapter = new MyDownloadSectionAdapter(this, this);

        listView = (ListView) findViewById(R.id.listview);
        typeListView = (ListView) findViewById(R.id.listview_filetype);

        backButton = (ImageView) findViewById(R.id.back_button);
        sortLayout = (RelativeLayout) findViewById(R.id.sort_relative);
        sortText = (TextView) findViewById(R.id.sort_text);
        editButton = (ImageView) findViewById(R.id.edit_button);
        filterButton = (ImageView) findViewById(R.id.filter_button);
        removeButton = (Button) findViewById(R.id.remove_button);

        // The same pair of calls disables and dims the button again after every deletion.
        removeButton.setEnabled(false);
        removeButton.setAlpha(0.5f);

        listView.setOnItemClickListener(fileClickListener);
        typeListView.setOnItemClickListener(typeClickListener);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Edit mode and selection mode are flipped together here; the icon shows close while
        // editing and edit otherwise.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<File> selectFileList;
                if (editMode) {
                    editButton.setImageResource(R.drawable.icon_edit);
                    editMode = false;
                } else {
                    editButton.setImageResource(R.drawable.icon_close);
                    editMode = true;
                }
                selectMode = !selectMode;
                // In the flat sort modes selection is shown on listView. Entering selection
                // relists through reloadCurrentFolder, and leaving it relists through loadFiles.
                // In both cases the resulting currentFiles is then fed to the adapter.
                if (sortMode != 3) {
                    typeListView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listAdapter.setSelectionMode(selectMode);
                    if (selectMode) {
                        removeButton.setVisibility(View.VISIBLE);
                        selectFileList = new ArrayList<File>();
                        galleryPath = downloadDir + "/XYZ gallery";
                        reloadCurrentFolder();
                        // An empty listing returns early; sortAndShow has already given the
                        // adapter an empty list and shown the no-model toast.
                        if (currentFiles.length <= 0) {
                            return;
                        }
                        for (File file : currentFiles) {
                            selectFileList.add(file);
                        }
                    } else {
                        removeButton.setVisibility(View.GONE);
                        selectFileList = new ArrayList<File>();
                        loadFiles(filterExtension, sortMode);
                        if (currentFiles.length <= 0) {
                            return;
                        }
                        for (File file : currentFiles) {
                            selectFileList.add(file);
                        }
                    }
                    listAdapter.setFiles(selectFileList);
                } else {
                    listView.setVisibility(View.GONE);
                    typeListView.setVisibility(View.VISIBLE);
                    typeAdapter.setSelectionMode(selectMode);
                    typeAdapter.refresh();

                    if (selectMode) {
                        removeButton.setVisibility(View.VISIBLE);
                    } else {
                        removeButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both adapters are read on every click, so deleteSelected below also sees names
                // checked in listView while in file-type mode.
                selectedNames = listAdapter.getCheckedFileNames();
                selectedTypeNames = typeAdapter.getCheckedFileNames();
                removedNamesBuffer = new StringBuilder();
                galleryPath = downloadDir + "/XYZ gallery";
                // In the flat modes, nothing checked means nothing happens.
                if (sortMode != 3) {
                    if (selectedNames.size() == 0) {
                        return;
                    }
                } else {
                    if (selectedTypeNames.size() != 0) {
                        Iterator<String> selectIterator = selectedTypeNames.iterator();
                        while (selectIterator.hasNext()) {
                            removedNamesBuffer.append(selectIterator.next().toString());
                        }
                        // After the deletions the file-type sections are rebuilt from disk, and
                        // the remove button is disabled until something is checked again.
                        for (int i = 0; i < selectedTypeNames.size(); i++) {
                            List<File> removeTypeFiles = new ArrayList<File>();
                            // Names are resolved against the shown folder: a currentPath of P and
                            // a name of a.stl give P/a.stl.
                            File file = new File(currentPath + "/" + selectedTypeNames.get(i));
                            file.delete();
                            typeAdapter.removeItem(file);
                            typeAdapter.removeItems(removeTypeFiles);
                            removeButton.setEnabled(false);
                            removeButton.setAlpha(0.5f);
                        }
                        // sortTypeFiles adds headers and files again from what is left on disk.
                        sortTypeFiles();
                        typeAdapter.refresh();
                    }
                }
                // Runs in every mode and deletes whatever listView had checked.
                deleteSelected();
            }
        });
        loadDownloadFolder();
    }

    /**
     * Returns false at the first permission not granted. It returns true when every permission is
     * granted, when the array is empty, or when the context or the array is null.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Lists currentPath and then displays it. With no filter, .stl and .3w files and all
     * directories are kept, so "models/" and "Part.STL" both appear. With a filter, only names
     * whose lowercased form ends with that suffix are kept, and directories are dropped unless
     * their name matches.
     */
    private void loadFiles(String extension, int mode) {
        currentDir = new File(currentPath);
        if (extension.equalsIgnoreCase("")) {
            currentFiles = currentDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().toLowerCase().endsWith(".stl") ||
                           pathname.getName().toLowerCase().endsWith(".3w") ||
                           pathname.isDirectory();
                }
            });
        } else {
            currentFiles = currentDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(extension);
                }
            });
        }
        // listFiles gives null when the path is not a readable directory, and sortAndShow handles
        // that.
        sortAndShow(mode); // Sorting according to sort mode
    }

    /**
     * Orders currentFiles for the given mode, shows the matching list view and label, and records
     * the mode in sortMode so the dialogs and back handling see it.
     */
    private void sortAndShow(int mode) {
        if (currentFiles == null) {
            // An empty array lets the length checks below work for a missing or unreadable folder.
            currentFiles = new File[0];
        }
        String extension = filterExtension;
        List<File> showFileList = new ArrayList<File>();
        currentDir = new File(currentPath);
        switch (mode) {
            case 0: // By Name
                listView.setVisibility(View.VISIBLE);
                typeListView.setVisibility(View.GONE);
                // FileSorter gets the folder, the current array and the filter; the same pattern
                // holds for modes 1 and 2.
                FileSorter.sortByName(currentDir, currentFiles, extension);
                sortMode = 0;
                sortText.setText(getResources().getString(R.string.sort_by_name));
                break;
            case 1: // By Modified
                listView.setVisibility(View.VISIBLE);
                typeListView.setVisibility(View.GONE);
                FileSorter.sortByModified(currentDir, currentFiles, extension);
                sortMode = 1;
                sortText.setText(getResources().getString(R.string.sort_by_time));
                break;
            case 2: // By Size
                listView.setVisibility(View.VISIBLE);
                typeListView.setVisibility(View.GONE);
                FileSorter.sortBySize(currentDir, currentFiles, extension);
                sortMode = 2;
                sortText.setText(getResources().getString(R.string.sort_by_size));
                break;
            case 3: // By FileType
                listView.setVisibility(View.GONE);
                typeListView.setVisibility(View.VISIBLE);
                // Without a filter, the sections are rebuilt from disk by sortTypeFiles. With a
                // filter, one header named after the suffix is added, followed by the matching
                // files in FileSorter's file-name order.
                if (extension == "") {
                    typeAdapter.removeItems(showFileList);
                    sortTypeFiles();
                } else  {
                    FileSorter.sortByFileName(currentDir, currentFiles, extension);
                    if (currentFiles.length > 0) {
                        for (File file : currentFiles) {
                            showFileList.add(file);
                        }
                        typeAdapter.removeItems(showFileList);
                        typeAdapter.addItem(new NamedFile(extension));
                        typeAdapter.addItems(showFileList); //Update typeAdapter data
                    }
                }
                typeAdapter.refresh();
                sortMode = 3;
                sortText.setText(getResources().getString(R.string.sort_by_filetype));
                break;
        }

        // listAdapter is updated in every mode, including 3, so the flat list is current when the
        // user switches back.
        if (currentFiles.length > 0) {
            for (File file : currentFiles) {
                showFileList.add(file);
            }
            listAdapter.setFiles(showFileList);
        } else {
            // An empty result also hides the section list, so neither list shows stale rows.
            typeListView.setVisibility(View.GONE);
            listAdapter.setFiles(showFileList);
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.no_model), Toast.LENGTH_LONG).show();
        }
    }

    private void loadDownloadFolder() {
        downloadDir = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Every listing starts at the Downloads root, and the path shown is kept as a string that
        // back navigation cuts at its last "/".
        currentPath = downloadDir.getAbsolutePath();
        currentDir = new File(currentPath);
        // The folder is created before it is listed, so a missing folder lists as empty.
        if (currentDir.exists() == false) {
            currentDir.mkdirs();
        }
        // Each name in the full listing is written to the error log.
        currentFiles = currentDir.listFiles();
        if (currentFiles != null) {
            for (File file:currentFiles) {
                Log.e("Downloads Folder:", file.getName());
            }
        }

        // These full listings are replaced by filtered ones the first time sortTypeFiles runs.
        stlFileArray = currentDir.listFiles();
        threeWFileArray = currentDir.listFiles();

        fileList = new ArrayList<File>();
        // scanFileList resets the filter and the sort mode and lists the root before the adapters
        // below are created.
        fileList = scanFileList();

        // Setup files listview adapter
        listAdapter = new MyDownloadFileAdapter(this, fileList, this);
        listView.setAdapter(listAdapter);

        // Setup sections listview adapter
        typeAdapter = new MyDownloadSectionAdapter(this, this);
        typeListView.setAdapter(typeAdapter);
    }

    /**
     * Resets to no filter and sort by name, lists the root through loadFiles and appends the
     * result to fileList. An empty root produces this short toast as well as the long one from
     * sortAndShow.
     */
    private List<File> scanFileList() {
        filterExtension = "";
        sortMode = 0;
        loadFiles(filterExtension, sortMode);
        if (currentFiles.length > 0) {
            for (File file : currentFiles) {
                fileList.add(file);
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.no_model), Toast.LENGTH_SHORT).show();
        }
        // The root is shown, so back will leave the screen.
        showingSubfolder = false;
        return fileList;
    }

    /**
     * Builds a filter dialog that cannot be cancelled by touching outside it. It closes through
     * its own close image or once a choice is made.
     */
    private  void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.
                Builder(this);
        final View filterView = getLayoutInflater().
                inflate(R.layout.activity_my_download_filter, null);
        builder.setTitle(getString(R.string.filter));
        builder.setView(filterView);
        builder.setCancelable(false);

        final RadioButton allRadio = (RadioButton) filterView.findViewById(R.id.radio_all);
        final RadioButton stlRadio = (RadioButton) filterView.findViewById(R.id.radio_stl);
        final RadioButton threeWRadio = (RadioButton) filterView.findViewById(R.id.radio_3w);

        ImageView cancelBtn = (ImageView) filterView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The current filter is checked before the listener is attached, so this pre-selection
        // does not trigger a reload.
        switch (filterExtension) {
            case "":
                allRadio.setChecked(true);
                break;
            case ".stl":
                stlRadio.setChecked(true);
                break;
            case ".3w":
                threeWRadio.setChecked(true);
                break;
        }
        final RadioGroup filterRadio = (RadioGroup) filterView.findViewById(R.id.filter_radio);
        filterRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The id is read back from the group itself rather than taken from the callback
                // argument.
                checkedId = filterRadio.getCheckedRadioButtonId();
                switch (checkedId) {
                    case R.id.radio_all:
                        // "All" relists through loadFiles normally and through reloadCurrentFolder
                        // while selecting, so directories are kept only in the first path or in
                        // the gallery folder.
                        filterExtension = "";
                        if (!selectMode) {
                            loadFiles(filterExtension, sortMode);
                        } else {
                            reloadCurrentFolder();
                        }
                        break;
                    case R.id.radio_stl:
                        // The folder is listed with the suffix first and filterExtension is
                        // updated next, so sortAndShow below sorts with the new filter.
                        filterFilesByExtension(".stl");
                        filterExtension = ".stl";
                        break;
                    case R.id.radio_3w:
                        filterFilesByExtension(".3w");
                        filterExtension = ".3w";
                        break;
                }
                // Every choice ends in one sortAndShow with the kept sort mode.
                sortAndShow(sortMode);
                dialog.dismiss();
            }
        });
        // Stored in the shared dialog field so the close image and the radio listener can dismiss
        // it; the sort dialog reuses the same field.
        dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor
                (getResources().getColor(R.color.xyzMaintainGreen));

    }

    /**
     * Same layout as the filter dialog, but the choice changes sortMode and the label.
     */
    private  void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.
                Builder(this);
        final View sortView = getLayoutInflater().
                inflate(R.layout.activity_my_download_sort, null);
        builder.setTitle(getString(R.string.sort));
        builder.setView(sortView);
        builder.setCancelable(false);

        final RadioButton nameRadio = (RadioButton) sortView.findViewById(R.id.radio_name);
        final RadioButton timeRadio = (RadioButton) sortView.findViewById(R.id.radio_time);
        final RadioButton sizeRadio = (RadioButton) sortView.findViewById(R.id.radio_size);
        final RadioButton typeRadio = (RadioButton) sortView.findViewById(R.id.radio_type);

        ImageView cancelBtn = (ImageView) sortView.findViewById(R.id.btncancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Pre-checks the current mode before the listener exists, so opening the dialog changes
        // nothing.
        switch (sortMode) {
            case 0:
                nameRadio.setChecked(true);
                break;
            case 1:
                timeRadio.setChecked(true);
                break;
            case 2:
                sizeRadio.setChecked(true);
                break;
            case 3:
                typeRadio.setChecked(true);
                break;
        }

        RadioGroup sortRadio = (RadioGroup) sortView.findViewById(R.id.sort_radio);
        sortRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkedId = group.getCheckedRadioButtonId();
                String extension = filterExtension;
                List<File> selectFileList = new ArrayList<File>();
                currentDir = new File(currentPath);
                switch (checkedId) {
                    case R.id.radio_name:
                        listView.setVisibility(View.VISIBLE);
                        typeListView.setVisibility(View.GONE);
                        // Each flat choice sorts the current array, records the mode, updates
                        // listAdapter's selection display and relists. The sortAndShow call after
                        // the switch then orders and displays the new listing for the chosen mode.
                        FileSorter.sortByName(currentDir, currentFiles, extension);
                        sortMode = 0;
                        listAdapter.setSelectionMode(selectMode); //Update listView visibility
                        if (!selectMode) {
                            loadFiles(extension, sortMode);
                        } else {
                            reloadCurrentFolder();
                        }
                        sortText.setText(R.string.sort_by_name);
                        break;
                    case R.id.radio_time:
                        listView.setVisibility(View.VISIBLE);
                        typeListView.setVisibility(View.GONE);
                        FileSorter.sortByModified(currentDir, currentFiles, extension);
                        sortMode = 1;
                        listAdapter.setSelectionMode(selectMode); //Update listView visibility
                        if (!selectMode) {
                            loadFiles(extension, sortMode);
                        } else {
                            reloadCurrentFolder();
                        }
                        sortText.setText(R.string.sort_by_time);
                        break;
                    case R.id.radio_size:
                        listView.setVisibility(View.VISIBLE);
                        typeListView.setVisibility(View.GONE);
                        FileSorter.sortBySize(currentDir, currentFiles, extension);
                        sortMode = 2;
                        listAdapter.setSelectionMode(selectMode); //Update listView visibility
                        if (!selectMode) {
                            loadFiles(extension, sortMode);
                        } else {
                            reloadCurrentFolder();
                        }
                        sortText.setText(R.string.sort_by_size);
                        break;
                    case R.id.radio_type:
                        listView.setVisibility(View.GONE);
                        typeListView.setVisibility(View.VISIBLE);
                        // Matches sortAndShow's mode 3 branch, so the sections are built here and
                        // then again in the sortAndShow call below.
                        typeAdapter.setSelectionMode(selectMode); // Update typeListView visibility
                        if (extension == "") {
                            typeAdapter.removeItems(selectFileList);
                            sortTypeFiles();
                        } else  {
                            FileSorter.sortByFileName(currentDir, currentFiles, extension);
                            if (currentFiles.length > 0) {
                                for (File file : currentFiles) {
                                    selectFileList.add(file);
                                }
                                typeAdapter.removeItems(selectFileList);
                                typeAdapter.addItem(new NamedFile(extension));
                                typeAdapter.addItems(selectFileList);//Update typeAdapter data
                            }
                        }
                        typeAdapter.refresh();
                        sortMode = 3;
                        sortText.setText(R.string.sort_by_filetype);
                        break;
                }
                // Runs for every choice, so the chosen mode is applied to whatever the relisting
                // left in currentFiles.
                sortAndShow(sortMode);
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Only replaces currentFiles, keeping names whose lowercased form ends with the suffix;
     * folders without a matching name are dropped. The caller has to run sortAndShow to show the
     * result.
     */
    private void filterFilesByExtension(final String extension) {
        currentDir = new File(currentPath);
        currentFiles = currentDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(extension);
            }
        });
    }

    /**
     * Lists the .stl and .3w files of the shown folder separately and sorts each group by
     * lowercased name, so "b.stl" and "A.stl" come out as "A.stl", "b.stl". Each non-empty group
     * is added to typeAdapter as a header with its localized label, followed by its files, .stl
     * before .3w.
     */
    private  void sortTypeFiles() {
        currentDir = new File(currentPath);
        stlList = new ArrayList<File>();
        threeWList = new ArrayList<File>();

        stlFileArray = currentDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".stl");
            }
        });
        Arrays.sort(stlFileArray, new java.util.Comparator() {
            public int compareByName(File leftFile, File rightFile) {
                return leftFile.getName().toLowerCase().compareTo(rightFile.getName().toLowerCase());
            }
            @Override
            public int compare(Object leftFile, Object rightFile) {
                return compareByName((File)leftFile,(File)rightFile);
            }
        });

        threeWFileArray = currentDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".3w");
            }
        });
        Arrays.sort(threeWFileArray, new java.util.Comparator() {
            public int compareByName(File leftFile, File rightFile) {
                return leftFile.getName().toLowerCase().compareTo(rightFile.getName().toLowerCase());
            }
            @Override
            public int compare(Object leftFile, Object rightFile) {
                return compareByName((File)leftFile,(File)rightFile);
            }
        });

        if (stlFileArray.length > 0) {
            for (File file : stlFileArray) {
                stlList.add(file);
            }
            typeAdapter.addItem(new NamedFile(getString(R.string.filter_by_stl)));
            typeAdapter.addItems(stlList);
        }

        if (threeWFileArray.length > 0) {
            for (File file : threeWFileArray) {
                threeWList.add(file);
            }
            typeAdapter.addItem(new NamedFile(getString(R.string.filter_by_3w)));
            typeAdapter.addItems(threeWList);
        }
        typeAdapter.refresh();
    }

    /**
     * Works like loadFiles, except that with no filter it keeps only .stl and .3w names and has no
     * directory clause, so folders are hidden. reloadCurrentFolder uses it outside the gallery
     * folder.
     */
    public void applyFilter(final String extension, int mode) {
        currentDir = new File(currentPath);
        if (extension.equalsIgnoreCase("")) {
            currentFiles = currentDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".stl") ||
                           name.toLowerCase().endsWith(".3w");
                }
            });
        } else {
            currentFiles = currentDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(extension);
                }
            });
        }
        sortAndShow(mode);
    }

    /**
     * Directory rows open the folder, .stl rows open the 3D viewer and .3w rows go to
     * sendToPrinter; other rows do nothing.
     */
    private OnItemClickListener fileClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File selectFile = (File) listView.getItemAtPosition(position);
            currentFiles = selectFile.listFiles();
            List<File> showFileList = new ArrayList<File>();
            String fileName = selectFile.getName();
            if (selectFile.isDirectory()) {// if "selectFile" is directory, listview will change display
                currentPath = String.valueOf(selectFile);
                currentDir = new File(currentPath);
                // A subfolder is always listed with the no-filter rule, and the kept sort mode is
                // then applied by sortAndShow.
                currentFiles = currentDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().toLowerCase().endsWith(".stl") ||
                                pathname.getName().toLowerCase().endsWith(".3w") ||
                                pathname.isDirectory();
                    }
                });
                if (currentFiles.length > 0) {
                    for (File file : currentFiles) {
                        showFileList.add(file);
                    }
                    showingSubfolder = true;
                    // A fresh adapter is set for the subfolder, and sortAndShow then orders it and
                    // passes the files to it.
                    listAdapter = new MyDownloadFileAdapter
                            (getApplicationContext(), showFileList, MyDownloadActivity.this);
                    listView.setAdapter(listAdapter);
                    sortAndShow(sortMode); // Sort subfolder by selected sort mode
                } else {
                    // An empty folder steps back to its parent, so "/x/Download/empty" returns to
                    // "/x/Download" and the current view stays as it was.
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                    currentDir = new File(currentPath);
                    currentFiles = currentDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().toLowerCase().endsWith(".stl") ||
                                    pathname.getName().toLowerCase().endsWith(".3w") ||
                                    pathname.isDirectory();
                        }
                    });
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.no_3d_files_on_this_folder), Toast.LENGTH_SHORT).show();
                }

            } else if (fileName.toLowerCase().endsWith(".stl")) {
                // If "fileName" is "STL" or "stl" file, click the file to enter 3D viewer
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SliceAnd3DViewerActivity.class);
                // The viewer receives the absolute path with category and model ids of "0".
                intent.putExtra("Stl_File_AbsolutePath", selectFile.getAbsolutePath());
                intent.putExtra("Stl_File_CategoryID", "0");
                intent.putExtra("Stl_File_ModelID", "0");
                startActivity(intent);
            } else if (fileName.toLowerCase().endsWith(".3w")) {
                // If "fileName" is "3w" file, click the file to enter Slice activity
                sendToPrinter(selectFile, ".3w");
            }
        }
    };

    /**
     * Section rows hold only files, so only the two model extensions are handled and headers do
     * nothing here.
     */
    private OnItemClickListener typeClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File selectFile = (File) typeListView.getItemAtPosition(position);
            String fileName = selectFile.getName();
            if (fileName.toLowerCase().endsWith(".stl")) {
                // If "fileName" is "STL" or "stl" file, click the file to enter 3D viewer
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SliceAnd3DViewerActivity.class);
                intent.putExtra("Stl_File_AbsolutePath", selectFile.getAbsolutePath());
                intent.putExtra("Stl_File_CategoryID", "0");
                intent.putExtra("Stl_File_ModelID", "0");
                // This activity is started from the application context rather than the Activity,
                // and Android requires FLAG_ACTIVITY_NEW_TASK when starting from a context that is
                // not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            } else if (fileName.toLowerCase().endsWith(".3w")) {
                // If "fileName" is "3w" file, click the file to enter Slice activity
                sendToPrinter(selectFile, ".3w");
            }
        }
    };

    /**
     * Copies the file into the cache as "temp" plus the type, so a .3w goes to cacheDir/temp.3w,
     * then opens SendFileToPrinterActivity with the original name and path.
     */
    private void sendToPrinter(File file, String fileType) {
        try {
            File tempFile = FileUtils.createEmptyFile
                    (getApplicationContext().getCacheDir().getAbsolutePath() + "/temp" + fileType);
            FileUtils.copyFile(file.getAbsolutePath(), tempFile.getAbsolutePath());
            Intent intent = new Intent();

            intent.setClass(getApplicationContext(), SendFileToPrinterActivity.class);
            intent.putExtra("Stl_File_Name", file.getName());
            intent.putExtra("Stl_File_AbsolutePath", file.getAbsolutePath());
            intent.putExtra("Stl_File_CategoryID", "0");
            intent.putExtra("Stl_File_ModelID", "0");
            startActivity(intent);
        }
        catch (IOException ex) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.message_file_not_found),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Relists the shown folder during selection. Inside the gallery folder loadFiles keeps
     * directories; elsewhere applyFilter shows model files only.
     */
    public void reloadCurrentFolder() {
        String extension = filterExtension;
        galleryPath = downloadDir + "/XYZ gallery";
        try {
            if (galleryPath.equals(currentPath)) {
                loadFiles(filterExtension, sortMode);
            } else {
                applyFilter(extension, sortMode);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves list selection without touching editMode or the edit icon. The adapter gets the
     * opposite of selectMode before the field itself flips, and its files are replaced only when
     * the relisting is non-empty.
     */
    public void toggleListEditMode() {
        listAdapter.setSelectionMode(!selectMode);
        removeButton.setVisibility(View.GONE); // Disable delete button on filelist
        List<File> selectFileList = new ArrayList<File>();
        loadFiles(filterExtension, sortMode);
        if (currentFiles.length > 0) {
            for (File file : currentFiles) {
                selectFileList.add(file);
            }
            listAdapter.setFiles(selectFileList);
        }
        selectMode = !selectMode;
    }

    /**
     * Same exit from selection for the section list, with no relisting.
     */
    public void toggleTypeEditMode() {
        typeAdapter.setSelectionMode(!selectMode);
        removeButton.setVisibility(View.GONE); // Disable delete button on section
        selectMode = !selectMode;
    }

    /**
     * Deletes each name checked in listView from the shown folder and removes it from listAdapter.
     * Each pass disables and dims the remove button again.
     */
    public void deleteSelected() {
        Iterator<String> iterator = selectedNames.iterator();
        while (iterator.hasNext()) {
            removedNamesBuffer.append(iterator.next().toString());
        }

        for (int i = 0; i < selectedNames.size(); i++) {
            File file = new File(currentPath + "/" + selectedNames.get(i));
            File[] fileList = file.listFiles();
            try {
                // In the gallery folder, a checked folder's direct children are deleted first,
                // because File.delete cannot remove a directory that still has entries. Only one
                // level is emptied.
                if (galleryPath.equals(currentPath) && fileList != null) {
                    for (int j = 0; j < fileList.length; j++) {
                        fileList[j].delete();
                    }
                }
                file.delete();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            listAdapter.removeFile(file);
            removeButton.setEnabled(false);
            removeButton.setAlpha(0.5f);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTag, "requestCode: " + requestCode + ", resultCode: " + resultCode);

        // When request code 3 returns OK, this screen passes OK on to its own caller and closes.
        if (requestCode == 3 &&
                resultCode == Activity.RESULT_OK) {

            setResult(Activity.RESULT_OK, new Intent());

            //close activity
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While editing, back acts like pressing the edit button, which leaves edit mode and
        // relists.
        if (editMode) {
            editButton.performClick();
        } else {
            // Parent of the shown folder: "/x/Download/models" gives "/x/Download".
            String tempPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            String downloadFolder = downloadDir.getAbsolutePath();
            if (showingSubfolder) {
                if (sortMode != 3) {
                    // Selection entered without the edit button is left first, and the back press
                    // stops there.
                    if (selectMode) {
                        toggleListEditMode();
                        return;
                    }
                } else {
                    if (selectMode) {
                        toggleTypeEditMode();
                        return;
                    }
                }
                currentPath = tempPath;
                currentDir = new File(currentPath);
                loadFiles(filterExtension, sortMode); // To move up folder to "currentDir"
                // Once back at the Downloads root, the next back press leaves the screen.
                if (downloadFolder.equals(tempPath)) {
                    showingSubfolder = false;
                }
            } else {
                if (sortMode != 3) {
                    if (selectMode) {
                        toggleListEditMode();
                        return;
                    }
                } else {
                    if (selectMode) {
                        toggleTypeEditMode();
                        return;
                    }
                }
                super.onBackPressed();
            }
            // After any navigation, leftover checks are cleared and the remove button is disabled
            // again.
            if (!listAdapter.getCheckedFileNames().isEmpty()) {
                listAdapter.getCheckedStates().values().clear();
                removeButton.setEnabled(false); // To disable remove button in Remove state
                removeButton.setAlpha(0.5f);
            }
        }
    }

    /**
     * Also runs right after onCreate, so the first screen is listed again with the reset filter
     * and sort mode. When the user returns from another screen, deleted or added files show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String extension = filterExtension;
        int mode = sortMode;
        if (selectMode) {
            reloadCurrentFolder();
        } else {
            loadFiles(extension, mode);
        }
    }
}
