package com.lanmelix.core.async;

/**
 * The life cycle of an {@link AsyncTaskQueue}.
 */
enum QueueState {
    Created, Starting, Started, Quit
}
