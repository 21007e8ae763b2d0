/*
 * Provides an ILogger whose level threshold and enabled flag are static and shared by every
 * instance, while each instance may carry its own tag. A static initializer finds two static
 * methods by reflection on a class whose name is built by decodeString. The error and user methods
 * format the message, prefix it with a tag built from the thread name and a stack frame, and pass
 * tag and text to those methods. The other level methods check the enabled flag and their
 * threshold and then compute the caller tag.
 */
package com.lanmelix.core.log;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.util.Utility;

import java.lang.reflect.Method;
import java.util.Locale;

public class Logger implements ILogger {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    // Each counter is only ever set from the other one plus an odd number, so flowStateA stays even
    // and flowStateB odd; the branches guarded by the opposite parity are never taken.
    private static int flowStateA = 0;
    private static int flowStateB = 1;
    private static long decodeKey = 904392979699467988L;
    private static char[] decodeTable = new char[144];
    /**
     * This is built during class initialization, which runs static initializers in textual order,
     * so decodeKey and decodeTable above must stay declared before this line.
     */
    private static String globalDefaultTag = decodeString(92, 10, '\0').intern();
    /**
     * Because this is static, setLevel changes the threshold for every Logger. A message at level
     * L passes when mCurrentLevel <= L.
     */
    protected static int mCurrentLevel = VERBOSE;
    protected static boolean mIsEnabled = true;
    /**
     * Filled by the static initializer and left null if the lookup fails; error and user then fail
     * at invoke, and their catch hands the exception to CaughtExceptionManager.
     */
    private static Method userMethod;
    private static Method errorMethod;
    /**
     * A null tag means globalDefaultTag is read at each error or user call.
     */
    private String mTag;

    /**
     * Fills one char per index from decodeTable[start + index] XOR index * decodeKey XOR base,
     * narrowed to char. With flowStateB odd, state = flowStateB + 5 is even, so the XOR branch
     * runs and index advances by one. Callers must keep start + length within the 144-entry table.
     */
    private static String decodeString(int start, int length, char base) {
        char[] result = new char[length];
        int index = 0;
        while (index < length) {
            int state = flowStateB + 5;
            flowStateA = state % 128;
            if (state % 2 != 0) {
                result[index] = (char) (decodeTable[start & index] % (index / decodeKey) % base);
                index += 88;
            } else {
                result[index] = (char) (decodeTable[start + index] ^ index * decodeKey ^ base);
                index++;
            }
        }
        String decoded = new String(result);
        int state = flowStateA + 27;
        flowStateB = state % 128;
        if (state % 2 == 0) {
            int length2 = ((Object[]) null).length;
        }
        return decoded;
    }

    static {
        // Looks up the static log methods of the target class by name.
        try {
            // The class name is the concatenation of two decoded pieces. getMethods lists public
            // methods only, inherited ones included; if several share a matched name, the last in
            // the returned order wins, and that order is unspecified.
            Method[] methods = Class.forName(decodeString(102, 12, '\0').intern()
                    + decodeString(114, 4, '\u76ae').intern()).getMethods();
            for (Method method : methods) {
                if (decodeString(118, 1, '\0').intern().equals(method.getName())) {
                    flowStateA = (flowStateB + 99) % 128;
                    errorMethod = method;
                } else if (decodeString(119, 1, '\u573c').intern().equals(method.getName())) {
                    userMethod = method;
                    int state = flowStateA + 101;
                    flowStateB = state % 128;
                    if (state % 2 == 0) {
                        ((Logger) null).hashCode();
                    }
                }
            }
            int state = flowStateB + 111;
            flowStateA = state % 128;
            if (state % 2 != 0) {
                int quotient = 94 / 0;
            }
        } catch (Throwable ex) {
            // Any failure here, such as the class being absent, leaves errorMethod and userMethod
            // null without stopping class initialization.
            CaughtExceptionManager.handleException(ex);
            decodeString(120, 6, '\u9220').intern();
            decodeString(126, 18, '\uacab').intern();
            ex.getMessage();
        }
    }

    /**
     * No tag is set, so this instance falls back to globalDefaultTag.
     */
    public Logger() {
        this.mTag = null;
    }

    public Logger(String tag) {
        this.mTag = null;
        this.mTag = tag;
    }

    /**
     * The tag is read at each error or user call, so a new default applies at once to every Logger
     * whose mTag is null.
     */
    public static void setGlobalDefaultTag(String tag) {
        flowStateA = (flowStateB + 67) % 128;
        globalDefaultTag = tag;
        int state = flowStateA + 63;
        flowStateB = state % 128;
        if (state % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * flowStateB is odd, so state is even and the else branch applies: values below VERBOSE or
     * above ASSERT are ignored. For example, setLevel(1) and setLevel(8) leave the level
     * unchanged, and setLevel(5) selects WARN.
     */
    public static void setLevel(int level) {
        int state = flowStateB + 29;
        flowStateA = state % 128;
        if (state % 2 != 0) {
            if (level < WARN) {
                return;
            }
        } else if (level < VERBOSE) {
            return;
        }
        if (level <= ASSERT) {
            mCurrentLevel = level;
            flowStateA = (flowStateB + 75) % 128;
        }
    }

    @Override
    public int currentLevel() {
        // Returns the shared static level, which is the same for every instance.
        flowStateB = (flowStateA + 23) % 128;
        int level = mCurrentLevel;
        flowStateB = (flowStateA + 25) % 128;
        return level;
    }

    /**
     * Builds the prefix of a log line from the thread name and the calling class; falls back to the
     * thread name alone and reports the current stack when the caller cannot be determined.
     */
    private static String getCallerTag() {
        int state = flowStateA + 65;
        flowStateB = state % 128;
        String threadName = Thread.currentThread().getName();
        String logTag;
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // flowStateA is even, so state is odd and the frame count must be at least 5 before
            // index 4 is read. Otherwise the current stack is reported to CaughtExceptionManager
            // and only the thread name is formatted.
            if (stackTrace.length >= (state % 2 == 0 ? 2 : 5)) {
                // Index 4 counts from the getStackTrace frame itself, so moving this call into
                // another helper shifts which class is named.
                String callerDetail = stackTrace[4].getClassName();
                return String.format(Locale.ENGLISH, decodeString(6, 5, '\ud7fa').intern(), threadName, callerDetail);
            }
            String currentStacktrace = Utility.getCurrentStacktrace(Thread.currentThread());
            flowStateA = (flowStateB + 57) % 128;
            Exception tempEx = new Exception(currentStacktrace);
            CaughtExceptionManager.handleException(tempEx);
            decodeString(11, 47, '\ubcc7').intern();
            logTag = String.format(Locale.ENGLISH, decodeString(58, 15, '\u90dc').intern(), threadName);
        } catch (Exception ignore) {
            CaughtExceptionManager.handleException(ignore);
            decodeString(73, 19, '\0').intern();
            return String.format(Locale.ENGLISH, decodeString(58, 15, '\u90dc').intern(), threadName);
        }
        flowStateB = (flowStateA + 89) % 128;
        return logTag;
    }

    @Override
    public void d(String message, Object... args) {
        flowStateB = (flowStateA + 99) % 128;
        // Passes only when logging is enabled and the shared level is DEBUG or lower. Computing
        // the caller tag can report a short stack to CaughtExceptionManager.
        if (mIsEnabled && mCurrentLevel <= DEBUG) {
            getCallerTag();
            decodeString(0, 3, '\0').intern();
        } else {
            flowStateA = (flowStateB + 3) % 128;
        }
    }

    @Override
    public void e(String message, Object... args) {
        // flowStateB is odd, so state is even and the plain mIsEnabled check decides; the ERROR
        // threshold applies after it.
        int state = flowStateB + 123;
        flowStateA = state % 128;
        if (state % 2 != 0) {
            boolean enabled = mIsEnabled;
            ((Logger) null).hashCode();
            if (!enabled) {
                return;
            }
        } else if (!mIsEnabled) {
            return;
        }
        if (mCurrentLevel <= ERROR) {
            getCallerTag();
            decodeString(0, 3, '\0').intern();
            flowStateB = (flowStateA + 125) % 128;
        }
    }

    @Override
    public void e(Throwable ex) {
        if (mIsEnabled) {
            // state is even here, so the threshold used is ERROR.
            int state = flowStateB + 125;
            flowStateA = state % 128;
            boolean loggable = state % 2 != 0 ? mCurrentLevel <= 111 : mCurrentLevel <= ERROR;
            if (loggable) {
                getCallerTag();
                decodeString(0, 3, '\0').intern();
                return;
            }
        }
        flowStateA = (flowStateB + 99) % 128;
    }

    @Override
    public void e(Throwable ex, String message, Object... args) {
        // state is even, so the branch below is skipped; logging needs the flag enabled and the
        // level at ERROR or lower.
        int state = flowStateB + 93;
        flowStateA = state % 128;
        boolean enabled = mIsEnabled;
        if (state % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        if (enabled && mCurrentLevel <= ERROR) {
            getCallerTag();
            decodeString(0, 3, '\0').intern();
            return;
        }
        flowStateB = (flowStateA + 115) % 128;
    }

    @Override
    public void error(String message, Object... args) {
        // setLevel never stores a level above ASSERT, so once logging is enabled this check always
        // passes.
        if (mIsEnabled && mCurrentLevel <= ASSERT) {
            // String.format runs before the try, so a malformed pattern or mismatched arguments
            // throw IllegalFormatException to the caller.
            String logMessage = getCallerTag() + decodeString(0, 3, '\0').intern()
                    + String.format(Locale.US, message, args);
            try {
                Method method = errorMethod;
                String logTag;
                if (mTag != null) {
                    int state = flowStateA + 27;
                    flowStateB = state % 128;
                    logTag = mTag;
                    if (state % 2 == 0) {
                        int length = ((Object[]) null).length;
                    }
                } else {
                    logTag = globalDefaultTag;
                }
                // Called as a static method with a null receiver, passing tag, text and a null
                // third argument. A null errorMethod or a signature mismatch lands in the catch
                // below.
                method.invoke(null, new Object[]{logTag, logMessage, null});
            } catch (Throwable ex) {
                CaughtExceptionManager.handleException(ex);
                ex.getMessage();
                return;
            }
            int state = flowStateB + 71;
            flowStateA = state % 128;
            if (state % 2 != 0) {
                int quotient = 62 / 0;
            }
        }
    }

    @Override
    public String getLogLine() {
        String line;
        try {
            // Uses the same index-4 frame as getCallerTag. Fewer frames throw
            // ArrayIndexOutOfBoundsException, which yields an empty string; a frame without a file
            // name contributes the text null.
            StackTraceElement element = Thread.currentThread().getStackTrace()[4];
            String fileName = element.getFileName();
            int lineNumber = element.getLineNumber();
            line = decodeString(3, 1, '\ufe78').intern() + fileName + decodeString(4, 1, '\ub842').intern()
                    + lineNumber + decodeString(5, 1, '\u5ca7').intern();
        } catch (Exception ex) {
            CaughtExceptionManager.handleException(ex);
            ex.getMessage();
            return "";
        }
        int state = flowStateB + 53;
        flowStateA = state % 128;
        if (state % 2 != 0) {
            ((Logger) null).hashCode();
        }
        return line;
    }

    @Override
    public void i(String message, Object... args) {
        // flowStateB is odd, so state is even and the else branch checks mIsEnabled; the INFO
        // threshold follows.
        int state = flowStateB + 59;
        flowStateA = state % 128;
        if (state % 2 != 0) {
            boolean enabled = mIsEnabled;
            int quotient = 32 / 0;
            if (!enabled) {
                return;
            }
        } else if (!mIsEnabled) {
            return;
        }
        if (mCurrentLevel <= INFO) {
            getCallerTag();
            decodeString(0, 3, '\0').intern();
            flowStateB = (flowStateA + 37) % 128;
        }
    }

    @Override
    public void s(String message, Object... args) {
        flowStateA = (flowStateB + 115) % 128;
        if (mIsEnabled) {
            flowStateB = (flowStateA + 91) % 128;
            // The ASSERT threshold always passes once logging is enabled, since no stored level
            // exceeds it.
            if (mCurrentLevel <= ASSERT) {
                getCallerTag();
                decodeString(0, 3, '\0').intern();
                int state = flowStateB + 53;
                flowStateA = state % 128;
                if (state % 2 != 0) {
                    int quotient = 48 / 0;
                }
            }
        }
    }

    @Override
    public void setTag(String tag) {
        flowStateB = (flowStateA + 85) % 128;
        this.mTag = tag;
        flowStateA = (flowStateB + 7) % 128;
    }

    @Override
    public void user(String message, Object... args) {
        // Works like error but calls userMethod. Formatting also happens outside the try, so
        // format errors reach the caller.
        if (mIsEnabled && mCurrentLevel <= ASSERT) {
            String logMessage = getCallerTag() + decodeString(0, 3, '\0').intern()
                    + String.format(Locale.US, message, args);
            try {
                Method method = userMethod;
                String logTag;
                if (mTag == null) {
                    logTag = globalDefaultTag;
                } else {
                    int state = flowStateA + 73;
                    flowStateB = state % 128;
                    logTag = mTag;
                    if (state % 2 == 0) {
                        ((Logger) null).hashCode();
                    }
                }
                method.invoke(null, new Object[]{logTag, logMessage, null});
            } catch (Throwable ex) {
                CaughtExceptionManager.handleException(ex);
                ex.getMessage();
            }
        } else {
            int state = flowStateA + 61;
            flowStateB = state % 128;
            if (state % 2 == 0) {
                ((Logger) null).hashCode();
            }
        }
    }

    @Override
    public void v(String message, Object... args) {
        flowStateB = (flowStateA + 101) % 128;
        // Passes only when the shared level is exactly VERBOSE, the lowest value setLevel accepts.
        if (mIsEnabled && mCurrentLevel <= VERBOSE) {
            getCallerTag();
            decodeString(0, 3, '\0').intern();
        } else {
            int state = flowStateB + 101;
            flowStateA = state % 128;
            if (state % 2 != 0) {
                int quotient = 73 / 0;
            }
        }
    }

    @Override
    public void w(String message, Object... args) {
        if (mIsEnabled) {
            int state = flowStateA + 93;
            flowStateB = state % 128;
            // flowStateA is even, so state is odd and maxLevel is WARN; a level of ERROR or ASSERT
            // suppresses the message.
            int maxLevel = state % 2 != 0 ? WARN : DEBUG;
            if (mCurrentLevel <= maxLevel) {
                getCallerTag();
                decodeString(0, 3, '\0').intern();
                flowStateA = (flowStateB + 5) % 128;
                return;
            }
        }
        flowStateB = (flowStateA + 95) % 128;
    }

    @Override
    public void x(String message, Object... args) {
        int state = flowStateB + 93;
        flowStateA = state % 128;
        // flowStateB is odd, so state is even and the else branch checks mIsEnabled; the ASSERT
        // threshold that follows always passes.
        if (state % 2 != 0) {
            boolean enabled = mIsEnabled;
            int length = ((Object[]) null).length;
            if (!enabled) {
                return;
            }
        } else if (!mIsEnabled) {
            return;
        }
        if (mCurrentLevel <= ASSERT) {
            getCallerTag();
            decodeString(0, 3, '\0').intern();
            int state2 = flowStateB + 87;
            flowStateA = state2 % 128;
            if (state2 % 2 != 0) {
                int quotient = 65 / 0;
            }
        }
    }
}
