/*
 * Robolectric tests of the post screen. Each test starts a fresh VkServer on a free port, signs in
 * and settles the wall through StartApp. It then taps a row and builds OneItemActivity from the
 * intent that the tap produced. The checks cover the post's text and the sizes of the bitmaps in
 * its photo container, and these sizes match the width and height that VkServer reads from each
 * photo's path.
 */
package com.calvetro.vkbadpsycho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Debug;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class OneItemTest {
    VkServer server;

    @Before
    public void startServer() throws Exception {
        server = new VkServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the app, signs in and lets the wall load.
     */
    MyActivity signedIn() throws Exception {
        MyActivity activity = StartApp.start(server);
        StartApp.signIn(activity);
        // Waits out the wall task and the row photo tasks, so rows exist before any tap.
        StartApp.settle();
        return activity;
    }

    /**
     * Taps the row and opens the post that the tap asks for.
     */
    OneItemActivity openRow(MyActivity activity, int index) throws Exception {
        // getChildAt(index) finds the row only while it is laid out, and the id comes from the
        // adapter, so the listener receives the same arguments as a real tap.
        activity.listView.performItemClick(activity.listView.getChildAt(index), index, activity.listView.getItemIdAtPosition(index));
        // Robolectric records started activities instead of launching them; this pops the recorded
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OneItemActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives create, start and resume, so onCreate starts the PhotoLoadTasks; settle
        // then lets them finish.
        OneItemActivity one = Robolectric.buildActivity(OneItemActivity.class, intent).setup().get();
        StartApp.settle();
        return one;
    }

    String photoSizes(OneItemActivity one) {
        return StartApp.photoSizes((LinearLayout) one.findViewById(R.id.oneItemContainer));
    }

    @Test
    public void tappingARowOpensThatPostWithItsPhotos() throws Exception {
        OneItemActivity one = openRow(signedIn(), 1);
        assertEquals("Two pictures & a poll", ((TextView) one.findViewById(R.id.oneItemText)).getText().toString());
        assertEquals("64x48 48x32", photoSizes(one));
    }

    @Test
    public void aPhotoWhoseDownloadBreaksOffIsNotKeptInTheFileCache() throws Exception {
        // Set before sign-in, so the wall rows' photo downloads break off too, not only the opened
        // post's.
        server.dropPhotos = true;
        MyActivity activity = signedIn();
        // The name is the hash of the full URL including the server's port, so it must be built
        // from this run's address.
        File file = MyActivity.fileCache.getFile(server.address() + "/photo/64x48.png");
        // The test expects no file even after the wall loaded, because the rows' own download of
        // this photo also broke off.
        assertFalse(file.exists());
        OneItemActivity one = openRow(activity, 1);
        assertFalse(file.exists());
        // Both ImageViews exist but hold no bitmap.
        assertEquals("none none", photoSizes(one));
    }

    /**
     * A device whose native heap takes all the memory that the app may use.
     */
    @Implements(Debug.class)
    public static class LowMemory {
        @Implementation
        protected static long getNativeHeapAllocatedSize() {
            // Reports the VM's whole heap limit as native allocation, so code that weighs native
            // use against Runtime.maxMemory() finds no room left.
            return Runtime.getRuntime().maxMemory();
        }
    }

    @Test
    @Config(shadows = LowMemory.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withTooLittleMemoryEachPhotoShowsTheDeleteIcon() throws Exception {
        MyActivity activity = signedIn();
        OneItemActivity one = openRow(activity, 1);
        // The wall row, read from the activity left behind, and the opened post both show 32x32
        // bitmaps where 64x48 and 48x32 photos would be.
        assertEquals("32x32 32x32", StartApp.photoSizes(((PostViewHolder) activity.listView.getChildAt(1).getTag()).photoContainer));
        assertEquals("32x32 32x32", photoSizes(one));
    }
}
