/*
 * Declares the single hook that takes a reported Throwable for handling.
 */
package com.lanmelix.core.Exceptions;

/**
 * Receives the exceptions passed to {@link CaughtExceptionManager}, on the manager's own thread.
 */
public interface ICaughtExceptionHandler {
    void handleException(Throwable throwable);
}
