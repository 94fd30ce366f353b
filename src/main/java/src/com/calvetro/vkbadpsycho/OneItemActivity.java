/*
 * onCreate parses the post from the intent and renders its HTML text. It then adds one ImageView
 * per photo to the container, in list order, and each is filled later by its own PhotoLoadTask,
 * which also receives the display.
 */
package com.calvetro.vkbadpsycho;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one post, whose JSON comes in the "json" extra, with its photos large.
 */
public class OneItemActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_item);
        // A missing extra passes null to Post; MyActivity's row tap sets this extra from the row's
        // json column.
        Post post = new Post(getIntent().getStringExtra("json"));
        ((TextView) findViewById(R.id.oneItemText)).setText(Html.fromHtml(post.text));
        LinearLayout container = (LinearLayout) findViewById(R.id.oneItemContainer);
        Display display = getWindowManager().getDefaultDisplay();
        for (int i = 0; i < post.photos.size(); i = i + 1) {
            ImageView imageView = new ImageView(this);
            // Added before its task starts, so photos keep the order of post.photos whatever order
            // their downloads finish in; the cast requires every element to be a PhotoAttachment.
            container.addView(imageView);
            new PhotoLoadTask(this, (PhotoAttachment) post.photos.get(i), this, display, imageView).execute();
        }
    }
}
