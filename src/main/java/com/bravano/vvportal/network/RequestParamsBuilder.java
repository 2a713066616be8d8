/*
 * Collects a book's auth key params as strings. A null identifier stays in the map as a null
 * value.
 */
package com.bravano.vvportal.network;

import java.util.HashMap;

public class RequestParamsBuilder {

    /** The params of a book's auth key request. */
    public static HashMap<String, String> buildAuthParams(int bookId, String identifier, String companyIdentifier) {
        // A mutable map is needed, since AuthKeyRequest puts the X-TS header into the map it is
        // given.
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", String.valueOf(bookId));
        params.put("identifier", identifier);
        params.put("companyIdentifier", companyIdentifier);
        return params;
    }
}
