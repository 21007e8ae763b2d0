/*
 * Checked exception that wraps the cause of a failed conversion to or from bytes.
 */
package com.lanmelix.core.util;

/**
 * Thrown when an object can't be turned into bytes or back.
 */
public class SerializeException extends Exception {
    public SerializeException(Throwable cause) {
        super(cause);
    }
}
