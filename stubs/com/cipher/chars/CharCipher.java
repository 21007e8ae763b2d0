/* Compile-only stand-in for a string-cipher helper of the obfuscated build: it transforms nothing. */
package com.cipher.chars;

public final class CharCipher {
    public static void decrypt(char[] block, int[] key, boolean flag) {
    }
}
