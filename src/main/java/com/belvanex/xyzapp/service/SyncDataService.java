/*
 * A bound service that mirrors an FTP server's top-level folders, and the files directly inside
 * them, into an XyzGallery folder on external storage. A client binds, calls configure, may call
 * setCallback, and then calls startSync. On a new thread, startSync logs in, scans the local tree,
 * lists remote folders and files, and marks local entries that still exist remotely. If every
 * folder listed, it deletes the unmarked ones, then downloads new or size-changed importable files
 * when there is space. The outcome reaches the callback as an integer code, and server details and
 * the running flag are static, so they are shared process-wide.
 */
package com.belvanex.xyzapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import com.belvanex.xyzapp.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncDataService extends Service {
    private final IBinder binder = new SyncBinder();
    /**
     * Static, so it is shared process-wide. startSync sets it before starting the worker thread,
     * which clears it.
     */
    private static volatile boolean running = false;
    private FtpClient ftpClient;

    /**
     * Top-level server folders found in the latest run.
     */
    private List<FtpClient.FtpFile> remoteDirs;
    /**
     * Files queued for download in this run and the sum of their remote sizes; each run rebuilds
     * both after login.
     */
    private List<FtpClient.FtpFile> pendingDownloads;
    private long pendingBytes = 0;
    private String localRoot;
    /**
     * Local folders one level below localRoot, and the files directly inside them, keyed by
     * absolute path; state 1 marks entries also found on the server.
     */
    private Map<String, FileEntry> localDirs;
    private Map<String, FileEntry> localFiles;

    // Server info
    private static String host;
    private static int port;
    private static String username;
    private static String password;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static String getHost() {
        return host;
    }
    static String setUsername(String username) {
        return SyncDataService.username = username;
    }

    static boolean isSyncing() {
        return running;
    }

    /**
     * Canonical paths resolve "..", so a remote name such as ".." that would land outside
     * XyzGallery is rejected. The added separator also rejects the root itself and siblings like
     * XyzGallery2 whose names merely begin the same way.
     */
    private boolean isInsideLocalRoot(File file) throws IOException {
        String rootPath = new File(localRoot).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(rootPath + File.separator);
    }

    /**
     * Runs from onCreate, so the collections and localRoot exist before any binder call; each sync
     * clears the collections instead of recreating them.
     */
    private void initialize() {
        remoteDirs = new ArrayList<FtpClient.FtpFile>();
        pendingDownloads = new ArrayList<FtpClient.FtpFile>();
        localDirs = new HashMap<String, FileEntry>();
        localFiles = new HashMap<String, FileEntry>();
        localRoot = Environment.getExternalStorageDirectory().getPath() + "/XyzGallery";

        ftpClient = FtpClient.getInstance();
    }

    @Override
    public void onCreate() {
        initialize();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A start request does nothing, and the system will not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_NOT_STICKY;
    }

    /**
     * One instance is handed to every binding client, and it works on the enclosing service's
     * fields, so all clients share one callback and one sync state.
     */
    public class SyncBinder extends Binder {
        private SyncCallback callback;

        private boolean isMounted() {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }

        @SuppressWarnings("deprecation")
        private long getAvailableBytes() {
            // Returns -1 when storage is not mounted, and then any positive pendingBytes fails the
            // space check. The int getters are widened to long before multiplying, so 4096-byte
            // blocks times 1,000,000 free blocks gives 4,096,000,000 without int overflow.
            if (isMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize, availableBlocks;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSize();
                    availableBlocks = stat.getAvailableBlocks();
                } else {
                    blockSize = stat.getBlockSizeLong();
                    availableBlocks = stat.getAvailableBlocksLong();
                }
                return availableBlocks * blockSize;
            }
            return -1;
        }

        /**
         * Rebuilds both maps with every entry in state 0. Only one level of folders and their
         * direct files is recorded; files lying directly under the root are ignored.
         */
        private void scanLocalFiles() {
            localDirs.clear();
            localFiles.clear();

            File root = new File(localRoot);
            if (root.exists()) {
                for (File folder : root.listFiles()) {
                    if (folder.isDirectory()) {
                        FileEntry dir = new FileEntry(folder);
                        localDirs.put(folder.getAbsolutePath(), dir);
                        for (File file : folder.listFiles()) {
                            if (file.isFile()) {
                                FileEntry entry = new FileEntry(file);
                                localFiles.put(file.getAbsolutePath(), entry);
                            }
                        }
                    }
                }
            }
        }
        /**
         * Files go first so that folders emptied of synced files can then be removed. File.delete
         * fails on a folder that still holds anything, such as a nested subfolder, and that result
         * is ignored.
         */
        private void deleteRemovedFiles() {
            for (Map.Entry<String, FileEntry> fileMap : localFiles.entrySet()) {
                FileEntry entry = fileMap.getValue();
                if (entry.isRemovable()) {
                    Log.e("onStartSync", "ExcuteRemovableFiles...File: " + entry.getFile().getAbsolutePath());
                    entry.getFile().delete();
                }
            }
            for (Map.Entry<String, FileEntry> folderMap : localDirs.entrySet()) {
                FileEntry entry = folderMap.getValue();
                if (entry.isRemovable()) {
                    Log.e("onStartSync", "ExcuteRemovableFiles...Folder: " + entry.getFile().getAbsolutePath());
                    entry.getFile().delete();
                }
            }
        }

        /**
         * Synchronized on the binder, so two callers cannot both pass the check before running is
         * set; a call made while a sync runs reports code 2 and returns.
         */
        public synchronized  void startSync() {
            Log.e("onStartSync", "Start...");
            if (isSyncing()) {
                Log.e("onStartSync", "Downloading...");
                if (callback != null) {
                    callback.onResult(2);
                }
                return;
            }

            // Set here rather than in the worker, so a call arriving before the thread starts is
            // already turned away.
            running = true;
            Thread worker = new Thread(new Runnable() {

                @Override
                public void run() {
                    // 1 = success, -1 = FTP failure, -2 = not enough space, 0 = exception
                    int ret = 1;
                    boolean loggedIn = false;
                    try {
                        loggedIn = ftpClient.login(host, port, username, password);
                        if (loggedIn) {
                            pendingBytes = 0;
                            pendingDownloads.clear();
                            remoteDirs.clear();

                            // Analysis the local files and folders
                            scanLocalFiles();

                            // Remote paths come back as "//Trip", and java.io.File collapses the
                            // double slash, so localRoot + "//Trip" resolves to
                            // .../XyzGallery/Trip and matches the key stored by scanLocalFiles.
                            if (ftpClient.listFiles("/", 1, remoteDirs)) {
                                for (FtpClient.FtpFile ftpDir : remoteDirs) {
                                    File localDir = new File(localRoot + ftpDir.path);
                                    if (!isInsideLocalRoot(localDir)) {
                                        continue;
                                    }
                                    if (!localDir.exists()) {
                                        localDir.mkdir();
                                    }
                                    // A folder created just above is not in the map and needs no
                                    // mark; only folders that existed before the sync can be
                                    // deleted.
                                    if (localDirs.containsKey(localDir.getAbsolutePath())) {
                                        FileEntry dir = localDirs.get(localDir.getAbsolutePath());
                                        dir.setState(1);
                                    }

                                    List<FtpClient.FtpFile> files = new ArrayList<FtpClient.FtpFile>();
                                    if (ftpClient.listFiles(ftpDir.path, 0, files)) {
                                        for (FtpClient.FtpFile file : files) {
                                            Log.d("FtpData", file.path + " , " + file.name + " , " + file.size);
                                            File localFile = new File(localRoot + file.path);
                                            if (!isInsideLocalRoot(localFile)) {
                                                continue;
                                            }

                                            // Every remote file marks its local copy, importable
                                            // or not, so a local file of any type survives while
                                            // its name is still on the server.
                                            if (localFiles.containsKey(localFile.getAbsolutePath())) {
                                                FileEntry lFile = localFiles.get(localFile.getAbsolutePath());
                                                lFile.setState(1);
                                            }

                                            if (FileUtils.isImportable(file.name)) {
                                                // A file is queued when its name is importable, its
                                                // remote size is positive, and the local copy is
                                                // missing or differs in length. For example, a
                                                // 1,200-byte local copy of a 1,500-byte remote file
                                                // is queued and adds 1,500 to pendingBytes, while
                                                // zero-byte remote files are never queued.
                                                if (file.size > 0) {
                                                    if (localFile.exists()) {
                                                        if (localFile.length() != file.size) {
                                                            pendingBytes += file.size;
                                                            pendingDownloads.add(file);
                                                        }
                                                    } else {
                                                        pendingBytes += file.size;
                                                        pendingDownloads.add(file);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // A folder that could not be listed fails the sync, and
                                        // its local files, left unmarked, are not deleted.
                                        ret = -1;
                                    }
                                }

                                // Remove local folders and files that are no longer on the server
                                if (ret == 1) {
                                    deleteRemovedFiles();
                                }

                                // Download only if there is enough free space
                                long available = getAvailableBytes();
                                // The check is strict and runs after the deletions: 10 MB free
                                // with 10 MB pending gives -2. With nothing pending, no check is
                                // made and ret keeps its earlier value, even -1.
                                if (pendingBytes > 0) {
                                    if (available > pendingBytes) {
                                        // Download
                                        for (FtpClient.FtpFile download : pendingDownloads) {
                                            // A failed file sets -1, but the loop goes on with the
                                            // remaining downloads.
                                            if (!ftpClient.download(download.path, new File(localRoot + download.path))) {
                                                ret = -1;
                                            }
                                        }
                                    } else {
                                        ret = -2;
                                    }
                                }

                            } else {
                                ret = -1;
                            }

                        } else {
                            ret = -1;
                        }

                    } catch (Exception e) {
                        // Any exception, including an IOException from canonical path resolution,
                        // reports 0 and skips every remaining step.
                        ret = 0;
                        Log.e("onStartSync", String.valueOf(e.getMessage()));
                    } finally {
                        // onResult runs on the worker thread before running is cleared, so a
                        // startSync call made from inside onResult still sees a sync in progress
                        // and gets 2.
                        if (loggedIn) {
                            try {
                                ftpClient.logout();
                            } catch (Exception e) {
                                Log.e("onStartSync", String.valueOf(e.getMessage()));
                            }
                        }
                        if (callback != null) {
                            callback.onResult(ret);
                        }
                        running = false;
                        Log.e("onStartSync", "End... Ret: " + ret);
                    }
                }
            });

            worker.start();
        }

        public void setCallback(SyncCallback callback) {
            this.callback = callback;
        }

        /**
         * Writes the static server details that the next worker reads; they are shared by every
         * service instance and are stored without checks.
         */
        public void configure(String host, int port, String username, String password) {
            SyncDataService.host = host;
            SyncDataService.port = port;
            SyncDataService.setUsername(username);
            SyncDataService.password = password;
        }

    }

    /**
     * Codes 1, -1, -2 and 0 arrive from the worker thread as described in run, and 2 comes from
     * startSync on the caller's thread when a sync is already running.
     */
    public interface SyncCallback {
        void onResult(int code);
    }
}
