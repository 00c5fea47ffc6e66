/*
 * Shows the subfolders of a "XyzGallery" directory on external storage and keeps them in step with
 * an FTP sync run by SyncDataService. onCreateView binds to the service. Once connected, the
 * fragment registers syncCallback and starts a sync with the address, username and password from
 * FtpSettings on port 21. Each result is posted to the main-thread handler, reloads the folder
 * list and shows a toast or an error dialog, and pull-to-refresh is disabled while the code is 2.
 * Pull-to-refresh starts another sync and rescans; tapping a non-empty folder opens
 * PrintableFileFragment with its name and path.
 */
package com.belvanex.xyzapp.app.ftp;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.ftp.adapter.FolderListAdapter;
import com.belvanex.xyzapp.service.FtpSettings;
import com.belvanex.xyzapp.service.SyncDataService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderNavigationFragment extends Fragment {
    private View rootView;
    private ListView folderListView;
    private LinearLayout emptyLayout;
    private List<File> folders = null;
    private String rootPath;
    private FolderListAdapter folderAdapter;

    private FtpSettings ftpServerManager;
    private Handler handler;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Kept so onDestroy can dismiss a dialog that is still showing.
     */
    private PrintableFileFragment folderDialog;
    private ProgressBar progressBar;
    /**
     * Null until onServiceConnected runs and again after onDestroy; while it is null, startSync
     * only logs.
     */
    private SyncDataService.SyncBinder syncBinder = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service's binder is cast to SyncDataService.SyncBinder; the callback is
            // registered before startSync so the first result reaches this fragment.
            syncBinder = (SyncDataService.SyncBinder) binder;
            syncBinder.setCallback(syncCallback);
            startSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("Binder", "onServiceDisconnected");
        }
    };
    private SyncDataService.SyncCallback syncCallback = new SyncDataService.SyncCallback() {
        @Override
        public void onResult(final int result) {
            // Results that arrive when getActivity() is null update nothing.
            if (getActivity() == null) {return;}

            // All UI changes are posted through handler, which is created in onCreateView().
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("update", "RetCode : " + result);
                    // Every result rescans the folders so newly downloaded folders appear.
                    loadFolders();

                    // Pull-to-refresh stays disabled only while a download is running
                    boolean enableRefresh = true;

                    // Code 1 shows the success toast, -1 and -2 show error dialogs with the
                    // network and storage-space messages, and 2 shows the downloading toast; any
                    // other code only reloads and re-enables refresh.
                    if (result == 1) {
                        Toast.makeText(getActivity(), getString(R.string.success), Toast.LENGTH_LONG).show();
                    } else if (result == -1) {
                        showError(getString(R.string.message_network_io_error));
                    } else if (result == -2) {
                        showError(getString(R.string.ftp_outof_space));
                    } else if (result == 2) {
                        Toast.makeText(getActivity(), getString(R.string.ftp_downloading), Toast.LENGTH_LONG).show();
                        enableRefresh = false;
                    }

                    setRefreshEnabled(enableRefresh);
                }
            });
        }
    };

    private void setRefreshEnabled(Boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }

    private void updateEmptyView() {
        // Shows the empty placeholder when folders is null or empty and the list otherwise;
        // posting runs this on the handler's thread after UI work already queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (folders == null || folders.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    folderListView.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    folderListView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showLoading() {
        // Hides the empty placeholder while the spinner shows; hideLoading at the end of
        // loadFolders hides the spinner again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
        });
    }

    private void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void showError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is skipped when getContext() is null by the time the post runs.
                if (getContext() == null) {return;}

                DialogFactory dialogFactory = new DialogFactory(getContext());
                // The dialog has a single OK button whose listener does nothing, so the button
                // only closes it.
                dialogFactory.createConfirmDialog(
                        null,
                        message,
                        getContext().getString(R.string.ok),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }
                ).show();
            }
        });
    }

    private void startSync() {
        if (syncBinder != null) {
            // The settings are read through static getters on each call, so values saved by
            // FtpSettingsDialog apply to the next sync.
            String ip = FtpSettings.getIpAddress();

            // An empty address skips the sync, asks the user to enter FTP settings and re-enables
            // refresh so they can retry.
            if (ip.compareTo("") != 0) {
                // Port 21 is the standard FTP control port; configure runs before startSync so the
                // sync uses these values.
                syncBinder.configure(FtpSettings.getIpAddress(), 21, FtpSettings.getUsername(), FtpSettings.getPassword());
                syncBinder.startSync();
            } else {
                Toast.makeText(getActivity(), getString(R.string.message_enter_ftp_settings), Toast.LENGTH_LONG).show();
                setRefreshEnabled(true);
            }
        }else {
            Log.e("binder = Not null", "");
        }
    }

    private void loadFolders() {
        // On API 23 and later, a missing write permission triggers a request for both storage
        // permissions with code 1 and stops here. onRequestPermissionsResult reloads once it is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return;
            }
        }

        File file = new File(rootPath);

        // A fresh list on each call, so folders removed on disk disappear from the view.
        folders = new ArrayList<File>();
        try {
            if (file.exists() == false) {
                // mkdir creates only the final directory, not any missing parents.
                file.mkdir();
            }

            // listFiles returns null when rootPath is not a readable directory; Arrays.sort then
            // throws, so folders stays empty.
            File[] files = file.listFiles();
            // File's natural order compares path strings, so folders appear in name order under
            // the root.
            Arrays.sort(files);
            for (final File f : files) {
                if (f.isDirectory()) {
                    folders.add(f);
                }
            }
        } catch (Exception e) {
            Log.e("LocalFileListActivity", e.getMessage());
        }

        // Checked after the scan because the adapter is built with getActivity().
        if (getActivity() ==  null) {return;}

        folderAdapter = new FolderListAdapter(folders, getActivity());
        folderListView.setAdapter(folderAdapter);

        // Both methods post to the handler, so their changes take effect after this method
        // returns.
        hideLoading();
        updateEmptyView();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            if (folders == null || folders.size() == 0) {return;}

            // Resolves to the same child of rootPath as the scanned entry; the canRead and
            // isDirectory checks look at the disk again because the folder may have changed since
            // the last scan.
            File file = new File(rootPath + "/" + folders.get(i).getName());

            if (file.canRead() == false) {
                return;
            }

            if (file.isDirectory() == false) {
                return;
            }

            File[] files = file.listFiles();

            // listFiles returns null for an unreadable folder, so both that case and an empty
            // folder give the no-data toast.
            if (files != null && files.length > 0) {
                Bundle args = new Bundle();
                args.putString("title", file.getName());
                args.putString("folder", file.getPath());
                folderDialog = new PrintableFileFragment();
                folderDialog.setArguments(args);
                folderDialog.show(getActivity().getSupportFragmentManager(), null);
            }else {
                Toast.makeText(getActivity(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.navigation_folder, container, false);

        // The gallery directory sits directly under the external storage root; loadFolders creates
        // it if it is missing.
        rootPath = Environment.getExternalStorageDirectory().getPath() + "/XyzGallery";
        folderListView = (ListView) rootView.findViewById(R.id.folder_list);
        folderListView.setOnItemClickListener(itemClickListener);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // Created here on the main thread, so every runnable posted to it runs on the UI thread.
        handler = new Handler();
        ftpServerManager = new FtpSettings(getActivity());

        emptyLayout = (LinearLayout)rootView.findViewById(R.id.textLayout);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshList);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Shows the spinner, starts a sync if the service is bound and rescans at once;
                // loadFolders hides the spinner, and setRefreshing(false) drops the swipe
                // indicator without waiting for the sync result.
                showLoading();
                startSync();
                loadFolders();
                refreshLayout.setRefreshing(false);
            }
        });

        // folders is null on first creation, so the placeholder shows until loadFolders decides.
        if (folders == null || folders.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        // Paired with unbindService in onDestroy().
        getActivity().bindService(new Intent(getContext(), SyncDataService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        loadFolders();

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in loadFolders; only the first result, for write
        // permission, is checked.
        if (requestCode == 1) {
            try {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadFolders();
                } else {
                    // Without permission, folders keeps its previous value, which is null on first
                    // run, so the placeholder shows.
                    updateEmptyView();
                }
            }catch (Exception e) {
                e.printStackTrace();
                updateEmptyView();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreateView; clearing syncBinder makes startSync stop
        // using it.
        getActivity().unbindService(serviceConnection);
        syncBinder = null;
        try {
            // Any exception from dismissing the dialog is ignored.
            if (folderDialog != null) {
                folderDialog.dismiss();
            }
        }catch (Exception e) {}
    }
}
