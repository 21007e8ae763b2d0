/*
 * Exposes what is known of a failed request: response body, headers, status code and network time
 * in milliseconds.
 */
package com.lanmelix.core.network;

import java.util.Map;

/**
 * A failed network request.
 *
 * @param <E> the type of the underlying error
 */
public interface INetworkError<E> {
    long getNetworkTimeMs();

    byte[] getResponseBody();

    Map<String, String> getResponseHeaders();

    /** The HTTP status code, or -1 when there was no response. */
    int getStatusCode();
}
