/*
 * Declares a single method that returns an item's size as an int.
 */
package com.lanmelix.core.util;

/**
 * A value that knows its size, by which a cache weighs it.
 */
public interface ISizable {
    int sizeOf();
}
