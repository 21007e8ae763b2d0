/*
 * Fetches a URL with GET and delivers the body wrapped in ByteArrayWrapper. Volley calls
 * parseNetworkResponse on a worker thread. It first hands the headers to the callback, then
 * gunzips the body if asked, and attaches cache headers. handleResponse then passes the wrapper on
 * to the callback.
 */
package com.lanmelix.core.network;

import com.lanmelix.core.util.ByteArrayWrapper;
import com.lanmelix.core.util.CompressionLibrary;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A GET request whose response body is handed over as bytes, gunzipped first when asked to.
 */
class ByteArrayRequest extends SimpleGenericRequest<ByteArrayWrapper> {
    private final boolean decompress;
    private final NetworkCallback<ByteArrayWrapper> callback;

    ByteArrayRequest(String url, boolean decompress, NetworkCallback<ByteArrayWrapper> callback) {
        super(Method.GET, url, null, callback);
        this.decompress = decompress;
        this.callback = callback;
    }

    @Override
    void handleResponse(ByteArrayWrapper response) {
        if (callback != null) {
            callback.onFinished(response);
        }
    }

    @Override
    protected Response<ByteArrayWrapper> parseNetworkResponse(NetworkResponse response) {
        if (callback != null) {
            callback.onHeaders(response.headers);
        }
        // With decompress false the raw bytes are passed on untouched; with it true the body must
        // be gzip data.
        byte[] data = decompress ? CompressionLibrary.decompressGzipToByteArray(response.data) : response.data;
        return Response.success(new ByteArrayWrapper(data), HttpHeaderParser.parseCacheHeaders(response));
    }
}
