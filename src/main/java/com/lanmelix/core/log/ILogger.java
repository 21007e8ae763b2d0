/*
 * Declares levelled logging with printf-style arguments, plus setting the tag, reading the current
 * level and reading the last log line.
 */
package com.lanmelix.core.log;

public interface ILogger {
    int currentLevel();

    void d(String message, Object... args);

    void e(String message, Object... args);

    void e(Throwable ex);

    void e(Throwable ex, String message, Object... args);

    void error(String message, Object... args);

    String getLogLine();

    void i(String message, Object... args);

    void s(String message, Object... args);

    void setTag(String tag);

    void user(String message, Object... args);

    void v(String message, Object... args);

    void w(String message, Object... args);

    void x(String message, Object... args);
}
