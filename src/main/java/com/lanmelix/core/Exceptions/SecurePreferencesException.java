/*
 * Unchecked, so callers of the preferences code need not declare or catch it.
 */
package com.lanmelix.core.Exceptions;

/**
 * Thrown when secured preferences can't be built or read.
 */
public class SecurePreferencesException extends RuntimeException {
    public SecurePreferencesException(String message) {
        super(message);
    }
}
