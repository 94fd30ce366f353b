/*
 * An AsyncTask that loads one photo's large image and puts it into an ImageView. In the background
 * it tries, in order, the shared memory cache, a bundled asset, the file cache, and finally a
 * download into the cache file. The decode is sized to the display's width and height. The result
 * is set on the view in onPostExecute.
 */
package com.calvetro.vkbadpsycho;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Display;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class PhotoLoadTask extends AsyncTask {
    final PhotoAttachment photo;

    final Context context;

    final Display display;

    final ImageView imageView;

    final OneItemActivity activity;

    PhotoLoadTask(OneItemActivity activity, PhotoAttachment photoAttachment, Context context, Display display, ImageView imageView) {
        this.activity = activity;
        photo = photoAttachment;
        this.context = context;
        this.display = display;
        this.imageView = imageView;
    }

    /**
     * Each source is tried only when the one before it gave nothing.
     */
    protected Bitmap loadBitmap(Object params[]) {
        Bitmap bitmap = MyActivity.memoryCache.get(photo.srcBig);
        if (bitmap == null) {
            if(MyActivity.fileCache.isInAssets(photo.srcBig)) {
                try {
                    // The asset is named by the decimal form of the URL's hashCode, so the name
                    // can begin with '-'.
                    String assetName = String.valueOf(photo.srcBig.hashCode());
                    InputStream assetStream = context.getAssets().open(assetName);
                    bitmap = NetUtils.decodeStream(assetStream, display.getWidth(), display.getHeight(), context.getResources());
                    assetStream.close();
                    MyActivity.memoryCache.put(photo.srcBig, bitmap);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Once the asset check matches, the file cache and network are never tried, even
                // if the asset read failed.
                return bitmap;
            }

            File imageFile = MyActivity.fileCache.getFile(photo.srcBig);
            // A null here means the cached file is absent or unreadable, which leads to a download
            // into that same file.
            bitmap = NetUtils.decodeFile(imageFile, display.getWidth(), display.getHeight(), activity.getResources());
            if(bitmap != null) {
                MyActivity.memoryCache.put(photo.srcBig, bitmap);
                return bitmap;
            }

            try {
                URL url = new URL(photo.srcBig);
                HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                // Connect and read each time out after 30 seconds.
                httpURLConnection.setConnectTimeout(30000);
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setInstanceFollowRedirects(true);
                InputStream inputStream = httpURLConnection.getInputStream();
                OutputStream outputStream = new FileOutputStream(imageFile);
                try {
                    NetUtils.copyStream(inputStream, outputStream);
                } finally {
                    outputStream.close();
                    inputStream.close();
                    httpURLConnection.disconnect();
                }
                // The downloaded file is decoded the same way as a cache hit. The result is
                // returned without being put in the memory cache and may still be null.
                bitmap = NetUtils.decodeFile(imageFile, display.getWidth(), display.getHeight(), activity.getResources());
            } catch (Exception e) {
                e.printStackTrace();
                // A broken download leaves no partial file for later loads to find.
                imageFile.delete();
                bitmap = null;
            }
        }
        return bitmap;
    }

    protected void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected Object doInBackground(Object params[]) {
        return loadBitmap(params);
    }

    /**
     * Runs on the main thread, where views may be changed. A null result clears the image.
     */
    @Override
    protected void onPostExecute(Object result) {
        showBitmap((Bitmap)result);
    }
}
