/*
 * Builds the third-party login request in two forms that hold the same text fields: a
 * RequestParams for the loopj client, and a HashMap of strings. Null values stay in the map but
 * are left out of the RequestParams. The avatar, when given, is encoded as PNG and added to the
 * RequestParams only.
 */
package com.bravano.vvportal.network;

import android.graphics.Bitmap;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class RequestBuilder {

    /**
     * The QQ login request: {RequestParams, HashMap} of the same values; the avatar goes in the
     * RequestParams alone, as an image part.
     */
    public static Object[] buildThirdLoginRequest(String accessToken, int loginType, int provinceId, int sex, String nickName,
                                                  Bitmap avatar, String phone, String checkCode, String password) {
        HashMap<String, String> values = new HashMap<>();
        values.put("accessToken", accessToken);
        values.put("loginType", String.valueOf(loginType));
        values.put("provinceId", String.valueOf(provinceId));
        values.put("sex", String.valueOf(sex));
        values.put("nickName", nickName);
        values.put("phone", phone);
        values.put("checkCode", checkCode);
        values.put("password", password);
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Skipping nulls means an absent field is omitted from the post rather than sent
            // empty.
            if (value.getValue() != null) {
                params.put(value.getKey(), value.getValue());
            }
        }
        if (avatar != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect on the bytes.
            avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
            params.put("avatar", new ByteArrayInputStream(png.toByteArray()), "avatar.png", "image/png");
        }
        // Callers index the result: 0 is the RequestParams, 1 the HashMap.
        return new Object[]{params, values};
    }
}
