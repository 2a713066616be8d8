/*
 * Sends a Volley string request whose form params are the caller's own map. Each answer's X-TS
 * header is copied back into that same map, so a caller that keeps the map can read the server's
 * timestamp once the response is parsed.
 */
package com.bravano.vvportal.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/** Posts the params and keeps the answer's X-TS header in the params map. */
public class AuthKeyRequest extends StringRequest {

    private final Map<String, String> params;

    public AuthKeyRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                          Map<String, String> params) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // A null header map or an absent header leaves the params untouched.
        String timestamp = response.headers == null ? null : response.headers.get("X-TS");
        if (timestamp != null) {
            params.put("X-TS", timestamp);
        }
        return super.parseNetworkResponse(response);
    }
}
