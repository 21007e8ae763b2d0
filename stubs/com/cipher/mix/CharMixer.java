/* Compile-only stand-in for a string-cipher helper of the obfuscated build: it transforms nothing. */
package com.cipher.mix;

public final class CharMixer {
    public static void mix(char[] key, char[] state, int index) {
    }
}
