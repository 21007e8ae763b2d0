/*
 * Reads mobile network details for a context. getPhoneOperatorDetails gets a ContextWrapper from
 * IContext and finds, by reflection, a method that takes one String argument. It calls that method
 * on the wrapper with a name produced by decodeText, casts the result to TelephonyManager, and
 * packs the network operator, SIM operator and roaming flag into NetworkOperatorDetails. Any
 * exception along the way, or a null service, returns null instead of propagating. decodeText
 * relies on the four static key chars, which the static initializer sets before any static method
 * can run.
 */
package com.lanmelix.core.util;

import android.content.ContextWrapper;
import android.telephony.TelephonyManager;

import com.codec.cipher.CharPairTransform;
import com.lanmelix.core.log.Logger;

public class NetworkOperatorUtil {
    private static char keyI;
    private static char keyJ;
    private static char keyP;
    private static char keyR;
    // Scramble counters: scrambleSeedA always stays even and scrambleSeedB odd,
    // so the guarded trap branches below never run.
    private static int scrambleSeedA;
    private static int scrambleSeedB;

    /**
     * Plain holder with public mutable fields. The operator strings are passed on unchanged from
     * TelephonyManager.
     */
    public static final class NetworkOperatorDetails {
        public boolean isRoaming;
        public String phoneOperatorDetails;
        public String simOperatorDetails;

        NetworkOperatorDetails(String phoneOperator, String simOperator, boolean roaming) {
            this.phoneOperatorDetails = phoneOperator;
            this.simOperatorDetails = simOperator;
            this.isRoaming = roaming;
        }
    }

    // Decodes an obfuscated string constant two chars at a time; the first decoded char holds the length.
    private static String decodeText(String input) {
        char[] encChars;
        if (input != null) {
            int i = scrambleSeedA + 47;
            scrambleSeedB = i % 128;
            encChars = input.toCharArray();
            i = scrambleSeedB + 13;
            scrambleSeedA = i % 128;
            if (i % 2 != 0) {
                ((NetworkOperatorUtil) null).superHashCode();
            }
        } else {
            encChars = null;
        }
        char[] decChars = new char[encChars.length];
        char[] pair = new char[2];
        int i = 0;
        while (i < encChars.length) {
            int state = scrambleSeedB + 95;
            scrambleSeedA = state % 128;
            switch (state % 2 != 0 ? 1 : 0) {
                case 0:
                    // Each pair of chars is transformed in place with the four keys and written
                    // back at the same positions, so the encoded input must have an even length.
                    pair[0] = encChars[i];
                    pair[1] = encChars[i + 1];
                    CharPairTransform.transform(pair, keyI, keyJ, keyR, keyP);
                    decChars[i] = pair[0];
                    decChars[i + 1] = pair[1];
                    i += 2;
                    continue;
                default:
                    pair[0] = encChars[i];
                    pair[0] = encChars[i | 0];
                    CharPairTransform.transform(pair, keyI, keyJ, keyR, keyP);
                    decChars[i] = pair[1];
                    decChars[i - 1] = pair[0];
                    i += 79;
                    continue;
            }
        }
        // Chars after the counted length are ignored, and count plus one must not exceed the array
        // length, or the String constructor throws.
        char count = decChars[0];
        return new String(decChars, 1, count);
    }

    public static NetworkOperatorDetails getPhoneOperatorDetails(IContext context) {
        ContextWrapper wrapper;
        String serviceName;
        try {
            wrapper = context.getContext();
            serviceName = decodeText("").intern();
        } catch (Throwable th) {
            decodeText("").intern();
            return null;
        }
        int i = scrambleSeedA + 123;
        scrambleSeedB = i % 128;
        Object service;
        try {
            // Method.invoke wraps any exception thrown by the called method in
            // InvocationTargetException. The handler below unwraps the cause and rethrows it, but
            // the outcome is always a null return.
            service = Class.forName(decodeText("").intern()).getMethod(decodeText("").intern(), String.class).invoke(wrapper, serviceName);
        } catch (Throwable th) {
            try {
                Throwable cause = th.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw th;
            } catch (Throwable rethrown) {
                decodeText("").intern();
                return null;
            }
        }
        try {
            TelephonyManager tm = (TelephonyManager) service;
            // When the call returns no service, control falls through to the code below, which
            // returns null.
            if (tm != null) {
                String carrier = tm.getNetworkOperator();
                String simOperator = tm.getSimOperator();
                boolean isRoaming = tm.isNetworkRoaming();
                return new NetworkOperatorDetails(carrier, simOperator, isRoaming);
            }
        } catch (Throwable th) {
            decodeText("").intern();
            return null;
        }
        int i2 = scrambleSeedB + 63;
        scrambleSeedA = i2 % 128;
        try {
            if (i2 % 2 != 0) {
                decodeText("").intern();
                ((NetworkOperatorUtil) null).superHashCode();
            } else {
                decodeText("").intern();
            }
            return null;
        } catch (Throwable th) {
            decodeText("").intern();
            return null;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }

    static {
        scrambleSeedA = 0;
        scrambleSeedB = 1;
        // Every decodeText call uses these keys.
        keyP = '\u6dd1';
        keyR = '\u0f04';
        keyJ = '\u2ab4';
        keyI = '\u6862';
        // A Logger instance is created here and not kept.
        new Logger();
        int i = scrambleSeedB + 65;
        scrambleSeedA = i % 128;
        if (i % 2 != 0) {
            int trap = 68 / 0;
        }
    }
}
