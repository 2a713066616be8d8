/* Stand-in for Tencent's QQ SDK profile request (see com.tencent.tauth.Tencent). */
package com.tencent.connect;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class UserInfo {

    private final Tencent token;

    public UserInfo(Context context, Tencent token) {
        this.token = token;
    }

    /** Answers with the QQ profile held for the token, or an error when it holds none. */
    public void getUserInfo(IUiListener listener) {
        // Replies at once; the SDK queries the server.
        if (token.getProfile() != null) {
            listener.onComplete(token.getProfile());
        } else {
            listener.onError(new UiError(-1, "no QQ profile for this token"));
        }
    }
}
