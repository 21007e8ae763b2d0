/*
 * Stores a Volley policy and returns that same object from getPolicy, so any Volley policy can be
 * passed wherever an IRetryPolicy is expected.
 */
package com.lanmelix.core.network;

import com.android.volley.RetryPolicy;

/**
 * A Volley {@link RetryPolicy} exposed as an {@link IRetryPolicy}.
 *
 * @param <T> the type of the response of the requests it is set on
 */
public class RetryPolicyWrapper<T> implements IRetryPolicy {
    private final RetryPolicy policy;

    public RetryPolicyWrapper(RetryPolicy policy) {
        this.policy = policy;
    }

    @Override
    public RetryPolicy getPolicy() {
        return policy;
    }
}
