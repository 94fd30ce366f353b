/*
 * The start: runs MyActivity under Robolectric, the host here, against VkServer, and prints what
 * the app shows. It does the host's part only: the browser's part of the login page, letting the
 * looper run, and the tap on the first row. stubs/run starts it; its name keeps it out of the plain
 * test run.
 */
package com.calvetro.vkbadpsycho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Starts MyActivity with both hosts pointed at the server. It shows the login page.
     */
    static MyActivity start(VkServer server) {
        System.setProperty("vk.oauth", server.address());
        System.setProperty("vk.api", server.address());
        return Robolectric.setupActivity(MyActivity.class);
    }

    /**
     * The browser's part: fetches the page the WebView was asked to load, without following the
     * redirect, and hands the redirect to the WebView's client.
     */
    static void signIn(MyActivity activity) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(activity.webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, location, null);
    }

    /**
     * Lets the main looper and the AsyncTasks run until both have been idle for a while.
     */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 1500 && quiet < 5; i = i + 1) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /**
     * The sizes of the bitmaps that a container's ImageViews show, as "WxH WxH".
     */
    static String photoSizes(LinearLayout container) {
        String result = "";
        for (int i = 0; i < container.getChildCount(); i = i + 1) {
            View child = container.getChildAt(i);
            if (child instanceof ImageView) {
                BitmapDrawable drawable = (BitmapDrawable) ((ImageView) child).getDrawable();
                result = result + " " + (drawable == null || drawable.getBitmap() == null ? "none" : drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight());
            }
        }
        return result.trim();
    }

    @Test
    public void run() throws Exception {
        VkServer server = new VkServer(Integer.getInteger("vk.port", 0));
        MyActivity activity = start(server);
        System.out.println("login page: " + shadowOf(activity.webView).getLastLoadedUrl());
        signIn(activity);
        settle();
        assertEquals("signed in", 1, activity.session.getStatus());
        assertTrue("the wall shows", activity.listView.getChildCount() > 0);
        System.out.println("wall:");
        for (int i = 0; i < activity.listView.getChildCount(); i = i + 1) {
            PostViewHolder row = (PostViewHolder) activity.listView.getChildAt(i).getTag();
            System.out.println("  [" + row.textView.getText() + "] likes " + row.likesView.getText() + ", photos: " + photoSizes(row.photoContainer));
        }
        View first = activity.listView.getChildAt(0);
        activity.listView.performItemClick(first, 0, activity.listView.getItemIdAtPosition(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue("a tap opens the post", intent != null);
        OneItemActivity one = Robolectric.buildActivity(OneItemActivity.class, intent).setup().get();
        settle();
        System.out.println("opened post: [" + ((TextView) one.findViewById(R.id.oneItemText)).getText() + "], photos: " + photoSizes((LinearLayout) one.findViewById(R.id.oneItemContainer)));
        server.stop();
    }
}
