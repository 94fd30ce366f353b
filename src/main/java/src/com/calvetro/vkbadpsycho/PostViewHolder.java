/*
 * Caches the views of one post row, found once in PostAdapter.newView and stored as the row's tag;
 * root's id records which post the row shows.
 */
package com.calvetro.vkbadpsycho;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class PostViewHolder {
    final PostAdapter adapter;

    TextView textView;

    TextView likesView;

    ImageView thumbnail;

    LinearLayout photoContainer;

    View root;

    PostViewHolder(PostAdapter adapter) {
        super();
        this.adapter = adapter;

    }
}
