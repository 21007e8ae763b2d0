/*
 * Unchecked wrapper that keeps the underlying crypto or decoding failure as its cause.
 */
package com.lanmelix.core.Exceptions;

/**
 * Thrown when data can't be encrypted or decrypted.
 */
public class SecureUtilityException extends RuntimeException {
    public SecureUtilityException(Throwable cause) {
        super(cause);
    }
}
