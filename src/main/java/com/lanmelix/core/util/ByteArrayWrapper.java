/*
 * Wraps a byte array and hands back the same reference it was given, without copying it.
 */
package com.lanmelix.core.util;

/**
 * Holds a byte array.
 */
public class ByteArrayWrapper {
    private final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
