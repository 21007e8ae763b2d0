/*
 * Static helpers that render a thread's stack as text, one frame per line with a trailing newline,
 * and ask the power service whether the device is interactive.
 */
package com.lanmelix.core.util;

import android.content.Context;
import android.os.PowerManager;

public final class Utility {
    private Utility() {
    }

    /**
     * @return the thread's current stack, one frame a line
     */
    public static String getCurrentStacktrace(Thread thread) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : thread.getStackTrace()) {
            builder.append(element).append('\n');
        }
        return builder.toString();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service counts as screen off instead of failing.
        return powerManager != null && powerManager.isInteractive();
    }
}
