package com.lanmelix.core.async;

/**
 * Called back with the outcome of an operation that either succeeds or not.
 */
public interface SuccessCallback<T> extends ICallback<T> {
}
