/* Compile-only stand-in for a string-cipher helper of the obfuscated build: it transforms nothing. */
package com.codec.cipher;

public final class CharPairTransform {
    public static void transform(char[] pair, char i, char j, char r, char p) {
    }
}
