/*
 * onHeaders can come before onFinished, because the request classes pass headers on while parsing
 * the body.
 */
package com.lanmelix.core.network;

import java.util.Map;

/**
 * Receives the outcome of a network request.
 *
 * @param <T> the type of the parsed response
 */
public interface NetworkCallback<T> {
    void onFinished(T result);

    void onError(INetworkError error);

    void onHeaders(Map<String, String> headers);
}
