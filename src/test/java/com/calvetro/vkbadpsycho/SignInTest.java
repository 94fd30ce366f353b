/*
 * One test walks sign-in through both redirect outcomes against a VkServer. First it hands the
 * WebView client a denied redirect by hand. Then it lets StartApp fetch the server's real 302. The
 * checks cover the session status, the toast, which view is shown, and whether the wall adapter
 * appears after settling.
 */
package com.calvetro.vkbadpsycho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    VkServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void deniedRedirectKeepsTheLoginPageAndTheServersRedirectSignsIn() throws Exception {
        server = new VkServer(0);
        MyActivity activity = StartApp.start(server);
        // The login URL goes to the address that StartApp.start put in vk.oauth, with APP_ID as
        // client_id and PERMISSIONS as scope.
        assertEquals(server.address() + "/authorize?client_id=3000001&scope=wall&redirect_uri=https://oauth.vk.com/blank.html&display=page&response_type=token",
                shadowOf(activity.webView).getLastLoadedUrl());

        // Calls onPageStarted as the WebView would when the redirect starts loading; this URL
        // carries an error fragment and no token.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied", null);
        assertEquals(0, activity.session.getStatus());
        assertEquals("Failed to parse redirect url https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        StartApp.signIn(activity);
        // Status 1 follows a successful parse, and the token must be one that this server issued.
        assertEquals(1, activity.session.getStatus());
        assertTrue(server.tokens.contains(activity.session.getAccessToken()));
        assertEquals(View.GONE, activity.webView.getVisibility());
        // The wall task runs on a background thread, so the adapter exists only after settling.
        StartApp.settle();
        assertNotNull(activity.listView.getAdapter());
    }
}
