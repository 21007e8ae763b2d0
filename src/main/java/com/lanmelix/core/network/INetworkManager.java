/*
 * Declares a request queue's lifecycle: start it with a context, optionally with a callback for
 * when it is ready. Requests are queued with an optional tag, canceled by tag, and the queue is
 * stopped.
 */
package com.lanmelix.core.network;

import android.content.Context;

import com.lanmelix.core.async.SuccessCallback;
import com.android.volley.Request;

public interface INetworkManager {
    <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> request);

    <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> request, String tag);

    void cancelPendingRequests(String tag);

    boolean isStarted();

    void start(Context context) throws NullPointerException;

    void start(Context context, SuccessCallback<Boolean> doneCallback) throws NullPointerException;

    void stop();
}
