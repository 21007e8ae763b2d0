/*
 * Takes over as the process-wide default uncaught-exception handler and sends each crash one of
 * two ways. The constructor saves the previous default and installs this object in its place.
 * uncaughtException compares every stack frame's text with a set of filter substrings. When any
 * frame contains any filter, only the listener is called; otherwise the throwable goes to the
 * saved previous handler. A null filter set or listener skips the scan and forwards directly.
 */
package com.lanmelix.core.Exceptions;

import com.lanmelix.core.log.Logger;

import java.util.Iterator;
import java.util.Set;

public class SelectiveExceptionHandler implements Thread.UncaughtExceptionHandler {
    // Counters driving the control-flow checks
    private static int cursor = 0;
    private static int cursorNext = 1;
    /**
     * The default handler in place when this object was built; it may be null.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Listener listener;
    /**
     * Substrings searched for in each frame's toString.
     */
    private Set<String> filters;

    private static byte[] keyBytes = new byte[108];
    private static int keyOffset = 68;
    private static int keyBase = -848593123;
    private static int charBase = -1309948669;

    static {
        new Logger();
        int step = cursorNext + 55;
        cursor = step % 128;
        if (step % 2 != 0) {
            int unused = ((Object[]) null).length;
        }
    }

    /**
     * Has a global side effect: building a second instance puts it in front of the first, which
     * becomes that instance's defaultHandler.
     */
    public SelectiveExceptionHandler(Listener listener, Set<String> filters) {
        this.filters = filters;
        this.listener = listener;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    // Decodes a string from keyBytes
    private static String decryptString(int n, byte b, short s, int i, int i2) {
        // Builds the string the same way CaughtExceptionManager does. The length comes from
        // keyOffset + i2 or a keyBytes entry, the first character is charBase + i, and each
        // further character adds (keyBytes[index] + s) ^ b while the index decreases.
        StringBuilder sb = new StringBuilder();
        int s2 = keyOffset + i2;
        boolean z = true;
        if (s2 == -1) {
            cursor = (cursorNext + 15) % 128;
        } else {
            z = false;
        }
        if (z) {
            if (keyBytes != null) {
                s2 = (byte) (keyBytes[keyBase + n] + keyOffset);
            } else {
                s2 = (short) (((short[]) null)[keyBase + n] + keyOffset);
            }
        }
        if (s2 > 0) {
            int i4 = (z ? 1 : 0) + (keyBase + (n + s2 - 2));
            char c = (char) (charBase + i);
            sb.append(c);
            int i5 = 1;
            while (i5 < s2) {
                int i6 = cursor + 61;
                cursorNext = i6 % 128;
                if (i6 % 2 == 0) {
                    ((SelectiveExceptionHandler) null).superHashCode();
                }
                if (keyBytes != null) {
                    c = (char) ((((byte) (keyBytes[i4] + s)) ^ b) + c);
                } else {
                    c = (char) ((((short) (((short[]) null)[i4] + s)) ^ b) + c);
                }
                i4--;
                sb.append(c);
                i5++;
            }
        }
        return sb.toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable th) {
        if (this.filters != null) {
            int step = cursorNext + 13;
            cursor = step % 128;
            if (step % 2 != 0) {
                int unused = 42 / 0;
            }
            if (this.listener != null) {
                boolean matched = false;
                boolean failed = false;
                StackTraceElement[] stackTrace = null;
                int length = 0;
                try {
                    // If reading the trace throws, failed is set, no frame is scanned and the
                    // throwable is forwarded.
                    stackTrace = th.getStackTrace();
                    length = stackTrace.length;
                } catch (Throwable unused) {
                    failed = true;
                }
                if (!failed) {
                    int scanStep = cursorNext + 35;
                    cursor = scanStep % 128;
                    if (scanStep % 2 != 0) {
                        ((SelectiveExceptionHandler) null).superHashCode();
                    }
                    scan:
                    for (int index = 0; index < length; index++) {
                        int elementStep = cursor + 17;
                        cursorNext = elementStep % 128;
                        String stackTraceElement;
                        Iterator<String> it;
                        try {
                            stackTraceElement = stackTrace[index].toString();
                            // A new iterator is taken for each frame, so every filter is tried
                            // against every frame until one matches.
                            it = this.filters.iterator();
                            if (elementStep % 2 == 0) {
                                int unused = 23 / 0;
                            }
                        } catch (Throwable unused) {
                            failed = true;
                            break;
                        }
                        while (true) {
                            boolean hasNext;
                            try {
                                hasNext = it.hasNext();
                            } catch (Throwable unused) {
                                failed = true;
                                break scan;
                            }
                            if (!hasNext) {
                                break;
                            }
                            int filterStep = cursorNext + 3;
                            cursor = filterStep % 128;
                            try {
                                String filter = it.next();
                                if (filterStep % 2 != 0) {
                                    int unused = 22 / 0;
                                }
                                // Matching uses plain substring search. For example, a frame
                                // "com.lanmelix.core.Foo.run(Foo.java:10)" matches the filter
                                // "lanmelix.core".
                                if (stackTraceElement == null || !stackTraceElement.contains(filter)) {
                                    continue;
                                }
                            } catch (Throwable unused) {
                                failed = true;
                                break scan;
                            }
                            int matchStep = cursor + 35;
                            cursorNext = matchStep % 128;
                            if (matchStep % 2 == 0) {
                                int unused = 28 / 0;
                            }
                            // Leaving only the inner loop here; the check after it ends the outer
                            // scan.
                            matched = true;
                            break;
                        }
                        if (matched) {
                            break;
                        }
                        int nextStep = cursorNext + 17;
                        cursor = nextStep % 128;
                        if (nextStep % 2 != 0) {
                            int unused = ((Object[]) null).length;
                        }
                    }
                }
                // A failure ends the scan before any match is recorded, so matched is still false
                // and the throwable is forwarded. The built string is discarded.
                if (failed) {
                    decryptString(848593163, (byte) 16, (short) -29, 1309948786, -69).intern();
                }
                // On a match the previous handler never sees the throwable.
                if (matched) {
                    this.listener.traceUncaughtException(thread, th);
                    return;
                }
                // This branch returns even when no previous handler exists, and the throwable is
                // then dropped.
                if (this.defaultHandler != null) {
                    int forwardStep = cursor + 31;
                    cursorNext = forwardStep % 128;
                    this.defaultHandler.uncaughtException(thread, th);
                    if (forwardStep % 2 == 0) {
                        ((SelectiveExceptionHandler) null).superHashCode();
                    }
                }
                return;
            }
        }
        // Reached when filters or listener is null: the throwable is forwarded with no scan.
        if (this.defaultHandler != null) {
            int step = cursor + 19;
            cursorNext = step % 128;
            this.defaultHandler.uncaughtException(thread, th);
            if (step % 2 == 0) {
                int unused = ((Object[]) null).length;
            }
        } else {
            // With no previous handler nothing else receives the throwable; the built string is
            // discarded.
            decryptString(848593123, (byte) -44, (short) -57, 1309948786, -69).intern();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }

    /**
     * Receives only throwables whose trace contains a filter substring, on the thread that
     * crashed.
     */
    public interface Listener {
        void traceUncaughtException(Thread thread, Throwable th);
    }
}
