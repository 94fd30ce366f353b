package com.calvetro.vkbadpsycho;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneItemTest {
    @Test
    public void tappingARowOpensThatPostWithItsPhotos() throws Exception {
        VkServer server = new VkServer(0);
        MyActivity activity = StartApp.start(server);
        StartApp.signIn(activity);
        StartApp.settle();
        activity.listView.performItemClick(activity.listView.getChildAt(1), 1, activity.listView.getItemIdAtPosition(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OneItemActivity.class.getName(), intent.getComponent().getClassName());

        OneItemActivity one = Robolectric.buildActivity(OneItemActivity.class, intent).setup().get();
        StartApp.settle();
        assertEquals("Two pictures & a poll", ((TextView) one.findViewById(R.id.oneItemText)).getText().toString());
        assertEquals("64x48 48x32", StartApp.photoSizes((LinearLayout) one.findViewById(R.id.oneItemContainer)));
        server.stop();
    }
}
