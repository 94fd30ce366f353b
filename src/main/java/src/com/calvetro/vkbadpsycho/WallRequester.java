/*
 * Requests a wall from the API with the session's access token and reads the error code and
 * message from API JSON responses. Both readers fall back to 0 or "" for any body without an
 * "error" object, including the "error" string that postForm returns on failure.
 */
package com.calvetro.vkbadpsycho;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WallRequester {
    AuthSession session;

    /**
     * getErrorCode("{\"error\":{\"error_code\":5}}") returns 5. A successful body, or invalid
     * JSON, returns 0.
     */
    public static int getErrorCode(String response) {
        int result = 0;
        try {
            JSONObject err = new JSONObject(response).getJSONObject("error");
            result = err.getInt("error_code");
        } catch (JSONException e) {
        }
        return result;
    }

    public static String getErrorMessage(String response) {
        String result = "";
        try {
            JSONObject err = new JSONObject(response).getJSONObject("error");
            result = err.getString("error_msg");
        } catch (JSONException e) {
        }
        return result;
    }


    public WallRequester(AuthSession authSession) {
        session = authSession;
    }


    /**
     * The arguments are sent unchanged as form fields. The base URL comes from the vk.api system
     * property or its default, and the result is the response body or "error".
     */
    public String getWall(String owner_id, String count, String offset) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // The session must hold a token; one built with the no-argument constructor sends null
        // here.
        form.add(new BasicNameValuePair("access_token", session.getAccessToken()));
        form.add(new BasicNameValuePair("owner_id", owner_id));
        form.add(new BasicNameValuePair("count", count));
        form.add(new BasicNameValuePair("offset", offset));
        return NetUtils.postForm(System.getProperty("vk.api", "https://api.vk.com") + "/method/wall.get", form);
    }

}
