package com.belvanex.xyzapp.webapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads an image into an ImageView as soon as it is constructed. The source is an http(s) URL or a
 * local file path. With a cache file path, the image is read from that file when it exists, and a
 * downloaded image is stored there for next time. When a view is reused for another image before
 * this one arrives, the late image is dropped.
 */
public class ImageLoader extends AsyncTask<Void, Void, Bitmap> {

    // The latest loader started for each view
    private static final Map<ImageView, ImageLoader> pending = new WeakHashMap<>();

    private ImageView imageView;
    private String url;
    private String cacheFilePath;

    public ImageLoader(ImageView imageView, String url) {
        this(imageView, url, null);
    }

    public ImageLoader(ImageView imageView, String url, String cacheFilePath) {
        this.imageView = imageView;
        this.url = url;
        this.cacheFilePath = cacheFilePath;
        pending.put(imageView, this);
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (cacheFilePath != null && new File(cacheFilePath).exists()) {
            return BitmapFactory.decodeFile(cacheFilePath);
        }
        if (url == null) {
            return null;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return BitmapFactory.decodeFile(url);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                if (cacheFilePath == null) {
                    return BitmapFactory.decodeStream(in);
                }
                OutputStream out = new FileOutputStream(cacheFilePath);
                boolean complete = false;
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    complete = true;
                } finally {
                    try {
                        out.close();
                    } finally {
                        if (!complete) {
                            new File(cacheFilePath).delete();
                        }
                    }
                }
                return BitmapFactory.decodeFile(cacheFilePath);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (pending.get(imageView) != this) {
            return;
        }
        pending.remove(imageView);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
