package com.lanmelix.core.network;

import com.strings.cipher.GridCipher;
import com.lanmelix.core.async.ICallback;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "NullableProblems", "Convert2Diamond"})
public abstract class SimpleGenericRequest<T> extends Request<T> {
    private static char[] CHAR_TABLE = {};
    private static char GRID_WIDTH = '\u0003';
    private final byte[] body;
    private Map<String, String> headers;
    private String contentType;
    private ICallback<Exception> errorCallback;

    SimpleGenericRequest(final int method, final String url, final byte[] body,
            final NetworkCallback<T> callback) {
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                if (callback != null) {
                    callback.onError(new BaseNetworkError(error));
                }
            }
        });
        this.body = body;
    }

    abstract void handleResponse(T response);

    @Override
    protected final void deliverResponse(final T response) {
        handleResponse(response);
    }

    @Override
    public String getBodyContentType() {
        if (contentType != null) {
            return contentType;
        } else {
            return super.getBodyContentType();
        }
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    protected VolleyError parseNetworkError(final VolleyError volleyError) {
        if (errorCallback != null) {
            errorCallback.onFinished(volleyError);
        }
        return super.parseNetworkError(volleyError);
    }

    protected void setErrorCallback(final ICallback<Exception> callback) {
        errorCallback = callback;
    }

    // Moves the encoded header out of the header map and keeps its value for getBodyContentType().
    private void extractContentType() {
        if (headers == null) {
            return;
        }
        if (headers.containsKey(decode("\0\0\0\0\0\0\0\0\0\0\0\0", 12, (byte) 76).intern())) {
            contentType = headers.get(decode("\0\0\0\0\0\0\0\0\0\0\0\0", 12, (byte) 76).intern());
            headers.remove(decode("\0\0\0\0\0\0\0\0\0\0\0\0", 12, (byte) 76).intern());
        }
    }

    public void addRequestHeader(String value, String name) {
        headers = getHeaders();
        headers.put(name, value);
        extractContentType();
    }

    public void setRequestHeaders(Map<String, String> map) {
        headers = getHeaders();
        headers.putAll(map);
        extractContentType();
    }

    @Override
    public Map<String, String> getHeaders() {
        if (headers == null) {
            try {
                final Map<String, String> defaultHeaders = super.getHeaders();
                headers = new HashMap<String, String>();
                headers.putAll(defaultHeaders);
            } catch (AuthFailureError ae) {
                return Collections.emptyMap();
            }
        }
        return headers;
    }

    // Decodes an encoded string constant pairwise through a character grid.
    private static String decode(String str, int length, byte offset) {
        char[] input = str != null ? str.toCharArray() : null;
        char[] table = CHAR_TABLE;
        char width = GRID_WIDTH;
        char[] output = new char[length];
        if (length % 2 != 0) {
            length--;
            output[length] = (char) (input[length] - offset);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = input[i];
                char second = input[i + 1];
                if (first == second) {
                    output[i] = (char) (first - offset);
                    output[i + 1] = (char) (second - offset);
                    continue;
                }
                int firstRow = GridCipher.row(first, width);
                int firstColumn = GridCipher.column(first, width);
                int secondRow = GridCipher.row(second, width);
                int secondColumn = GridCipher.column(second, width);
                if (firstColumn == secondColumn) {
                    int shiftedFirstRow = GridCipher.shift(firstRow, width);
                    int shiftedSecondRow = GridCipher.shift(secondRow, width);
                    int firstIndex = GridCipher.index(shiftedFirstRow, firstColumn, width);
                    int secondIndex = GridCipher.index(shiftedSecondRow, secondColumn, width);
                    output[i] = table[firstIndex];
                    output[i + 1] = table[secondIndex];
                    continue;
                }
                if (firstRow == secondRow) {
                    int shiftedFirstColumn = GridCipher.shift(firstColumn, width);
                    int shiftedSecondColumn = GridCipher.shift(secondColumn, width);
                    int firstIndex = GridCipher.index(firstRow, shiftedFirstColumn, width);
                    int secondIndex = GridCipher.index(secondRow, shiftedSecondColumn, width);
                    output[i] = table[firstIndex];
                    output[i + 1] = table[secondIndex];
                    continue;
                }
                int firstIndex = GridCipher.index(firstRow, secondColumn, width);
                int secondIndex = GridCipher.index(secondRow, firstColumn, width);
                output[i] = table[firstIndex];
                output[i + 1] = table[secondIndex];
            }
        }
        return new String(output);
    }
}
