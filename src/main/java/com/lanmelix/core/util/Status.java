/*
 * Lists a task's states from creation through running to success or error.
 */
package com.lanmelix.core.util;

/**
 * The status of a task.
 */
public enum Status {
    Initialize, Pending, Running, FinishedSuccessfully, FinishedWithError
}
