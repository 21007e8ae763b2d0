/*
 * Declares saving, reading and deleting one stored object, plus the timestamp of its last save.
 */
package com.lanmelix.core.storage;

import com.lanmelix.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps one object in a store.
 *
 * @param <T> the type of the kept object
 */
public interface IPersistence<T> {
    void save(T content) throws NullPointerException, SerializeException, IOException;

    T read() throws FileNotFoundException, SerializeException;

    void delete();

    long lastSavedTimestamp();
}
