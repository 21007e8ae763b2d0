/*
 * Checks the encrypting wrapper around SharedPreferences by writing every supported type through
 * it and then inspecting the raw preferences underneath. putAndGetEveryType runs the same script
 * with key encryption off and then on, using a different preferences name each time so the two
 * runs never see each other's entries. The second test checks that null values and missing
 * constructor arguments are refused before anything is stored.
 */
package com.lanmelix.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmelix.core.Exceptions.SecurePreferencesException;
import com.lanmelix.core.security.SecureUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecuredPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void putAndGetEveryType(boolean encryptKeys) {
        // Including the flag gives "prefs-false" and "prefs-true", so each run starts from its own
        // empty store.
        String name = "prefs-" + encryptKeys;
        SecuredPreferences preferences = new SecuredPreferences(context, name, new SecureUtility("key"), encryptKeys);
        preferences.putString("s", "text");
        preferences.putBoolean("b", true);
        preferences.putInt("i", 42);
        // 1L << 40 is outside the int range, so this also checks that longs are not truncated.
        preferences.putLong("l", 1L << 40);
        preferences.putDouble("d", 2.5);

        assertEquals("text", preferences.getString("s", null));
        assertEquals(Boolean.TRUE, preferences.getBoolean("b", false));
        assertEquals(Integer.valueOf(42), preferences.getInt("i", 0));
        assertEquals(Long.valueOf(1L << 40), preferences.getLong("l", 0L));
        assertEquals(Double.valueOf(2.5), preferences.getDouble("d", 0.0));
        assertEquals("default", preferences.getString("missing", "default"));

        Map<String, ?> stored = context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
        // One raw entry per put, whichever key mode is used.
        assertEquals(5, stored.size());
        // With plain keys the raw map holds "s" as a key; with encrypted keys it must not.
        assertEquals(!encryptKeys, stored.containsKey("s"));
        for (Object value : stored.values()) {
            // No raw value may equal the plaintext "text", "42" or "true", so values are encrypted
            // in both key modes.
            assertFalse(value.equals("text") || value.equals("42") || value.equals("true"));
        }

        assertTrue(preferences.containsKey("i"));
        preferences.removeValue("i");
        assertFalse(preferences.containsKey("i"));
        // After removal the default 7 comes back, not the old 42.
        assertEquals(Integer.valueOf(7), preferences.getInt("i", 7));
        preferences.clear();
        assertFalse(preferences.containsKey("s"));
    }

    @Test
    public void valuesRoundTripEncryptedWithPlainAndEncryptedKeys() {
        putAndGetEveryType(false);
        putAndGetEveryType(true);
    }

    @Test
    public void nullValuesAndMissingArgumentsAreRefused() {
        SharedPreferences shared = context.getSharedPreferences("raw", Context.MODE_PRIVATE);
        SecuredPreferences preferences = new SecuredPreferences(shared, new SecureUtility("key"), true);
        try {
            preferences.putString("s", null);
            throw new AssertionError("stored null");
        } catch (NullPointerException expected) {
        }
        // The refused put must leave the underlying preferences empty.
        assertTrue(shared.getAll().isEmpty());
        // Each row leaves out exactly one of context, name or SecureUtility, and every one must
        // throw SecurePreferencesException.
        for (Object[] arguments : new Object[][]{{null, "n", new SecureUtility("k")}, {context, null, new SecureUtility("k")}, {context, "n", null}}) {
            try {
                new SecuredPreferences((Context) arguments[0], (String) arguments[1], (SecureUtility) arguments[2], false);
                throw new AssertionError("built without an argument");
            } catch (SecurePreferencesException expected) {
            }
        }
    }
}
