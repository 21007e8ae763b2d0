/*
 * Declares a keyed cache contract whose put and remove may reject input with NullPointerException.
 */
package com.lanmelix.core.util;

public interface ICache<K, V> {
    void clearAll();

    V get(K key);

    void put(K key, V value) throws NullPointerException;

    V remove(K key) throws NullPointerException;

    int size();
}
