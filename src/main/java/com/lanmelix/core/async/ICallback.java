/*
 * A generic one-method callback that receives the result of finished work.
 */
package com.lanmelix.core.async;

public interface ICallback<T> {
    void onFinished(T result);
}
