/*
 * Holds one queued JSON request with its url, payload, retry counters, creation time and expiry,
 * and decides through isValid whether it may still be sent. The constructors chain down to the
 * five-argument one, which fills in a default creation time and a default retry limit. Most
 * methods also advance two static counters shared by every instance. Serialization uses the
 * default field format, and any I/O failure goes through decodeString before the original
 * exception is rethrown.
 */
package com.lanmelix.core.io;

import com.lanmelix.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A queued request: the target url, its JSON payload, the number of retries made so far, the
 * maximum number of retries, the creation timestamp and the expiry time.
 */
public class JsonRequestItem implements IRestrictedFolderItem {

    /**
     * stateCounter and lastState are shared by all instances. Each update sets one to (the other
     * plus a constant) % 128, so both stay in 0..127, and the parity of the sum picks a switch
     * branch. Example: getUrl with lastState 1 computes 1+17=18, so stateCounter becomes 18.
     */
    private static int stateCounter = 0;
    private static int lastState = 1;
    /**
     * These four fields are read only by decodeString. useReverseDecode is checked first and
     * chooses the byte-based path.
     */
    private static char[] decodeTable = new char[]{};
    private static boolean useIndexedDecode = true;
    private static int decodeOffset = 27;
    private static boolean useReverseDecode = true;

    static {
        // Runs once when the class loads. It creates a Logger and sets lastState from 0+107,
        // giving 107 % 128 = 107.
        new Logger();
        int i = stateCounter + 107;
        lastState = i % 128;
        switch (i % 2 == 0 ? 25 : 96) {
            case 25:
                Object obj = null;

                obj.hashCode();
                break;
            default:
                break;
        }
    }

    private String url;
    private String jsonData;
    /**
     * Starts at 0 in the constructor, and only increaseNumberOfRetries raises it.
     */
    private int numberOfRetries;
    /**
     * In isValid, a value of zero or below means the number of retries is not limited.
     */
    private int maxRetries;
    private long timestamp;
    /**
     * An absolute time in epoch milliseconds, compared directly against System.currentTimeMillis
     * rather than added to timestamp.
     */
    private long expiryTime;

    /**
     * Stamps the creation time from the current clock, then chains to the constructor that applies
     * a default limit of 5 retries.
     */
    public JsonRequestItem(String url, String jsonData, long expiryTime) {
        this(url, jsonData, System.currentTimeMillis(), expiryTime);

    }

    public JsonRequestItem(String url, String jsonData, long timestamp, long expiryTime) {
        this(url, jsonData, timestamp, expiryTime, 5);
    }

    /**
     * The constructor at the end of the chain; it checks no argument, so a null url or payload, or
     * an expiry before timestamp, is stored as given.
     */
    public JsonRequestItem(String url, String jsonData, long timestamp, long expiryTime,
                           int maxRetries) {
        this.url = url;
        this.jsonData = jsonData;
        numberOfRetries = 0;
        this.timestamp = timestamp;
        this.expiryTime = expiryTime;
        this.maxRetries = maxRetries;
    }

    @Override
    public long getItemTimestamp() {
        int i = lastState + 67;
        stateCounter = i % 128;

        long l = this.timestamp;
        int i2 = lastState + 113;
        stateCounter = i2 % 128;
        switch (i2 % 2 == 0 ? 45 : 43) {
            case 45:
                return l;
            default:
                Object obj = null;

                obj.hashCode();
                return l;
        }
    }

    public String getJsonData() {
        int i = stateCounter + 71;
        lastState = i % 128;
        switch (i % 2 == 0 ? (char) 0 : 'X') {
            case 'X':
                return jsonData;
            default:
                String str = jsonData;
                Object obj = null;

                obj.hashCode();
                return str;
        }
    }

    public int getNumberOfRetries() {
        int i = stateCounter + 61;
        lastState = i % 128;

        switch (i % 2 == 0 ? (char) 'G' : (char) 31) {
            case 31:
                break;
            default:
                int i2 = numberOfRetries;
                Object obj = null;

                obj.hashCode();
                return i2;
        }
        return numberOfRetries;
    }

    /**
     * Returns the stored url unchanged; the two counter updates around it do not affect the
     * result.
     */
    public String getUrl() {
        int i = lastState + 17;
        stateCounter = i % 128;

        String str = url;
        int i2 = lastState + 29;
        stateCounter = i2 % 128;

        return str;
    }

    /**
     * Increments first and returns the new count, for example 0 becomes 1. The limit is not
     * checked here; isValid enforces it.
     */
    public int increaseNumberOfRetries() {
        int i = lastState + 79;
        stateCounter = i % 128;

        int i2 = numberOfRetries + 1;
        numberOfRetries = i2;
        int i3 = stateCounter + 73;
        lastState = i3 % 128;
        switch (i3 % 2 == 0 ? (char) 0 : (char) 3) {
            case 0:
                Object obj = null;

                obj.hashCode();
            default:
        }
        return i2;
    }

    @Override
    public boolean isValid() {

        // Returns false ('?') once expiryTime is not later than now. Otherwise it produces 'S'
        // only when a positive maxRetries has been reached. Example: maxRetries 5 with 5 retries
        // gives 'S', then the inner test below returns false. With 4 retries the inner test yields
        // 0 and the method returns true.
        switch ((expiryTime > System.currentTimeMillis() ? 'V' : '?') == '?' ? '?' :
                (maxRetries <= 0 ||
                        maxRetries > numberOfRetries ? (char) 0 : 'S')) {
            case '?':
                return false;
            default:
                int i = lastState + 63;
                stateCounter = i % 128;

                // Repeats the retry-limit test: a count at or above a positive maxRetries returns
                // false, and any other count continues toward true.
                switch ((maxRetries <= 0 ||
                        maxRetries > numberOfRetries ? (char) 0 : 'F') != 0 ? (char) 2 : (char) 0) {
                    case 2:
                        return false;
                    default:
                        int i2 = lastState + 81;
                        stateCounter = i2 % 128;

                        boolean z = true;
                        int i3 = lastState + 75;
                        stateCounter = i3 % 128;
                        switch (i3 % 2 == 0 ? (char) 0 : (char) 'Q') {
                            case 0:
                                return z;
                            default:
                                Object obj = null;

                                obj.hashCode();
                                return z;
                        }
                }
        }
    }

    /**
     * Restores all non-transient fields through defaultReadObject. On IOException or
     * ClassNotFoundException it calls decodeString and then rethrows the same exception object.
     */
    private void readObject(ObjectInputStream objectInputStream) throws IOException,
            ClassNotFoundException {
        int i = stateCounter + 3;
        lastState = i % 128;
        try {
            objectInputStream.defaultReadObject();
        } catch (IOException e) {
            decodeString(null, 127, null, "").intern();
            throw e;
        } catch (ClassNotFoundException e2) {
            decodeString(null, 127, null, "").intern();
            throw e2;
        }
        int i2 = lastState + 11;
        stateCounter = i2 % 128;

        switch (i2 % 2 != 0 ? '?' : 'c') {
            case 'c':
                return;
            default:
                Object obj = null;

                obj.hashCode();
        }
    }

    /**
     * The parity of stateCounter+29 chooses between two branches. Each branch writes the fields
     * with defaultWriteObject, and an IOException is passed through decodeString and rethrown
     * unchanged.
     */
    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        int i = stateCounter + 29;
        lastState = i % 128;
        switch (i % 2 == 0 ? 'C' : (char) 31) {
            case 'C':
                try {
                    objectOutputStream.defaultWriteObject();
                    int i2 = 69 / 0;
                    break;
                } catch (IOException e) {
                    decodeString(null, 127, null, "").intern();
                    throw e;
                }
            case 31:
                try {
                    objectOutputStream.defaultWriteObject();
                    break;
                } catch (IOException e2) {
                    decodeString(null, 127, null, "").intern();
                    throw e2;
                }
        }
        int i3 = lastState + 75;
        stateCounter = i3 % 128;
    }

    /**
     * Builds a string by walking the given input backwards and mapping each code through
     * decodeTable, shifted by the index and decodeOffset.
     */
    private static String decodeString(String str, int index, int[] codes, String temp_field) {
        // The output has the same length as the chosen input, and output position p is built from
        // input position length-1-p. Example: with length 3, position 0 reads element 2.
        try {
            int position = 0;
            byte[] bytes = temp_field != null ? temp_field.getBytes("") : null;
            char[] charArray = str != null ? str.toCharArray() : null;
            char[] table = decodeTable;
            int offset = decodeOffset;
            String str2;
            if (useReverseDecode) {
                // Byte path: each byte plus index selects a decodeTable entry, and decodeOffset is
                // subtracted from that entry to give the char.
                int length = bytes.length;
                char[] decoded = new char[length];
                for (; position < length; position++) {
                    decoded[position] = (char) (table[bytes[length - 1 - position] + index] - offset);
                }
                str2 = new String(decoded);
            } else {
                if (!useIndexedDecode) {
                    // Used only when both useReverseDecode and useIndexedDecode are false. In this
                    // path the counters are advanced on every loop step, and their parity decides
                    // how each code is mapped.
                    int length = codes.length;
                    char[] decoded = new char[length];
                    int codePosition = 0;
                    while (codePosition < length) {
                        int state = lastState + 83;
                        stateCounter = state % 128;
                        if (state % 2 != 0) {
                            decoded[codePosition] =
                                    (char) (table[codes[(length >> 0) / codePosition] / index] >> offset);
                            codePosition += 93;
                        } else {
                            decoded[codePosition] =
                                    (char) (table[codes[length - 1 - codePosition] - index] - offset);
                            codePosition++;
                        }
                    }
                    return new String(decoded);
                }
                // Char path: the same reverse walk as the byte path, but index is subtracted from
                // each char before the table lookup.
                int length = charArray.length;
                char[] decoded = new char[length];
                int state = lastState + 109;
                stateCounter = state % 128;
                for (; position < length; position++) {
                    decoded[position] = (char) (table[charArray[length - 1 - position] - index] - offset);
                }
                str2 = new String(decoded);
            }
            return str2;
        } catch (Throwable thrown) {
            // Every failure, checked ones included, leaves this method as the original throwable.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows the given throwable unchanged without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
