/*
 * An AsyncTask that fills one post row. In the background it parses the post. If the row is not
 * already marked with that post's id, it publishes the Post so the main thread can set the text,
 * likes and one placeholder image per photo. It then loads each photo's large image from the
 * memory cache, an asset, the file cache or the network. onPostExecute copies the bitmaps into the
 * placeholders by index. Cancellation is checked between steps; under AsyncTask, a cancelled task
 * runs onCancelled instead of onPostExecute, so a partial list is not shown.
 */
package com.calvetro.vkbadpsycho;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Display;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class PostImageLoadTask extends AsyncTask {
    final PostAdapter adapter;

    Context context;

    String json;

    PostViewHolder holder;

    Display display;

    PostImageLoadTask(PostAdapter postAdapter, Context context, String json, PostViewHolder holder, Display display) {
        adapter = postAdapter;
        this.json = json;
        this.holder = holder;
        this.context = context;
        this.display = display;
    }

    /**
     * Returns null when the row already shows this post; showBitmaps then changes nothing.
     */
    protected Object loadBitmaps(Object[] params) {
        Post post = new Post(json);
        if (holder.root.getId() != post.id) {
            if (!isCancelled()) {
                // showPost runs later on the main thread and sets the row id and placeholders
                // before onPostExecute fills them.
                publishProgress(post);
            }
            // Entries follow post.photos order. An asset or download that throws adds null, which
            // shows as an empty slot.
            List bitmaps = new ArrayList();
            for (int index = 0; index < post.photos.size(); index = index + 1) {
                PhotoAttachment photoAttachment = (PhotoAttachment) post.photos.get(index);
                if (isCancelled()) {
                    break;
                }
                Bitmap bitmap = MyActivity.memoryCache.get(photoAttachment.srcBig);
                if(bitmap != null) {
                    bitmaps.add(bitmap);
                    continue;
                }

                if(MyActivity.fileCache.isInAssets(photoAttachment.srcBig)) {
                    try {
                        // The asset name is the decimal form of the URL's hashCode.
                        String assetName = String.valueOf(photoAttachment.srcBig.hashCode());
                        InputStream assetStream = context.getAssets().open(assetName);
                        bitmap = NetUtils.decodeStream(assetStream, display.getWidth(), display.getHeight(), context.getResources());
                        assetStream.close();
                        MyActivity.memoryCache.put(photoAttachment.srcBig, bitmap);
                        bitmaps.add(bitmap);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        bitmaps.add(null);
                    }
                    continue;
                }

                // getFile names the cache file whether or not it exists; a null decode below means
                // it must be downloaded.
                File file = MyActivity.fileCache.getFile(photoAttachment.srcBig);
                if (isCancelled()) {
                    return bitmaps;
                }
                bitmap = NetUtils.decodeFile(file, display.getWidth(), display.getHeight(), context.getResources());
                if(bitmap != null) {
                    MyActivity.memoryCache.put(photoAttachment.srcBig, bitmap);
                    bitmaps.add(bitmap);
                    continue;
                }

                try {
                    if (isCancelled()) {
                        return bitmaps;
                    }
                    URL url = new URL(photoAttachment.srcBig);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.setInstanceFollowRedirects(true);
                    InputStream inputStream = connection.getInputStream();
                    // The download is written to the cache file, so later loads find it there.
                    OutputStream outputStream = new FileOutputStream(file);

                    try {
                        NetUtils.copyStream(inputStream, outputStream);
                    } finally {
                        outputStream.close();
                        inputStream.close();
                        connection.disconnect();
                    }

                    // Not put in the memory cache. A null decode is still added, so the slot stays
                    // aligned.
                    Bitmap bitmapRes = NetUtils.decodeFile(file, display.getWidth(), display.getHeight(), context.getResources());
                    if (isCancelled()) {
                        return bitmaps;
                    }
                    bitmaps.add(bitmapRes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A broken download leaves no partial file for later loads to find.
                    file.delete();
                    bitmaps.add(null);
                }
            }
            return bitmaps;
        }
        return null;
    }

    /**
     * Fills at most as many slots as both the list and the container have.
     */
    protected void showBitmaps(Object result) {
        List bitmaps = (List) result;
        if ((bitmaps != null) && (holder != null)) {
            for (int i = 0; (i < bitmaps.size()) && (i < holder.photoContainer.getChildCount()); i = i + 1) {
                ((ImageView) holder.photoContainer.getChildAt(i)).setImageBitmap((Bitmap) bitmaps.get(i));
            }
        }
    }

    protected void showPost(Object[] values) {
        Post post = (Post) values[0];
        // The row id becomes the marker that bindView and loadBitmaps compare against.
        holder.root.setId(post.id);
        holder.likesView.setText(Integer.toString(post.likeCount));
        // The post text is rendered as HTML.
        holder.textView.setText(Html.fromHtml(post.text));
        holder.photoContainer.removeAllViews();
        for (int i = 0; i < post.photos.size(); i = i + 1) {
            ImageView image = new ImageView(context);
            image.setImageResource(R.drawable.yellow_loading_icon);
            holder.photoContainer.addView(image);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBitmaps(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showBitmaps(result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        showPost(values);
    }
}
