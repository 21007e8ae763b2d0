/*
 * Declares notify and wait, with or without a millisecond timeout, for coordinating threads.
 */
package com.lanmelix.core.async;

public interface ISynchronized {
    void doNotify();

    void doWait();

    void doWait(long timeoutMilli);
}
