/*
 * Declares a capacity-limited store of items under string keys, ordered oldest first, where
 * validity comes from each item's isValid. remove and peek return items and put returns the new
 * key. silentRemove deletes without returning anything. replace stores an updated item under an
 * existing or given key.
 */
package com.lanmelix.core.io;

import com.lanmelix.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.util.Set;

/**
 * A folder of limited capacity holding items by key, oldest first.
 *
 * @param <T> the type of the stored items
 */
public interface IRestrictedFolder<T extends IRestrictedFolderItem> {
    /** Removes and returns the oldest valid item, or null. */
    T remove();

    T remove(T item);

    T remove(String key);

    /** Returns the oldest valid item without removing it, or null. */
    T peek() throws SerializeException;

    T peek(String key) throws SerializeException;

    /** Stores the item and returns its key, or null if it was not stored. */
    String put(T item);

    boolean contains(T item);

    boolean contains(String key);

    String getOldestKey();

    String getOldestValidKey() throws SerializeException;

    /**
     * Variants of remove that discard the removed item.
     */
    void silentRemove();

    void silentRemove(T item);

    void silentRemove(String key);

    String replace(T updated) throws FileNotFoundException, SerializeException;

    String replace(T updated, String key) throws FileNotFoundException, SerializeException;

    Set<String> validKeysSet();

    Set<String> keysSet();
}
