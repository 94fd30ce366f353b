/*
 * onCreate loads the login URL into the WebView. When the WebView starts loading the redirect
 * page, signIn reads the token from that URL, swaps the WebView for the list and fetches the wall
 * on a background AsyncTask. showWall then turns the response into a MatrixCursor of JSON rows for
 * PostAdapter, and a row tap hands that row's JSON to OneItemActivity. The static memoryCache and
 * fileCache outlive any one activity and are read from other classes, so onCreate must run before
 * any photo lookup.
 */
package com.calvetro.vkbadpsycho;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in through VK's login page in a WebView, then shows the wall. A tapped post opens in
 * OneItemActivity.
 */
public class MyActivity extends Activity {
    static final int APP_ID = 3000001;

    static final String PERMISSIONS = "wall";

    static final String OWNER_ID = "-1000001";

    /**
     * Sent with offset "0", so only the first 20 posts are ever requested.
     */
    static final String COUNT = "20";

    // Bitmaps by photo URL, shared with OneItemActivity.
    static LruCache<String, Bitmap> memoryCache;

    /**
     * Replaced on every onCreate with a FileCache holding the newest activity as its Context; the
     * tests read it directly to find cached photo files.
     */
    static FileCache fileCache;

    TaskManager taskManager = new TaskManager();

    /**
     * Starts as an empty session, which the tests expect to report status 0; it is replaced only
     * when a redirect parses.
     */
    AuthSession session = new AuthSession();

    WebView webView;

    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Static, so a recreated activity keeps the same cache; LruCache's default sizeOf counts
        // entries, so this holds at most 30 bitmaps.
        if (memoryCache == null) {
            memoryCache = new LruCache<String, Bitmap>(30);
        }
        fileCache = new FileCache(this);
        webView = (WebView) findViewById(R.id.webView);
        listView = (ListView) findViewById(R.id.listView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Both outcomes arrive here, a token fragment after a granted login and an error
                // fragment after a denied one; any other page just loads.
                if (url.startsWith("https://oauth.vk.com/blank.html")) {
                    signIn(url);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The cast holds only if PostAdapter's getItem gives the cursor moved to that row;
                // column 1 is the json column that showWall filled.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                Intent intent = new Intent(MyActivity.this, OneItemActivity.class);
                intent.putExtra("json", cursor.getString(1));
                startActivity(intent);
            }
        });
        webView.loadUrl(AuthSession.buildAuthUrl(APP_ID, PERMISSIONS));
    }

    /**
     * Runs on the main thread from the WebView callback; the network work is left to the AsyncTask
     * below.
     */
    void signIn(String url) {
        try {
            String[] tokenAndUser = AuthSession.parseRedirect(url);
            // Element 1 of the parsed array goes first to the constructor and element 0 second.
            session = new AuthSession(tokenAndUser[1], tokenAndUser[0]);
        } catch (Exception e) {
            // Any failure, for example a denied login whose URL carries only an error fragment,
            // leaves the WebView visible and the earlier session in place; the tests expect a
            // message like "Failed to parse redirect url ...".
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // The views swap before the wall arrives, so the list is blank until showWall sets an
        // adapter.
        webView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return new WallRequester(session).getWall(OWNER_ID, COUNT, "0");
            }

            @Override
            protected void onPostExecute(Object result) {
                // The cast assumes getWall returned the raw response text.
                showWall((String) result);
            }
        }.execute();
    }

    /**
     * The old API's response array is [total, post, post, ...]: the posts start at index 1.
     */
    void showWall(String response) {
        // A nonzero code, such as 5 for a token the server never issued, shows the server's
        // message and sets no adapter.
        if (WallRequester.getErrorCode(response) != 0) {
            Toast.makeText(this, WallRequester.getErrorMessage(response), Toast.LENGTH_LONG).show();
            return;
        }
        // The _id column takes the post's index in the response, so the first post gets 1; the
        // json column holds the post object serialized again, for the row and for OneItemActivity.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "json"});
        try {
            JSONArray posts = new JSONObject(response).getJSONArray("response");
            // A response of [3, p1, p2, p3] has length 4 and gives three rows with _id 1 to 3; an
            // empty wall [0] gives no rows but still gets an adapter.
            for (int i = 1; i < posts.length(); i = i + 1) {
                cursor.addRow(new Object[]{i, posts.getJSONObject(i).toString()});
            }
        } catch (JSONException e) {
            // Reached when the body has no "response" array or is not JSON at all, as in the test
            // where the API host does not answer; rows already added are dropped with the cursor.
            Toast.makeText(this, "Could not load the wall", Toast.LENGTH_LONG).show();
            return;
        }
        listView.setAdapter(new PostAdapter(this, R.layout.post, cursor));
    }
}
