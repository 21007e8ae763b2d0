/*
 * Issues a POST request that sends postData and delivers the JSON response to the callback through
 * a wrapped CompressedJsonRequest. Flags choose whether the body is compressed and the response
 * decompressed. The header methods forward only when the wrapped request is a
 * SimpleGenericRequest.
 */
package com.lanmelix.core.network;

import com.android.volley.Request;

import java.util.Map;

import org.json.JSONObject;

public class PostRequestWithJsonResponse extends RequestWrapper<JSONObject> {
    public PostRequestWithJsonResponse(final String url, final byte[] postData,
            final NetworkCallback<JSONObject> callback) {
        // Sends postData uncompressed and leaves the response as received.
        this(url, postData, false, false, callback);
    }

    public PostRequestWithJsonResponse(final String url, final byte[] postData,
            final boolean compressPostData, final boolean decompressResponse,
            final NetworkCallback<JSONObject> callback) {
        super(new CompressedJsonRequest(Request.Method.POST, url, postData, compressPostData, decompressResponse, callback));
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
