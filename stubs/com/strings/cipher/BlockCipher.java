/* Compile-only stand-in for a string-cipher helper of the obfuscated build: it transforms nothing. */
package com.strings.cipher;

public final class BlockCipher {
    public static void decrypt(char[] block, int[] key, boolean flag) {
    }
}
