/*
 * Issues a GET request whose JSON response reaches the callback, by wrapping a
 * CompressedJsonRequest. The header methods forward to the wrapped request only when it is a
 * SimpleGenericRequest, and otherwise do nothing.
 */
package com.lanmelix.core.network;

import com.android.volley.Request;

import java.util.Map;

import org.json.JSONObject;

public class GetRequestWithJsonResponse extends RequestWrapper<JSONObject> {
    public GetRequestWithJsonResponse(final String url, final NetworkCallback<JSONObject> callback) {
        this(url, callback, false);
    }

    public GetRequestWithJsonResponse(final String url, final NetworkCallback<JSONObject> callback, final boolean decompress) {
        // Passes null as the body, so the GET sends no payload.
        super(new CompressedJsonRequest(Request.Method.GET, url, null, decompress, false, callback));
    }

    /**
     * Takes the value before the name; the value is stored under name.
     */
    public void addRequestHeader(String value, String name) {
        Request<JSONObject> request = getWrappedRequest();
        if (request instanceof SimpleGenericRequest)
            ((SimpleGenericRequest) request).addRequestHeader(value, name);
    }

    public void setRequestHeaders(Map<String, String> map) {
        Request<JSONObject> request = getWrappedRequest();
        if (request instanceof SimpleGenericRequest)
            ((SimpleGenericRequest) request).setRequestHeaders(map);
    }
}
