/* Compile-only stand-in for a string-cipher helper of the obfuscated build: it transforms nothing. */
package com.strings.cipher;

public final class CharCipher {
    public static char[] transform(long key, char[] input) {
        return input;
    }
}
