/*
 * Stand-in for Tencent's QQ sign-in SDK, a sign-in service that is not rebuilt here: a signed-in
 * session with its access token and the QQ profile it holds (null for none).
 */
package com.tencent.tauth;

import org.json.JSONObject;

public class Tencent {

    private final String accessToken;
    private final JSONObject profile;

    public Tencent(String accessToken, JSONObject profile) {
        this.accessToken = accessToken;
        this.profile = profile;
    }

    /** The access token. */
    public String getAccessToken() {
        return accessToken;
    }

    /** The token that UserInfo takes. */
    public Tencent getQQToken() {
        // Returns itself; the SDK returns a separate QQToken.
        return this;
    }

    public JSONObject getProfile() {
        return profile;
    }
}
