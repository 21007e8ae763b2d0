/*
 * Declares a typed key-value store built on boxed types, so values and defaults can be null, with
 * single-key removal and a full clear.
 */
package com.lanmelix.core.storage;

public interface ISharedPreferences {
    void clear();

    boolean containsKey(String key);

    Boolean getBoolean(String key, Boolean defValue);

    Double getDouble(String key, Double defValue);

    Integer getInt(String key, Integer defValue);

    Long getLong(String key, Long defValue);

    String getString(String key, String defValue);

    void putBoolean(String key, Boolean value);

    void putDouble(String key, Double value);

    void putInt(String key, Integer value);

    void putLong(String key, Long value);

    void putString(String key, String value);

    void removeValue(String key);
}
