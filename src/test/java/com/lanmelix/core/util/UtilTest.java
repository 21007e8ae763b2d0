/*
 * Checks deflate and gzip round trips and their null handling. It also checks how JsonHelper turns
 * nested maps and lists into JSON, and that SerializeUtility round-trips a map while refusing
 * bytes or objects it cannot handle. Every check runs in memory.
 */
package com.lanmelix.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * The long run of 'a' makes the data compressible, and the trailing text keeps the round trip
     * from being trivially repetitive.
     */
    private static final byte[] DATA = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa bbbbbbbbbbbbbbbb".getBytes(StandardCharsets.UTF_8);

    @Test
    public void deflateAndGzipRoundTrip() {
        byte[] deflated = CompressionLibrary.compress(DATA);
        byte[] gzipped = CompressionLibrary.compressGzip(DATA);
        // The two formats must differ; gzip wraps its deflate stream in its own header and
        // trailer.
        assertFalse(Arrays.equals(deflated, gzipped));
        assertArrayEquals(DATA, CompressionLibrary.decompressToByteArray(deflated));
        assertArrayEquals(DATA, CompressionLibrary.decompressGzipToByteArray(gzipped));
        // The cast selects the byte[] overload; null in gives null out for both calls instead of
        // an exception.
        assertNull(CompressionLibrary.compress((byte[]) null));
        assertNull(CompressionLibrary.decompressGzipToByteArray(null));
    }

    @Test
    public void toJsonConvertsNestedMapsAndLists() throws Exception {
        // The same inner map appears both as a value and inside the list, so nesting is checked at
        // both levels.
        Map<String, Object> inner = new HashMap<>();
        inner.put("flag", true);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", "n");
        map.put("count", 3);
        map.put("ratio", 0.5);
        map.put("inner", inner);
        map.put("list", Arrays.asList(1, "two", inner));

        JSONObject json = JsonHelper.toJSON(map);

        assertEquals("n", json.getString("name"));
        assertEquals(3, json.getInt("count"));
        // A delta of 0 works because 0.5 is exact in binary.
        assertEquals(0.5, json.getDouble("ratio"), 0);
        assertEquals(true, json.getJSONObject("inner").getBoolean("flag"));
        JSONArray list = json.getJSONArray("list");
        assertEquals(1, list.getInt(0));
        assertEquals("two", list.getString(1));
        assertEquals(true, list.getJSONObject(2).getBoolean("flag"));
    }

    @Test
    public void serializeUtilityRoundTripsAndRefusesOtherBytes() throws Exception {
        SerializeUtility<HashMap<String, Integer>> utility = new SerializeUtility<>();
        HashMap<String, Integer> map = new HashMap<>();
        map.put("a", 1);
        assertEquals(map, utility.fromBytes(utility.toBytes(map)));
        try {
            // Plain text bytes hold no serialized object, so fromBytes must raise
            // SerializeException.
            utility.fromBytes(DATA);
            throw new AssertionError("read bytes that hold no object");
        } catch (SerializeException expected) {
        }
        try {
            // Object does not implement Serializable, so toBytes must fail with
            // SerializeException.
            new SerializeUtility<Object>().toBytes(new Object());
            throw new AssertionError("wrote an object that doesn't serialize");
        } catch (SerializeException expected) {
        }
        try {
            // Null input is refused with NullPointerException, not with SerializeException.
            utility.fromBytes(null);
            throw new AssertionError("read null");
        } catch (NullPointerException expected) {
        }
    }
}
