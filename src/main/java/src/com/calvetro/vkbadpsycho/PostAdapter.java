/*
 * A CursorAdapter that shows posts whose JSON is in column 1 of the cursor. newView inflates the
 * row, stores a PostViewHolder as its tag and registers a PostImageLoadTask with
 * MyActivity.taskManager, keyed by that tag. bindView compares the row's view id, which
 * PostImageLoadTask.showPost sets to the post id, with the bound post. On a mismatch it blanks the
 * row and replaces the registered task.
 */
package com.calvetro.vkbadpsycho;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PostAdapter extends CursorAdapter {
    int layoutId;

    Context context;

    /**
     * Column 1 is always read from this cursor, the one passed to the constructor.
     */
    Cursor dataCursor;

    Display display;

    public PostAdapter(Context context, int layoutId, Cursor cursor) {
        super(context, cursor);
        this.layoutId = layoutId;
        this.context = context;
        this.dataCursor = cursor;
        // The display size later bounds image decoding.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        PostViewHolder holder = (PostViewHolder) v.getTag();
        String json = dataCursor.getString(1);
        Post post = new Post(json);
        // Example: a row already showing post 57 and bound to 57 is left alone. Bound to 58, it is
        // blanked and gets a new task.
        if (post.id != holder.root.getId()) {
            holder.textView.setText(" ");
            holder.likesView.setText(" ");
            holder.photoContainer.removeAllViews();
            PostImageLoadTask task = new PostImageLoadTask(this, context, json, holder, display);
            // The context must be an Activity or this cast throws. Tasks are registered only under
            // MyActivity; elsewhere they are created and dropped.
            Activity activity = (Activity) context;
            if (activity instanceof MyActivity) {
                MyActivity ma = (MyActivity) activity;
                // Removing first keeps one task per row key.
                ma.taskManager.remove(v.getTag());
                ma.taskManager.add(v.getTag(), task);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View result = inflater.inflate(layoutId, parent, false);
        PostViewHolder holder = new PostViewHolder(this);
        holder.textView = (TextView) result.findViewById(R.id.PostTextView);
        holder.likesView = (TextView) result.findViewById(R.id.postLikes);
        holder.thumbnail = (ImageView) result.findViewById(R.id.photoThumbnail);
        holder.photoContainer = (LinearLayout) result.findViewById(R.id.photoContainer);
        holder.photoContainer.removeAllViews();
        holder.root = result;
        result.setTag(holder);
        holder.textView.setText("");
        holder.likesView.setText("");
        holder.thumbnail.setImageResource(R.drawable.loading_icon);
        // CursorAdapter follows newView with bindView on the same row. Unless the row id already
        // equals the post id, bindView replaces this task under the same key.
        String json = dataCursor.getString(1);
        PostImageLoadTask postImageLoadTask = new PostImageLoadTask(this, context, json, holder, display);
        Activity activity = (Activity) context;
        if (activity instanceof MyActivity) {
            MyActivity ma = (MyActivity) activity;
            ma.taskManager.add(result.getTag(), postImageLoadTask);
        }
        return result;
    }
}
