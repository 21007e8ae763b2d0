/*
 * Checks LRU eviction by size, the hit, miss, put and eviction counters, and argument checks on
 * LruCache. It also checks that SecuredCache returns values intact and evicts by each value's own
 * reported size. The numeric assertions depend on the exact order of puts and gets, because every
 * get changes which entry is least recently used.
 */
package com.lanmelix.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Serializable and reports its text length as its size, so SecuredCache can both store it and
     * weigh it.
     */
    static class Blob implements ISizable, Serializable {
        final String text;

        Blob(String text) {
            this.text = text;
        }

        @Override
        public int sizeOf() {
            return text.length();
        }
    }

    @Test
    public void lruCacheEvictsTheLeastRecentlyUsedBySizeAndCounts() {
        // Each entry weighs its string length, so a capacity of 6 holds three two-character
        // values.
        LruCache<String, String> cache = new LruCache<String, String>(6) {
            @Override
            protected int sizeOf(String key, String value) {
                return value.length();
            }
        };
        cache.put("a", "11");
        cache.put("b", "22");
        cache.put("c", "33");
        // Reading "a" makes it the most recently used, so the next eviction takes "b" instead.
        assertEquals("11", cache.get("a"));
        // Adding "d" brings the total to 2+2+2+1 = 7 > 6, so "b" is evicted and a, c, d remain at
        // 2+2+1 = 5.
        cache.put("d", "4");
        assertNull(cache.get("b"));
        assertEquals(5, cache.size());
        // Replacing "a" with a four-character value gives 4+2+1 = 7, so "c", now the least
        // recently used, is evicted and the size returns to 5.
        cache.put("a", "1111");
        assertNull(cache.get("c"));
        assertEquals("1111", cache.get("a"));
        assertEquals(5, cache.size());

        // Hits are the two reads of "a", misses are the reads of "b" and "c", puts include the
        // replacement of "a", and there were two evictions.
        assertEquals(2, cache.hitCount());
        assertEquals(2, cache.missCount());
        assertEquals(5, cache.putCount());
        assertEquals(2, cache.evictionCount());

        assertEquals("4", cache.remove("d"));
        // Removing "d" subtracts its size of 1 from 5.
        assertEquals(4, cache.size());
        cache.clearAll();
        assertEquals(0, cache.size());
        assertNull(cache.get("a"));
    }

    @Test
    public void lruCacheRefusesNullsANonPositiveSizeAndNegativeEntrySizes() {
        LruCache<String, String> cache = new LruCache<String, String>(4) {
            @Override
            protected int sizeOf(String key, String value) {
                // An empty value reports size -1, which put must reject with
                // IllegalStateException.
                return value.isEmpty() ? -1 : 1;
            }
        };
        assertThrows(NullPointerException.class, () -> cache.put(null, "v"));
        assertThrows(NullPointerException.class, () -> cache.put("k", null));
        assertThrows(NullPointerException.class, () -> cache.remove(null));
        assertThrows(IllegalStateException.class, () -> cache.put("k", ""));
        assertThrows(IllegalArgumentException.class, () -> new LruCache<String, String>(0));
    }

    @Test
    public void securedCacheKeepsValuesEncryptedAndEvictsBySize() {
        // Capacity 10 fits two four-character blobs but not three.
        SecuredCache<Blob> cache = new SecuredCache<>(10, "key");
        cache.put("a", new Blob("aaaa"));
        cache.put("b", new Blob("bbbb"));
        assertEquals("aaaa", cache.get("a").text);
        assertEquals(8, cache.size());
        // 4+4+4 = 12 > 10, so "b" is evicted, because "a" was read more recently.
        cache.put("c", new Blob("cccc"));
        assertNull(cache.get("b"));
        assertEquals(8, cache.size());
        assertEquals("cccc", cache.remove("c").text);
        assertNull(cache.get("c"));
        // Removing an absent key returns null instead of throwing.
        assertNull(cache.remove("c"));
        try {
            cache.put(null, new Blob("x"));
            throw new AssertionError("put a null key");
        } catch (NullPointerException expected) {
        }
        cache.clearAll();
        assertEquals(0, cache.size());
    }
}
