/*
 * Lists the 3D print files of one folder in two lists, STL models in one and 3w/3cp print files in
 * the other, and opens the file the user taps. The caller sets the folder with setFolderPath
 * before the view is built, or the folder is restored from saved state under "PATHPRINT".
 * onCreateView calls refreshFileLists, which has scanFolder rebuild the shared file lists, splits
 * them by extension and binds one adapter per list. The click listener then indexes those same
 * lists by row position. STL files open in the 3D viewer, while 3w and 3cp files are first copied
 * to the cache and then passed to the send-to-printer screen.
 */
package com.belvanex.xyzapp.app.ftp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dashboard.SendFileToPrinterActivity;
import com.belvanex.xyzapp.app.ftp.adapter.I3wFileAdapter;
import com.belvanex.xyzapp.app.ftp.adapter.StlFileAdapter;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ModelFileListFragment extends Fragment {
    private ListView stlFilesView;
    private ListView i3wFilesView;
    private TextView stlTitle;
    private TextView i3wTitle;
    /**
     * Names of the files kept by the last scan; the click listener uses it only to ignore clicks
     * while the scan found nothing.
     */
    private List<String> fileNames = null;
    private Handler handler; // ui handler

    private String folderPath;

    /**
     * Sorted result of the last scan; stlFiles and i3wFiles are split from it in the same order,
     * so a row position in each list view matches an index in its list.
     */
    private List<File> allFiles = null;
    private List<File> stlFiles = null;
    private List<File> i3wFiles = null;

    private StlFileAdapter stlAdapter;
    private I3wFileAdapter i3wAdapter;

    /**
     * Shared by both list views; the id of the clicked list view decides which file list the row
     * position indexes.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Keeps the last chosen file between clicks, because it is a field of the listener and not
        // a local variable.
        private File selectedFile;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (fileNames == null || fileNames.size() == 0) {
                return;
            }
            switch (parent.getId()) {
                case R.id.i3wFilesList:
                    selectedFile = i3wFiles.get(position);
                    break;
                case R.id.stlFilesList:
                    selectedFile = stlFiles.get(position);
                    break;
            }
            // The file may have been removed or made unreadable since the scan; in that case the
            // click does nothing.
            if (selectedFile.canRead() && selectedFile.isFile()) {
                if (FileUtils.isStl(selectedFile.getName())) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SliceAnd3DViewerActivity.class);
                    intent.putExtra("Stl_File_AbsolutePath", selectedFile.getAbsolutePath());
                    intent.putExtra("Stl_File_CategoryID", "0");
                    intent.putExtra("Stl_File_ModelID", "0");
                    getActivity().startActivity(intent);
                } else {
                    // Files whose names are neither STL, 3w nor 3cp are ignored.
                    if (FileUtils.is3w(selectedFile.getName())) {
                        openPrintableFile(selectedFile, ".3w");
                    } else if (FileUtils.is3cp(selectedFile.getName())) {
                        openPrintableFile(selectedFile, ".3cp");
                    } else {
                        return;
                    }
                }
            }
        }
    };

    /**
     * Copies the chosen file to the cache as "temp" plus subfix, for example ".../cache/temp.3cp",
     * then starts the printer screen with the original file's name and path. If creating or
     * copying the file throws IOException, the screen is not started and a file-not-found message
     * is shown instead.
     */
    private void openPrintableFile(File selectedFile, String subfix) {
        try {
            File tempFile = FileUtils.createEmptyFile(getActivity().getCacheDir().getAbsolutePath() + "/temp" + subfix);
            FileUtils.copyFile(selectedFile.getAbsolutePath(), tempFile.getAbsolutePath());
            Intent intent = new Intent();
            intent.setClass(getActivity(), SendFileToPrinterActivity.class);
            intent.putExtra("Stl_File_Name", selectedFile.getName());
            intent.putExtra("Stl_File_AbsolutePath", selectedFile.getAbsolutePath());
            intent.putExtra("Stl_File_CategoryID", "0");
            intent.putExtra("Stl_File_ModelID", "0");
            getActivity().startActivity(intent);
        } catch (IOException e) {
            Toast.makeText(getActivity(), getString(R.string.message_file_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reloads the file lists, splits them into stl and 3w/3cp files and sets the adapters.
     */
    private void refreshFileLists() {
        scanFolder();
        for (int i = 0; i < allFiles.size(); ++i) {
            String fileName = allFiles.get(i).getName();
            // Takes the text after the last dot and lowercases it, so "Part.STL" gives "stl". A
            // name with no dot would give the whole name, but the scan filter only admits names
            // ending in a known extension.
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
            extension = extension.toLowerCase();
            if (extension.compareTo("stl") == 0) stlFiles.add(allFiles.get(i));
            // PDF files pass the scan but match neither branch, so they appear in neither list.
            if (extension.compareTo("3w") == 0 || extension.compareTo("3cp") == 0)
                i3wFiles.add(allFiles.get(i));
        }
        stlAdapter = new StlFileAdapter(getActivity(), stlFiles);
        stlFilesView.setAdapter(stlAdapter);
        i3wAdapter = new I3wFileAdapter(getActivity(), i3wFiles);
        i3wFilesView.setAdapter(i3wAdapter);
    }

    /**
     * Replaces all four lists with new empty ones before listing, so each refresh starts from
     * nothing, and adapters built earlier keep the old lists.
     */
    private void scanFolder() {
        fileNames = new ArrayList<String>();
        allFiles = new ArrayList<File>();
        stlFiles = new ArrayList<File>();
        i3wFiles = new ArrayList<File>();
        // folderPath must be set by this point, because new File(null) throws
        // NullPointerException.
        File folder = new File(folderPath);
        // Accepts names ending in .pdf, .stl, .3w or .3cp, ignoring case.
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.toLowerCase().endsWith(".pdf")
                        || name.toLowerCase().endsWith(".stl")
                        || name.toLowerCase().endsWith(".3w")
                        || name.toLowerCase().endsWith(".3cp")) {
                    return true;
                }
                return false;
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read; the lists
        // then stay empty and both views show no rows.
        if (files == null) {
            return;
        }
        // Orders files by extension, then by full name within one extension, for example "a.stl"
        // before "b.stl". String.compareTo is case-sensitive, so "B.stl" sorts before "a.stl".
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                File f1 = (File) o1;
                File f2 = (File) o2;
                String f1Extension = FileUtils.getExtension(f1.getName());
                String f2Extension = FileUtils.getExtension(f2.getName());
                if (f1Extension.compareTo(f2Extension) == 0) {
                    return f1.getName().compareTo(f2.getName());
                } else {
                    return f1Extension.compareTo(f2Extension);
                }
            }
        });
        for (File file : files) {
            // Directories whose names match the filter are skipped, and
            // FileUtils.isSupportedDocument must also accept the name.
            if (file.isFile()) {
                if (FileUtils.isSupportedDocument(file.getName())) {
                    fileNames.add(file.getName());
                    allFiles.add(file);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_print_model_folder,
                container, false);
        stlFilesView = (ListView) rootView.findViewById(R.id.stlFilesList);
        i3wFilesView = (ListView) rootView.findViewById(R.id.i3wFilesList);
        stlFilesView.setOnItemClickListener(itemClickListener);
        i3wFilesView.setOnItemClickListener(itemClickListener);
        stlTitle = (TextView) rootView.findViewById(R.id.stlTitle);
        i3wTitle = (TextView) rootView.findViewById(R.id.i3wTitle);
        // A restored path replaces the one given by setFolderPath, so the lists are rebuilt for
        // the same folder after the fragment is recreated.
        if (savedInstanceState != null) {
            folderPath = savedInstanceState.getString("PATHPRINT");
        }
        refreshFileLists();
        stlFilesView.setVisibility(View.VISIBLE);
        i3wFilesView.setVisibility(View.VISIBLE);
        // Each heading is hidden when its list is empty, and the divider is shown or hidden
        // together with the 3w heading.
        if (stlFiles.size() == 0) {
            stlTitle.setVisibility(View.GONE);
        } else {
            stlTitle.setVisibility(View.VISIBLE);
        }
        if (i3wFiles.size() == 0) {
            i3wTitle.setVisibility(View.GONE);
            rootView.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            i3wTitle.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        }
        handler = new Handler();
        return rootView;
    }

    /**
     * Returns this so it can be chained right after construction, as in new
     * ModelFileListFragment().setFolderPath(folder).
     */
    public ModelFileListFragment setFolderPath(String folderPath) {
        this.folderPath = folderPath;
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            folderPath = savedInstanceState.getString("PATHPRINT");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the path under the same "PATHPRINT" key that onCreateView and onActivityCreated
        // read back.
        outState.putString("PATHPRINT", folderPath);
    }
}
