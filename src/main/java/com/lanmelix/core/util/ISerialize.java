/*
 * Declares two-way conversion between objects and byte arrays, failing with SerializeException or
 * NullPointerException.
 */
package com.lanmelix.core.util;

/**
 * Turns objects into bytes and back.
 *
 * @param <T> the type of the objects
 */
public interface ISerialize<T> {
    T fromBytes(byte[] src) throws NullPointerException, SerializeException;

    byte[] toBytes(T obj) throws NullPointerException, SerializeException;
}
