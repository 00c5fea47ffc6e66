/*
 * Downloads model, print and arbitrary files into the app's cache directory and reports size,
 * progress and completion to a caller's DownloadListener. Each download method first creates a
 * uniquely named temp file in the cache dir. It then starts a FileDownloader that writes to that
 * file and relays its events. On success, moveToCache renames the temp file to the blob name in
 * the same directory. The tempFile and downloadTask fields hold only the most recent download, so
 * cancel() reaches only that one. Model URLs are built from a blob domain string resource plus a
 * partition taken from the model's guid.
 */
package com.belvanex.xyzapp.webapi;

import android.content.Context;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.FileUtils;
import com.belvanex.xyzapp.util.SessionStore;

import java.io.File;
import java.io.IOException;

public class FileDownloader2 {
    /**
     * Replaced by every download call. Each call's callbacks use their own captured file, so a
     * newer download does not redirect an older one's move.
     */
    private File tempFile = null;
    /**
     * The most recently started download. Older tasks are no longer reachable through this object.
     */
    private FileDownloader downloadTask;

    private Context context;

    public interface DownloadListener {
        void onTotalSize(long fileSize);

        void onProgress(long downloadSize);

        void onComplete(boolean result);
    }

    public FileDownloader2(Context context) {

        this.context = context;
    }

    /**
     * Replaces any file of the same name in the cache directory. If the rename fails, both the
     * temp file and the target are deleted, so the cache holds neither a partial nor a stale copy.
     */
    private void moveToCache(File file, String fileName) {
        File cacheFile = new File(context.getCacheDir(), fileName);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        if (!file.renameTo(cacheFile)) {
            try {
                file.delete();
                cacheFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Names start with "print-", which also satisfies createTempFile's minimum prefix length of
     * three characters. For example, prefix "chair" and suffix ".stl" give a file like
     * print-chair123456.stl in the cache dir.
     */
    private File createCacheFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(
                "print-" + prefix,
                suffix,
                context.getCacheDir()
        );
    }

    // Blobs are grouped by the last three characters of the id
    public String getStlUrl(String guid, String blobName) {
        // Example: guid "a1b2c3" gives partition "2c3" and the URL <domain>/2c3stl/<blobName>. A
        // guid of three characters or fewer is used whole, and a null guid throws
        // NullPointerException.
        String partition = guid.length() > 3 ? guid.substring(guid.length() - 3) : guid;
        return context.getString(R.string.xyz_azure_blob_domain) + "/" + partition + "stl/" + blobName;
    }

    public String getZipUrl(String guid, String blobName) {
        String partition = guid.length() > 3 ? guid.substring(guid.length() - 3) : guid;
        return context.getString(R.string.xyz_azure_blob_domain) + "/" + partition + "zip/" + blobName;
    }

    /**
     * Does nothing before the first download. Otherwise it cancels only the download started most
     * recently.
     */
    public void cancel() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    /**
     * The zip folder is chosen when the extension returned by FileUtils contains ".zip". Any other
     * extension, or none, uses the stl folder.
     */
    public void downloadModel(String guid, final String blobName, final DownloadListener listener) {
        try {
            String url;
            if (FileUtils.getExtension(blobName).contains(".zip")) {
                url = getZipUrl(guid, blobName);
            } else {
                url = getStlUrl(guid, blobName);
            }

            tempFile = createCacheFile(FileUtils.getBaseName(blobName), FileUtils.getExtension(blobName));
            // Captured in a final local so that the success callback moves this call's file even
            // if a later download replaces tempFile.
            final File targetFile = tempFile;

            downloadTask = new FileDownloader(new FileDownloader.DownloadListener() {
                @Override
                public void onTotalSize(long fileSize) {
                    if (listener != null) {
                        listener.onTotalSize(fileSize);
                    }
                }

                @Override
                public void onFinished(boolean success) {
                    // A failed download is not moved, so its temp file stays in the cache
                    // directory under its generated name.
                    if (success) {
                        moveToCache(targetFile, blobName);
                    }

                    if (listener != null) {
                        listener.onComplete(success);
                    }
                }

                @Override
                public void onProgress(long downloadSize) {
                    if (listener != null) {
                        listener.onProgress(downloadSize);
                    }
                }
            }, tempFile);

            downloadTask.execute(url);
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onComplete(false);
            }
        }
    }

    /**
     * Fetches a .3w file from an API endpoint rather than blob storage. The saved file is still
     * named after blobName.
     */
    public void downloadPrintFile(String blobName, final DownloadListener listener) {
        try {
            String url = new BaseApiClient(context).buildApiUrl(R.string.api_get_3w_file_v2);
            tempFile = createCacheFile("print-file", ".3w");
            final File targetFile = tempFile;

            downloadTask = new FileDownloader(new FileDownloader.DownloadListener() {
                @Override
                public void onTotalSize(long fileSize) {
                    if (listener != null) {
                        listener.onTotalSize(fileSize);
                    }
                }

                @Override
                public void onFinished(boolean success) {
                    if (success) {
                        moveToCache(targetFile, blobName);
                    }

                    if (listener != null) {
                        listener.onComplete(success);
                    }
                }

                @Override
                public void onProgress(long downloadSize) {
                    if (listener != null) {
                        listener.onProgress(downloadSize);
                    }
                }
            }, tempFile);

            // Unlike the other two downloads, this passes the app key and the blob name to the
            // task along with the URL.
            downloadTask.execute(url, SessionStore.getAppKey(), blobName);
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onComplete(false);
            }
        }
    }

    /**
     * Uses the caller's URL as given. The temp file is named from blobName, and on success the
     * file is moved to that name.
     */
    public void downloadFile(String url, final String blobName, final DownloadListener listener) {
        try {
            tempFile = createCacheFile(FileUtils.getBaseName(blobName), FileUtils.getExtension(blobName));
            final File targetFile = tempFile;

            downloadTask = new FileDownloader(new FileDownloader.DownloadListener() {
                @Override
                public void onTotalSize(long fileSize) {
                    if (listener != null) {
                        listener.onTotalSize(fileSize);
                    }
                }

                @Override
                public void onFinished(boolean success) {
                    if (success) {
                        moveToCache(targetFile, blobName);
                    }

                    if (listener != null) {
                        listener.onComplete(success);
                    }
                }

                @Override
                public void onProgress(long downloadSize) {
                    if (listener != null) {
                        listener.onProgress(downloadSize);
                    }
                }
            }, tempFile);

            downloadTask.execute(url);
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onComplete(false);
            }
        }
    }
}
