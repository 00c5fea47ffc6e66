package com.belvanex.xyzapp.webapi;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads one URL into a file. execute(url) fetches the URL as is; execute(url, appKey, blobName)
 * fetches a file served by the API: the app key goes in the "key" header and the blob name in the
 * fileName query parameter. A cancelled download removes the partial file and reports nothing.
 */
public class FileDownloader extends AsyncTask<String, Long, Boolean> {

    public interface DownloadListener {
        void onTotalSize(long fileSize);

        void onFinished(boolean success);

        void onProgress(long downloadSize);
    }

    private DownloadListener listener;
    private File targetFile;
    private long totalSize = -1;
    private boolean totalSizeReported = false;

    public FileDownloader(DownloadListener listener, File targetFile) {
        this.listener = listener;
        this.targetFile = targetFile;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            String url = params[0];
            if (params.length > 2) {
                url += "?fileName=" + URLEncoder.encode(params[2], "UTF-8");
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (params.length > 1 && params[1] != null) {
                connection.setRequestProperty("key", params[1]);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            totalSize = connection.getContentLength();
            publishProgress(0L);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(targetFile);
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    downloaded += count;
                    publishProgress(downloaded);
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled()) {
                targetFile.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (listener == null) {
            return;
        }
        // The size is known once the reply's headers are in, before the first bytes arrive
        if (!totalSizeReported) {
            totalSizeReported = true;
            listener.onTotalSize(totalSize);
        }
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onFinished(success);
        }
    }
}
