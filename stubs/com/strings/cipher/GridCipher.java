/* Compile-only stand-in for a string-cipher helper of the obfuscated build: it transforms nothing. */
package com.strings.cipher;

public final class GridCipher {
    public static int row(char c, char width) {
        return 0;
    }

    public static int column(char c, char width) {
        return 0;
    }

    public static int shift(int position, char width) {
        return 0;
    }

    public static int index(int row, int column, char width) {
        return 0;
    }
}
