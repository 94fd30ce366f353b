/*
 * Builds the OAuth authorize URL and extracts the access token and user id from the redirect URL.
 * A session built from those two values has status 1; one built with the no-argument constructor
 * has status 0.
 */
package com.calvetro.vkbadpsycho;

public class AuthSession {
    public AuthSession() {

    }

    /**
     * The host comes from the vk.oauth system property or its default. appId 123 with permissions
     * "wall" gives host/authorize?client_id=123&scope=wall, then the fixed redirect and token
     * settings; permissions are appended as given.
     */
    public static String buildAuthUrl(int appId, String permissions) {
        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("vk.oauth", "https://oauth.vk.com"));
        sb.append("/authorize?");
        sb.append("client_id=");
        sb.append(appId);
        sb.append("&scope=");
        sb.append(permissions);
        sb.append("&redirect_uri=https://oauth.vk.com/blank.html&display=page&response_type=token");
        return sb.toString();
    }

    public static String[] parseRedirect(String url) {
        String[] result = new String[2];
        // The lazy group ends at the first '&', so the token must be followed by one.
        // "access_token=abc&expires_in=0&user_id=42" yields {"abc", "42"}.
        result[0] = NetUtils.findGroup(url, "access_token=(.*?)&");
        result[1] = NetUtils.findGroup(url, "user_id=(\\d*)");
        if (result[1] == null || result[1].length() == 0 || result[0] == null || result[0].length() == 0) {
            // A missing or empty value throws a plain checked Exception, which a catch of
            // RuntimeException does not catch.
            throw AuthSession.<RuntimeException>rethrow(new Exception("Failed to parse redirect url " + url));
        }
        return result;
    }

    public AuthSession(String userId, String accessToken) {
        this();
        this.accessToken = accessToken;
        this.userId = userId;
        this.status = 1;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getStatus() {
        return status;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    protected int status = 0;

    private String accessToken;

    private String userId;
}
