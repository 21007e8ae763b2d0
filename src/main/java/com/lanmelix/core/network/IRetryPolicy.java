/*
 * Exposes the Volley RetryPolicy that a request should use.
 */
package com.lanmelix.core.network;

import com.android.volley.RetryPolicy;

public interface IRetryPolicy {
    RetryPolicy getPolicy();
}
