/*
 * Turns a Map into a JSONObject, using each key's toString and converting each value recursively
 * with wrap. Nested maps become objects, iterables become arrays, and strings, boxed primitives
 * and existing JSON values pass through unchanged. Other objects become their toString only when
 * their package name starts with a prefix decoded by decodeChars, and become null otherwise.
 */
package com.lanmelix.core.util;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    private static long mixKey = 5958637110949479431L;
    private static char[] charTable = {};

    /**
     * A null key throws NullPointerException at toString.
     */
    public static JSONObject toJSON(Map map)
            throws JSONException, OutOfMemoryError {
        JSONObject json = new JSONObject();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            // With org.json, putting a null value removes the key, so values that wrap turns into
            // null are left out.
            json.put(key.toString(), wrap(map.get(key)));
        }
        return json;
    }

    // Decodes an obfuscated string constant from the character table.
    private static String decodeChars(int offset, int length, char mask) {
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            // Multiplication binds first; at index 0 the product is 0, so the char is the table
            // entry XOR mask.
            chars[index] = (char) (charTable[offset + index] ^ mixKey * index ^ mask);
            index = index + 1;
        }
        return new String(chars);
    }

    private static Object wrap(Object value) {
        if (value == null) {

        } else if (value instanceof JSONArray || value instanceof JSONObject) {

        } else {
            // Catches objects that report equality with null, such as JSONObject.NULL, and returns
            // them as they are.
            if (value.equals(null)) {

            } else {
                try {
                    if (value instanceof Iterable) {
                        JSONArray array = new JSONArray();
                        Iterator iterator = ((Iterable) value).iterator();
                        while (iterator.hasNext()) {
                            // Each element is converted recursively, so nested lists and maps are
                            // handled at any depth.
                            array.put(wrap(iterator.next()));
                        }
                        value = array;
                    } else if (value instanceof Map) {
                        value = toJSON((Map) value);
                    } else if (value instanceof Boolean || value instanceof Byte || value instanceof Character || value instanceof Double || value instanceof Float || value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof String) {

                    } else {

                        Package valuePackage = value.getClass().getPackage();
                        // A class with no package is dropped to null.
                        if (valuePackage != null
                                && valuePackage.getName().startsWith(decodeChars(0, 5, '\000').intern())) {
                            value = value.toString();
                        } else {
                            value = null;
                        }
                    }
                } catch (Exception e) {
                    // Any Exception, including JSONException from nested conversion, turns the
                    // value into null.
                    value = null;
                }
            }
        }
        return value;
    }
}
