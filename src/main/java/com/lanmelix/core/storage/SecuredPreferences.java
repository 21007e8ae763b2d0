/*
 * Stores typed values in an Android SharedPreferences file. On write, each value is turned into a
 * string and encrypted through an ISecureUtility; on read, it is decrypted and parsed back. When
 * encryptKeys is set, every public method first replaces the caller's key with its encrypted form,
 * so a write and a later read meet only if encrypting the same key gives the same text each time.
 * Writers reject null values and go through putEncrypted. Readers check presence, decrypt and
 * parse, report failures to CaughtExceptionManager, and either rethrow or fall back to the
 * default.
 */
package com.lanmelix.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.Exceptions.SecurePreferencesException;
import com.lanmelix.core.log.Logger;
import com.lanmelix.core.security.ISecureUtility;
import com.lanmelix.core.security.SecureUtility;

public class SecuredPreferences implements ISharedPreferences {
    private static long stringKey;
    private static char[] stringData;
    private final ISecureUtility secureUtility;
    private final SharedPreferences mPreferences;
    /**
     * When true, key names are stored as ciphertext, and containsKey, the getters, the putters and
     * removeValue all encrypt the key before using it.
     */
    private final boolean encryptKeys;

    static {
        stringKey = -7059193103850001721L;
        stringData = new char[591];
        new Logger();
    }

    /**
     * Throws SecurePreferencesException if any of the three object arguments is null, before the
     * file is opened; MODE_PRIVATE limits the file to the calling app.
     */
    public SecuredPreferences(Context context, String storageFileName, ISecureUtility secureUtility, boolean encryptKeys) {
        if (context == null || secureUtility == null || storageFileName == null)
            throw new SecurePreferencesException(decode(0, 14, '\u7ebe').intern());
        this.mPreferences = context.getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
        this.secureUtility = secureUtility;
        this.encryptKeys = encryptKeys;
    }

    /**
     * Takes an already opened SharedPreferences and checks nothing, so callers must pass non-null
     * arguments here.
     */
    public SecuredPreferences(SharedPreferences mPreferences, SecureUtility secureUtility, boolean encryptKeys) {
        this.mPreferences = mPreferences;
        this.secureUtility = secureUtility;
        this.encryptKeys = encryptKeys;
    }

    // Decodes a string of the given length from the packed character table.
    private static String decode(int offset, int length, char mask) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // The XOR chain is evaluated as a long, because index * stringKey is a long, and the
            // cast keeps only its low 16 bits.
            chars[index] = (char) (stringData[offset + index] ^ index * stringKey ^ mask);
        }
        return new String(chars);
    }

    // Stores the value encrypted under the given (already prepared) key.
    private void putEncrypted(String key, String value) throws SecurePreferencesException {
        String encryptedValue = secureUtility.encrypt(value);
        // commit writes synchronously, so the value is persisted before the method returns.
        mPreferences.edit().putString(key, encryptedValue).commit();
    }

    @Override
    public void clear() {
        decode(523, 68, '\0').intern();
        // Removes every entry in the file, including entries not written through this class, so no
        // key encryption is needed.
        mPreferences.edit().clear().commit();
    }

    @Override
    public boolean containsKey(String key) {
        if (encryptKeys) {
            // A plaintext key written while encryptKeys was false is not found here once keys are
            // encrypted, because only the ciphertext name is looked up.
            key = secureUtility.encrypt(key);
        }
        return mPreferences.contains(key);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defValue) throws SecurePreferencesException {
        decode(333, 38, '\ubbd7').intern();
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        if (mPreferences.contains(key)) {
            // This read sits outside the try, so a non-string value stored under the key raises
            // ClassCastException straight to the caller.
            String encryptedValue = mPreferences.getString(key, String.valueOf(defValue));
            try {
                // Boolean.valueOf never fails on text; anything other than "true", ignoring case,
                // yields false.
                defValue = Boolean.valueOf(secureUtility.decrypt(encryptedValue));
            }
            catch (SecurePreferencesException | NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decode(371, 28, '\ueaac').intern();
                throw e;
            }
            catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decode(371, 28, '\ueaac').intern();
            }
        }
        return defValue;
    }

    @Override
    public Double getDouble(String key, Double defValue) throws SecurePreferencesException {
        decode(459, 37, '\0').intern();
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        if (mPreferences.contains(key)) {
            String encryptedValue = mPreferences.getString(key, String.valueOf(defValue));
            try {
                // A decrypted "2.5" yields 2.5; a decrypted "abc" raises NumberFormatException,
                // which the Throwable branch swallows, so the caller gets defValue.
                defValue = Double.valueOf(secureUtility.decrypt(encryptedValue));
            }
            catch (SecurePreferencesException | NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decode(496, 27, '\0').intern();
                throw e;
            }
            catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decode(496, 27, '\0').intern();
            }
        }
        return defValue;
    }

    @Override
    public Integer getInt(String key, Integer defValue) throws SecurePreferencesException {
        decode(275, 34, '\uf744').intern();
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        if (mPreferences.contains(key)) {
            String encryptedValue = mPreferences.getString(key, String.valueOf(defValue));
            try {
                // A decrypted "12" yields 12, but "12.0", for example from a value written by
                // putDouble, fails to parse and returns defValue.
                defValue = Integer.valueOf(secureUtility.decrypt(encryptedValue));
            }
            catch (SecurePreferencesException | NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decode(309, 24, '\0').intern();
                throw e;
            }
            catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decode(309, 24, '\0').intern();
            }
        }
        return defValue;
    }

    @Override
    public Long getLong(String key, Long defValue) throws SecurePreferencesException {
        decode(399, 35, '\0').intern();
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        if (mPreferences.contains(key)) {
            String encryptedValue = mPreferences.getString(key, String.valueOf(defValue));
            try {
                // A decrypted "9000000000" parses here, but the same text read through getInt
                // overflows the int range and returns that method's default.
                defValue = Long.valueOf(secureUtility.decrypt(encryptedValue));
            }
            catch (SecurePreferencesException | NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decode(434, 25, '\u7117').intern();
                throw e;
            }
            catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decode(434, 25, '\u7117').intern();
            }
        }
        return defValue;
    }

    @Override
    public String getString(String key, String defValue) throws SecurePreferencesException {
        decode(211, 37, '\u2ad6').intern();
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        if (mPreferences.contains(key)) {
            String encryptedValue = mPreferences.getString(key, defValue);
            try {
                // No parsing follows, so only decryption failures can reach the catch blocks.
                defValue = secureUtility.decrypt(encryptedValue);
            }
            catch (SecurePreferencesException | NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decode(248, 27, '\0').intern();
                throw e;
            }
            catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decode(248, 27, '\0').intern();
            }
        }
        return defValue;
    }

    @Override
    public void putBoolean(String key, Boolean value) throws NullPointerException {
        decode(101, 38, '\u6121').intern();
        // The null check runs before key encryption and before any write, so a rejected call
        // leaves the file untouched.
        if (value == null) throw new NullPointerException(decode(45, 22, '\ude8a').intern());
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        // true is stored as the encrypted form of "true", which getBoolean turns back into
        // Boolean.TRUE.
        putEncrypted(key, String.valueOf(value));
    }

    @Override
    public void putDouble(String key, Double value) throws NullPointerException {
        decode(174, 37, '\ub6f2').intern();
        if (value == null) throw new NullPointerException(decode(45, 22, '\ude8a').intern());
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        // For example, 1.5 becomes "1.5" before encryption, which getDouble parses back to 1.5.
        putEncrypted(key, String.valueOf(value));
    }

    @Override
    public void putInt(String key, Integer value) throws NullPointerException {
        decode(67, 34, '\0').intern();
        if (value == null) throw new NullPointerException(decode(45, 22, '\ude8a').intern());
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        putEncrypted(key, String.valueOf(value));
    }

    @Override
    public void putLong(String key, Long value) throws NullPointerException {
        decode(139, 35, '\0').intern();
        if (value == null) throw new NullPointerException(decode(45, 22, '\ude8a').intern());
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        // Longs round-trip through their decimal text, so getLong reads them back exactly.
        putEncrypted(key, String.valueOf(value));
    }

    @Override
    public void putString(String key, String value) throws NullPointerException {
        decode(14, 31, '\u3cab').intern();
        if (value == null) throw new NullPointerException(decode(45, 22, '\ude8a').intern());
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        // Strings are encrypted as given, with no conversion step.
        putEncrypted(key, value);
    }

    @Override
    public void removeValue(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (encryptKeys)
            key = secureUtility.encrypt(key);
        // Removing a key that is absent still commits and changes nothing.
        editor.remove(key).commit();
    }
}
