/*
 * Describes a queued request by its wrapped request, body, content type, headers, cache key, tag,
 * retry policy, timeout and sequence. The setters return an IRequest so calls can be chained.
 * Cancellation is requested with cancelRequest and checked with isRequestCanceled.
 */
package com.lanmelix.core.network;

import com.lanmelix.core.async.ICallback;

import java.util.Map;

/**
 * A network request as the {@link INetworkManager} sees it.
 *
 * @param <T> the type of the parsed response
 * @param <P> the type of the wrapped request
 */
public interface IRequest<T, P> {
    void cancelRequest();

    P getRequest();

    byte[] getRequestBody();

    String getRequestBodyContentType();

    String getRequestCacheKey();

    Map<String, String> getRequestHeaders();

    int getRequestSequence();

    Object getRequestTag();

    int getRequestTrafficStatsTag();

    IRetryPolicy getRetryPolicy();

    int getTimeoutMs();

    boolean isRequestCanceled();

    void setErrorCallback(ICallback<Exception> callback);

    IRequest<T, P> setRequestRetryPolicy(IRetryPolicy retryPolicy);

    IRequest<T, P> setRequestSequence(int sequence);

    IRequest<T, P> setRequestShouldCache(boolean shouldCache);

    IRequest<T, P> setRequestTag(Object tag);

    boolean shouldCache();
}
