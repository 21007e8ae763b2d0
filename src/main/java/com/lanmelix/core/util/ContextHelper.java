/*
 * Wraps the application context of a supplied Context and gets an ActivityManager by calling,
 * through reflection, a one-String method on that Context, with the class name, method name and
 * argument all built at runtime by decodeText. The constructor is the only place either field is
 * set, so the getters just return those values. Any failure during construction is rethrown
 * unchecked, so no half-built instance escapes.
 */
package com.lanmelix.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import com.cipher.mix.CharMixer;

public final class ContextHelper implements IContext{
    /**
     * Final XOR applied to each decoded char; after the cast to char only its low 16 bits have any
     * effect.
     */
    private static int xorKey = -123151854;
    private ActivityManager activityManager;
    private ContextWrapper appContext;



    public ContextHelper(Context context){
        try {
            appContext = new ContextWrapper(context.getApplicationContext());

            Object service;
            try {
                Object[] args = new Object[1];
                args[0] = decodeText("",0,'\0',"","").intern();
                // getMethod finds only public methods, inherited ones included, and throws if the
                // class or method cannot be found.
                Method method = Class.forName(decodeText("",1976631765,'\0',"","").intern()).getMethod(decodeText("",0,'\ud747',"","").intern(), String.class);
                // The call goes to the context that was passed in, not to appContext.
                service = method.invoke(context, args);
            }
            catch (Throwable t) {
                // unwrap the exception raised by the reflective call
                Throwable cause = t.getCause();
                // Reflective lookup failures without a cause are rethrown unchanged.
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // The cast fails if the result is not an ActivityManager; a null result passes the
            // cast and is stored.
            this.activityManager = (ActivityManager) service;
        }
        catch (Throwable error) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(error);
        }

    }

    // Decodes an obfuscated string constant.
    private static String decodeText(String encoded, int keyShift, char keyMask, String auxKey, String baseKey) {
        int index = 0;
        char[] baseChars = baseKey != null ? baseKey.toCharArray() : null;
        char[] auxChars = auxKey != null ? auxKey.toCharArray() : null;
        char[] input = encoded != null ? encoded.toCharArray() : null;
        // The key arrays are cloned so the mixing below never changes the caller's arrays; a null
        // key throws NullPointerException here.
        char[] baseState = baseChars.clone();
        char[] auxState = auxChars.clone();
        // baseState needs at least one element and auxState at least three.
        baseState[0] = (char) (baseState[0] ^ keyMask);
        auxState[2] = (char) (auxState[2] + (char) keyShift);
        int length = input.length;
        char[] output = new char[length];

        while (index < length) {
            CharMixer.mix(baseState, auxState, index);
            // The rotating index (index + 3) % 4 reads element 3 first, then 0, 1, 2, so baseState
            // must hold at least four elements.
            long mixed = input[index] ^ baseState[(index + 3) % 4];
            output[index] = (char) (mixed ^ xorKey);
            index++;
        }
        return new String(output);
    }

    @Override
    public final ActivityManager getActivityManager() {
        return activityManager;
    }

    @Override
    public final ContextWrapper getContext() {
        return appContext;
        }

    @Override
    public final PackageManager getPackageManager() {
        // appContext is asked for its PackageManager on every call, not cached.
        return appContext.getPackageManager();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so even a checked throwable propagates
        // unchanged.
        throw (T) thrown;
    }
}
