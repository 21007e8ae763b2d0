/*
 * Adapts a Volley error to the INetworkError interface, so callers can read the status code,
 * response body, headers and network time without handling Volley types. Each accessor reads from
 * the error's networkResponse. When there is no error or no response, body and headers come back
 * null and the status code comes back -1. createParseError builds an instance around a fresh
 * ParseError.
 */
package com.lanmelix.core.network;

import com.strings.cipher.CharCipher;
import com.lanmelix.core.log.Logger;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;

import java.util.Map;

public class BaseNetworkError implements INetworkError<VolleyError> {
    private static final long STRING_KEY = 3325097921498464568L;
    /**
     * The wrapped error, which the constructor stores as given; getException hands it back
     * unchanged, including null.
     */
    private final VolleyError error;

    static {
        new Logger();
    }

    public BaseNetworkError(VolleyError error) {
        this.error = error;
    }

    public Exception getException() {
        return error;
    }

    @Override
    public long getNetworkTimeMs() {
        return error.getNetworkTimeMs();
    }

    @Override
    public byte[] getResponseBody() {
        // Returns null rather than an empty array when there is no error or the failure carried no
        // server response.
        return (error == null || error.networkResponse == null) ? null : error.networkResponse.data;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return (error != null && error.networkResponse != null) ? error.networkResponse.headers : null;
    }

    @Override
    public int getStatusCode() {
        // -1 means "no HTTP status": a 404 reply returns 404, while an error that has no
        // networkResponse returns -1.
        try {
            if (error == null) {
                return -1;
            }
            if (error.networkResponse == null) {
                return -1;
            }
            return error.networkResponse.statusCode;
        } catch (Throwable th) {
            decode("").intern();
        }
        return -1;
    }

    /**
     * A new ParseError has no network response, so the resulting status code is -1 and the body
     * and headers are null.
     */
    public static INetworkError createParseError() {
        return new BaseNetworkError(new ParseError());
    }

    // Decodes an encoded string constant; the first four decoded chars act as the key block.
    private static String decode(String str) {
        char[] input = (str != null) ? str.toCharArray() : null;
        char[] decoded = CharCipher.transform(STRING_KEY, input);
        for (int i = 4; i < decoded.length; i++) {
            decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * STRING_KEY);
        }
        return new String(decoded, 4, decoded.length - 4);
    }
}
