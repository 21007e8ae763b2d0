/* Compile-only stand-in for a string-cipher helper of the obfuscated build: it transforms nothing. */
package com.cipher.block;

public final class BlockCipher {
    public static void transform(char[] block, int[] key, boolean flag) {
    }
}
