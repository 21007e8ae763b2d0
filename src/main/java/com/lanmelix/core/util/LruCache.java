/*
 * A size-bounded cache that evicts the least recently used entries. An access-ordered
 * LinkedHashMap keeps the least recently used entry at its head, and trimToSize removes entries
 * from there until the running size fits maxSize. put, get (through create) and remove keep that
 * running size current using sizeOf, which counts each entry as 1 unless a subclass overrides it,
 * so by default maxSize caps the entry count. The map and the counters change only under the
 * instance lock, while the create and entryRemoved hooks run outside it. The hit, miss, put,
 * create and eviction counters feed the accessor methods and toString.
 */
package com.lanmelix.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> implements ICache<K, V> {
    // Scramble counters: scrambleSeedA always stays even and scrambleSeedB odd,
    // so the guarded trap branches below never run.
    private static int scrambleSeedA = 0;
    private static int scrambleSeedB = 1;
    private static int decodeShift = 156;
    /**
     * Because the map is in access order, every get and put moves the entry to the tail, so the
     * head is always the next eviction candidate.
     */
    private final LinkedHashMap<K, V> map;
    private int createCount;
    private int evictionCount;
    private int hitCount;
    /**
     * The limit is compared against size, which is measured in sizeOf units, not against the
     * number of entries.
     */
    private int maxSize;
    private int missCount;
    private int putCount;
    /**
     * Running sum of safeSizeOf over all entries; it must stay in step with the map, or trimToSize
     * throws IllegalStateException.
     */
    private int size;

    public LruCache(int maxSize) {
        if (maxSize <= 0) {
            // A limit of zero or less is rejected, since with such a limit trimToSize would evict
            // every entry right after each put.
            throw new IllegalArgumentException(decodeString("\0\0\0\0\0\0\0\0\0\0\0\0", 1, 12, false, 236).intern());
        }
        this.maxSize = maxSize;
        // The third argument, true, selects access order instead of insertion order; the initial
        // capacity is 0 and the load factor is 0.75.
        this.map = new LinkedHashMap<>(0, 0.75f, true);
    }

    // Decodes an obfuscated string constant: shifts each char, rotates and optionally reverses.
    private static String decodeString(String encoded, int rotation, int length, boolean reverse, int offset) {
        Object source;
        if (encoded != null) {
            int i = scrambleSeedB + 35;
            scrambleSeedA = i % 128;
            source = encoded.toCharArray();
        } else {
            source = encoded;
        }
        char[] chars = (char[]) source;
        char[] shifted = new char[length];
        for (int index = 0; index < length; index++) {
            int i = scrambleSeedA + 1;
            scrambleSeedB = i % 128;
            // Each char gets the offset added and decodeShift subtracted, so the net shift is
            // offset minus decodeShift, wrapping within the 16-bit char range.
            shifted[index] = (char) (chars[index] + offset);
            shifted[index] -= decodeShift;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(shifted, 0, copy, 0, length);
            // These two copies rotate the array left by rotation places: with length 5 and
            // rotation 2, "abcde" becomes "cdeab".
            System.arraycopy(copy, 0, shifted, length - rotation, rotation);
            System.arraycopy(copy, rotation, shifted, 0, length - rotation);
            int i = scrambleSeedA + 109;
            scrambleSeedB = i % 128;
            if (i % 2 == 0) {
                ((LruCache) null).superHashCode();
            }
        }
        char[] result;
        // Reversal is applied after the rotation, so the two steps combine in that order.
        if (reverse) {
            result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = shifted[length - index - 1];
            }
        } else {
            result = shifted;
        }
        return new String(result);
    }

    /**
     * Every size change goes through here. For the total to balance, the same key and value must
     * give the same size when they are added and when they are removed; otherwise size drifts and
     * trimToSize throws.
     */
    private int safeSizeOf(K key, V value) {
        int i = scrambleSeedA + 109;
        scrambleSeedB = i % 128;
        int sizeOf;
        switch (i % 2 == 0 ? 0 : 1) {
            case 0:
                sizeOf = sizeOf(key, value);
                ((LruCache) null).superHashCode();
                break;
            default:
                sizeOf = sizeOf(key, value);
                break;
        }
        // A negative size is rejected because it would lower the running total when an entry is
        // added.
        if (sizeOf < 0) {
            throw new IllegalStateException(decodeString("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", 3, 15, false, 248).intern() + key + decodeString("\0", 1, 1, false, 217).intern() + value);
        }
        i = scrambleSeedA + 121;
        scrambleSeedB = i % 128;
        if (i % 2 == 0) {
            ((LruCache) null).superHashCode();
        }
        return sizeOf;
    }

    @Override
    public void clearAll() {
        int i = scrambleSeedA + 13;
        scrambleSeedB = i % 128;
        // Empties the cache through trimToSize(-1), so each entry is reported to entryRemoved as
        // evicted.
        evictAll();
        i = scrambleSeedB + 45;
        scrambleSeedA = i % 128;
        if (i % 2 != 0) {
            int trap = 18 / 0;
        }
    }

    /**
     * get calls this on a miss, outside the lock. Returning null, as the default does, means
     * nothing is created and get returns null.
     */
    protected V create(K key) {
        int i = scrambleSeedA + 97;
        scrambleSeedB = i % 128;
        i = scrambleSeedB + 113;
        scrambleSeedA = i % 128;
        if (i % 2 != 0) {
            ((LruCache) null).superHashCode();
        }
        return null;
    }

    /**
     * Each counter accessor reads under the instance lock, so it sees writes made by get, put and
     * trimToSize.
     */
    protected final synchronized int createCount() {
        int i = scrambleSeedB + 19;
        scrambleSeedA = i % 128;
        int count;
        switch (i % 2 != 0 ? 0 : 1) {
            case 1:
                count = this.createCount;
                break;
            default: {
                count = this.createCount;
                int length = ((Object[]) null).length;
                break;
            }
        }
        return count;
    }

    /**
     * Called outside the lock after each removal or replacement. evicted is true only when
     * trimToSize calls it, and newValue is the replacing value or null.
     */
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        int i = scrambleSeedB + 65;
        scrambleSeedA = i % 128;
        if (i % 2 != 0) {
            int trap = 54 / 0;
        }
    }

    protected final void evictAll() {
        int i = scrambleSeedA + 119;
        scrambleSeedB = i % 128;
        switch (i % 2 == 0 ? 1 : 0) {
            case 0:
                // -1 is below any size the checks allow, so the loop only stops once the map is
                // empty.
                trimToSize(-1);
                break;
            default:
                trimToSize(-1);
                ((LruCache) null).superHashCode();
                break;
        }
        i = scrambleSeedA + 47;
        scrambleSeedB = i % 128;
    }

    protected final synchronized int evictionCount() {
        int i = scrambleSeedB + 73;
        scrambleSeedA = i % 128;
        int count = this.evictionCount;
        i = scrambleSeedA + 57;
        scrambleSeedB = i % 128;
        return count;
    }

    @Override
    public final V get(K key) {
        V result = null;
        // A null key returns null here, whereas put and remove throw on null.
        if (key != null) {
            synchronized (this) {
                V mapValue = this.map.get(key);
                if (mapValue != null) {
                    this.hitCount++;
                    return mapValue;
                }
                this.missCount++;
            }
            // create runs without the lock, so another thread may store a value for the same key
            // before the block below runs.
            V createdValue = create(key);
            if (createdValue != null) {
                V oldValue;
                synchronized (this) {
                    this.createCount++;
                    // If a value appeared meanwhile, it is put back and the created value is
                    // dropped. size is not changed because the created value was never counted.
                    oldValue = this.map.put(key, createdValue);
                    if (oldValue != null) {
                        this.map.put(key, oldValue);
                    } else {
                        this.size += safeSizeOf(key, createdValue);
                    }
                }
                if (oldValue != null) {
                    // The dropped created value is reported as the old value, with the kept value
                    // as its replacement.
                    entryRemoved(false, key, createdValue, oldValue);
                    result = oldValue;
                } else {
                    // A trim is needed only when a new entry was actually added.
                    trimToSize(this.maxSize);
                    result = createdValue;
                }
            }
        }
        return result;
    }

    protected final synchronized int hitCount() {
        int i = scrambleSeedA + 41;
        scrambleSeedB = i % 128;
        int count;
        switch (i % 2 == 0 ? 0 : 1) {
            case 1:
                count = this.hitCount;
                break;
            default: {
                count = this.hitCount;
                int length = ((Object[]) null).length;
                break;
            }
        }
        i = scrambleSeedA + 95;
        scrambleSeedB = i % 128;
        if (i % 2 == 0) {
            int trap = 33 / 0;
        }
        return count;
    }

    protected final synchronized int maxSize() {
        int i = scrambleSeedB + 43;
        scrambleSeedA = i % 128;
        int value = this.maxSize;
        i = scrambleSeedB + 87;
        scrambleSeedA = i % 128;
        return value;
    }

    protected final synchronized int missCount() {
        int i = scrambleSeedB + 83;
        scrambleSeedA = i % 128;
        int count;
        switch (i % 2 != 0 ? 1 : 0) {
            case 1:
                count = this.missCount;
                ((LruCache) null).superHashCode();
                break;
            default:
                count = this.missCount;
                break;
        }
        return count;
    }

    @Override
    public final void put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException(decodeString("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", 4, 28, false, 243).intern());
        }
        V oldValue;
        synchronized (this) {
            this.putCount++;
            // The new size is added before the put and the old size is subtracted afterwards.
            // Replacing a size-1 entry with another size-1 entry gives +1 then -1, leaving size
            // unchanged.
            this.size += safeSizeOf(key, value);
            oldValue = this.map.put(key, value);
            if (oldValue != null) {
                this.size -= safeSizeOf(key, oldValue);
            }
        }
        if (oldValue != null) {
            entryRemoved(false, key, oldValue, value);
        }
        // The trim runs after the lock is released. The new entry sits at the tail, so older
        // entries are evicted first, and it is evicted itself only if it alone exceeds maxSize.
        trimToSize(this.maxSize);
    }

    protected final synchronized int putCount() {
        int i = scrambleSeedB + 5;
        scrambleSeedA = i % 128;
        int count = this.putCount;
        i = scrambleSeedB + 43;
        scrambleSeedA = i % 128;
        if (i % 2 != 0) {
            int trap = 7 / 0;
        }
        return count;
    }

    @Override
    public final V remove(K key) {
        V oldValue;
        if (key == null) {
            throw new NullPointerException(decodeString("\0\0\0\0\0\0\0\0\0\0\0", 1, 11, true, 243).intern());
        }
        synchronized (this) {
            oldValue = this.map.remove(key);
            if (oldValue != null) {
                this.size -= safeSizeOf(key, oldValue);
            }
        }
        if (oldValue != null) {
            // A removal is reported with evicted false and newValue null.
            entryRemoved(false, key, oldValue, null);
        }
        return oldValue;
    }

    @Override
    public final synchronized int size() {
        int i = scrambleSeedA + 79;
        scrambleSeedB = i % 128;
        int value = this.size;
        i = scrambleSeedA + 115;
        scrambleSeedB = i % 128;
        return value;
    }

    protected int sizeOf(K key, V value) {
        int i = scrambleSeedB + 63;
        scrambleSeedA = i % 128;
        i = scrambleSeedB + 45;
        scrambleSeedA = i % 128;
        if (i % 2 != 0) {
            int trap = 33 / 0;
        }
        return 1;
    }

    protected final synchronized Map<K, V> snapshot() {
        // The copy keeps the current order, least recently used first, and building it does not
        // change the cache's own order.
        LinkedHashMap<K, V> linkedHashMap = new LinkedHashMap<>(this.map);
        int i = scrambleSeedA + 55;
        scrambleSeedB = i % 128;
        return linkedHashMap;
    }

    @Override
    public final synchronized String toString() {
        int hitPercent;
        int accesses = this.hitCount + this.missCount;
        // With no accesses yet, the percentage is set to 0 instead of dividing by zero.
        if (accesses == 0) {
            hitPercent = 0;
        } else {
            int i = scrambleSeedA + 5;
            scrambleSeedB = i % 128;
            // Integer division truncates: 2 hits and 1 miss give 200 / 3 = 66.
            hitPercent = (this.hitCount * 100) / accesses;
            i = scrambleSeedA + 109;
            scrambleSeedB = i % 128;
        }
        return String.format(decodeString("", 5, 51, true, 244).intern(), this.maxSize, this.hitCount, this.missCount, hitPercent);
    }

    public void trimToSize(int maxSize) {
        while (true) {
            K key;
            V value;
            synchronized (this) {
                // A negative size, or a nonzero size with an empty map, means sizeOf gave
                // different results for the same entry at different times.
                if (this.size < 0 || (this.map.isEmpty() && this.size != 0)) {
                    throw new IllegalStateException(getClass().getName() + decodeString("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", 29, 44, true, 251).intern());
                }
                if (this.size <= maxSize || this.map.isEmpty()) {
                    return;
                }
                // The head of the access-ordered map is the least recently used entry.
                Map.Entry<K, V> firstEntry = this.map.entrySet().iterator().next();
                key = firstEntry.getKey();
                value = firstEntry.getValue();
                this.map.remove(key);
                this.size -= safeSizeOf(key, value);
                this.evictionCount++;
            }
            // The lock is released before each callback and taken again on the next loop pass, so
            // one entry is evicted per pass.
            entryRemoved(true, key, value, null);
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
