/*
 * Lists the PDF documents in one folder and opens a tapped one in an external PDF viewer. The
 * folder path comes from setFolderPath or, after recreation, from the saved-state key "PATHDOC".
 * onCreateView then calls refreshList, which has scanFolder rebuild the file lists and binds only
 * the PDF entries to the ListView. scanFolder keeps names ending in .pdf, .stl, .3w or .3cp that
 * FileUtils.isSupportedDocument also accepts, sorted by extension and then by name. The click
 * listener indexes pdfFiles with the tapped position, so the adapter must be built from that same
 * list.
 */
package com.belvanex.xyzapp.app.ftp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.ftp.adapter.PdfFileAdapter;
import com.belvanex.xyzapp.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileListFragment extends Fragment {
    private ListView fileListView;
    /**
     * Rebuilt by each scanFolder call and filled by refreshList with the PDF subset of allFiles in
     * the same order, so a list position indexes it directly.
     */
    private List<File> pdfFiles = null;
    /**
     * fileNames and allFiles are created and filled together in scanFolder, so they always have
     * the same size; fileNames is only read as an emptiness check.
     */
    private List<String> fileNames = null;
    private List<File> allFiles = null;
    private PdfFileAdapter pdfAdapter;
    private String folderPath;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Kept across clicks and only assigned when the click comes from the documentFileList
        // view.
        private File selectedFile;

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            // An empty scan leaves nothing to index.
            if (fileNames == null || fileNames.size() == 0) {
                return;
            }

            if (adapterView.getId() == R.id.documentFileList) {
                selectedFile = pdfFiles.get(i);
            }

            if (selectedFile.canRead()) {
                if (selectedFile.isFile()) {
                    if (FileUtils.isPdf(selectedFile.getName())) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Builds a content URI through the app's FileProvider authority;
                            // getUriForFile throws IllegalArgumentException for a file outside the
                            // provider's configured paths, and the generic catch below turns that
                            // into the not-found message.
                            Uri file = FileProvider.getUriForFile(getActivity(), "com.belvanex.xyzapp.app.provider", selectedFile);
                            intent.setDataAndType(file, "application/pdf");
                            // Lets the receiving viewer read the content URI without needing
                            // storage permission of its own.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), getString(R.string.no_pdf), Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), getString(R.string.message_file_not_found), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };

    private void refreshList() {
        scanFolder();

        for (int i = 0; i < allFiles.size(); i++) {
            // Takes the text after the last dot, lowercased: "Report.PDF" gives "pdf". A name with
            // no dot has lastIndexOf -1, so substring starts at 0 and yields the whole name.
            String extension = allFiles.get(i).getName().substring(allFiles.get(i).getName().lastIndexOf(".") + 1, allFiles.get(i).getName().length()).toLowerCase();

            if (extension.compareTo("pdf") == 0) {
                pdfFiles.add(allFiles.get(i));
            }
        }

        pdfAdapter = new PdfFileAdapter(getActivity(), pdfFiles);
        fileListView.setAdapter(pdfAdapter);
    }

    private void scanFolder() {
        File folder = new File(folderPath);

        fileNames = new ArrayList<String>();
        allFiles = new ArrayList<File>();
        pdfFiles = new ArrayList<File>();

        // listFiles returns null when the path is not a readable directory; the filter compares
        // lowercased names, so "A.STL" passes.
        File[] files = folder.listFiles(new FilenameFilter() {
            public boolean accept(File file, String filename) {
                return (filename.toLowerCase().endsWith(".pdf") || filename.toLowerCase().endsWith(".stl") || filename.toLowerCase().endsWith(".3w") || filename.toLowerCase().endsWith(".3cp"));
            }
        });

        // The lists stay empty but non-null, so refreshList still binds an empty adapter.
        if (files == null) {
            return;
        }

        // Groups files by the string FileUtils.getExtension returns and orders them by full name
        // within a group; the Comparator is raw, so compare casts both objects to File.
        Arrays.sort(files, new Comparator() {
            public int compareFiles(File file1, File file2) {
                String s1 = FileUtils.getExtension(file1.getName());
                String s2 = FileUtils.getExtension(file2.getName());
                if (s1.compareTo(s2) == 0) {
                    return file1.getName().compareTo(file2.getName());
                }
                return s1.compareTo(s2);
            }

            @Override
            public int compare(Object file1, Object file2) {
                return compareFiles((File) file1, (File) file2);
            }
        });

        for (final File file : files) {
            if (file.isFile()) {
                // A second check on top of the name filter: only files
                // FileUtils.isSupportedDocument accepts are kept.
                if (FileUtils.isSupportedDocument(file.getName())) {
                    fileNames.add(file.getName());
                    allFiles.add(file);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document_folder, container, false);

        fileListView = (ListView) view.findViewById(R.id.documentFileList);
        fileListView.setOnItemClickListener(itemClickListener);

        // Restores the path saved by onSaveInstanceState when the fragment is recreated, before
        // refreshList scans it.
        if (savedInstanceState != null) {
            folderPath = savedInstanceState.getString("PATHDOC");
        }

        refreshList();

        return view;
    }

    /**
     * On first use this must be called before the view is created, because onCreateView scans
     * folderPath; it returns this so it can be chained after the constructor.
     */
    public FileListFragment setFolderPath(String folderPath) {
        this.folderPath = folderPath;
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView in the fragment lifecycle, so it only reassigns the value
        // already restored there.
        if (savedInstanceState != null) {
            folderPath = savedInstanceState.getString("PATHDOC");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // "PATHDOC" must match the key read in onActivityCreated and onCreateView.
        outState.putString("PATHDOC", folderPath);
    }
}
