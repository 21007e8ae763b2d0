/*
 * Issues a GET request whose response reaches the callback as a ByteArrayWrapper, by handing a
 * ByteArrayRequest to RequestWrapper. The header methods forward to the wrapped request only when
 * it is a SimpleGenericRequest, and otherwise do nothing.
 */
package com.lanmelix.core.network;

import com.lanmelix.core.util.ByteArrayWrapper;
import com.android.volley.Request;

import java.util.Map;

public class GetRequestWithByteArrayResponse extends RequestWrapper<ByteArrayWrapper> {
    public GetRequestWithByteArrayResponse(final String url, final NetworkCallback<ByteArrayWrapper> callback) {
        // Leaves decompression off by default.
        this(url, callback, false);
    }

    public GetRequestWithByteArrayResponse(final String url, final NetworkCallback<ByteArrayWrapper> callback, final boolean decompress) {
        super(new ByteArrayRequest(url, decompress, callback));
    }

    /**
     * Takes the value before the name; the value is stored under name.
     */
    public void addRequestHeader(String value, String name) {
        Request<ByteArrayWrapper> request = getWrappedRequest();
        if (request instanceof SimpleGenericRequest)
            ((SimpleGenericRequest) request).addRequestHeader(value, name);
    }

    public void setRequestHeaders(Map<String, String> map) {
        Request<ByteArrayWrapper> request = getWrappedRequest();
        if (request instanceof SimpleGenericRequest)
            ((SimpleGenericRequest) request).setRequestHeaders(map);
    }
}
