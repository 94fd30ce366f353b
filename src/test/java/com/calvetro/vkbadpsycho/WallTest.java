/*
 * Tests of the wall screen against VkServer cover the rows and their photos, the file cache taking
 * precedence over a download, the two failure paths of showWall, and
 * NetUtils.calculateInSampleSize. Rows are read through the PostViewHolder that the tests expect
 * as each list child's tag.
 */
package com.calvetro.vkbadpsycho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallTest {
    VkServer server;

    @Before
    public void startServer() throws Exception {
        server = new VkServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    PostViewHolder row(MyActivity activity, int index) {
        return (PostViewHolder) activity.listView.getChildAt(index).getTag();
    }

    @Test
    public void showsEachPostOfTheWallWithTextLikesAndPhotos() throws Exception {
        MyActivity activity = StartApp.start(server);
        StartApp.signIn(activity);
        StartApp.settle();
        // The test expects three rows from the server's wall data for OWNER_ID.
        assertEquals(3, activity.listView.getChildCount());
        assertEquals("Welcome to the wall\nRead the rules first", row(activity, 0).textView.getText().toString());
        assertEquals("12", row(activity, 0).likesView.getText().toString());
        assertEquals("96x64", StartApp.photoSizes(row(activity, 0).photoContainer));
        assertEquals("Two pictures & a poll", row(activity, 1).textView.getText().toString());
        assertEquals("5", row(activity, 1).likesView.getText().toString());
        assertEquals("64x48 48x32", StartApp.photoSizes(row(activity, 1).photoContainer));
        assertEquals("First post", row(activity, 2).textView.getText().toString());
        assertEquals("", StartApp.photoSizes(row(activity, 2).photoContainer));
        // The row download stored the photo under the hash of its full URL, port included, so the
        // file name differs between runs.
        assertTrue(MyActivity.fileCache.getFile(server.address() + "/photo/64x48.png").exists());
    }

    @Test
    public void aPhotoAlreadyInTheFileCacheIsNotDownloaded() throws Exception {
        MyActivity activity = StartApp.start(server);
        // start has already created MyActivity.fileCache, so the file can be written before
        // sign-in triggers the row's photo load.
        FileOutputStream out = new FileOutputStream(MyActivity.fileCache.getFile(server.address() + "/photo/96x64.png"));
        out.write(VkServer.drawPhoto(10, 20));
        out.close();
        StartApp.signIn(activity);
        StartApp.settle();
        // 10x20 instead of the 96x64 the server would draw shows that the cached file was used.
        assertEquals("10x20", StartApp.photoSizes(row(activity, 0).photoContainer));
    }

    @Test
    public void refusedTokenAndNoAnswerShowAMessageAndNoWall() throws Exception {
        MyActivity activity = StartApp.start(server);
        // A token the server never issued makes wall.get answer error 5, which showWall shows as a
        // toast without setting an adapter.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "https://oauth.vk.com/blank.html#access_token=forged&expires_in=86400&user_id=1", null);
        StartApp.settle();
        assertEquals("User authorization failed: invalid access_token.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.listView.getAdapter());

        // A second activity; vk.api changes after start, so only the wall request goes to port 1,
        // where the test expects no answer and showWall's parse failure message.
        activity = StartApp.start(server);
        System.setProperty("vk.api", "http://127.0.0.1:1");
        StartApp.signIn(activity);
        StartApp.settle();
        assertEquals("Could not load the wall", ShadowToast.getTextOfLatestToast());
        assertNull(activity.listView.getAdapter());
    }

    @Test
    public void sampleSizeIsTheSmallerRoundedRatioOrOneWhenTheImageFits() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 3000/1920 = 1.56 rounds to 2 and 4000/1080 = 3.70 rounds to 4, so the smaller ratio, 2,
        // is the sample size.
        assertEquals(2, NetUtils.calculateInSampleSize(options, 1080, 1920));
        // An image no larger than the requested size needs no subsampling, so the result is 1.
        assertEquals(1, NetUtils.calculateInSampleSize(options, 4000, 3000));
    }
}
