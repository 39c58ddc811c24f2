/*
 * Wraps one java.util.logging logger per class and builds each message from a tag and a {} pattern
 * only when the level is enabled. The D, I, W and E methods return the same logger, so calls chain
 * into the level methods.
 */
package com.wellato.mobilefabric.fendenor;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Logger of the workflow module, backed by java.util.logging. Messages use {} placeholders, filled
 * in order by the arguments; a trailing Throwable is logged with its stack trace.
 */
public final class Logger {

    /** Tag of the module's log lines, passed as the first argument of every log call. */
    public static final String T = "workflow";

    private final java.util.logging.Logger delegate;

    private Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }

    public Logger D() {
        return this;
    }

    public Logger I() {
        return this;
    }

    public Logger W() {
        return this;
    }

    public Logger E() {
        return this;
    }

    public void debugLog(String tag, String pattern, Object... args) {
        log(Level.FINE, tag, pattern, args);
    }

    public void infoLog(String tag, String pattern, Object... args) {
        log(Level.INFO, tag, pattern, args);
    }

    public void warnLog(String tag, String pattern, Object... args) {
        log(Level.WARNING, tag, pattern, args);
    }

    public void errorLog(String tag, String pattern, Object... args) {
        log(Level.SEVERE, tag, pattern, args);
    }

    private void log(Level level, String tag, String pattern, Object[] args) {
        // Checked first, so a disabled level, such as FINE under the default java.util.logging
        // configuration, costs no formatting.
        if (!delegate.isLoggable(level)) {
            return;
        }
        StringBuilder message = new StringBuilder("[").append(tag).append("] ");
        int next = 0;
        int from = 0;
        for (int at = pattern.indexOf("{}"); at >= 0; at = pattern.indexOf("{}", from)) {
            // Arguments fill placeholders left to right: "a {} b {}" with only "x" gives
            // "[workflow] a x b {}". Spare placeholders stay literal and spare arguments are
            // dropped from the text.
            message.append(pattern, from, at).append(args != null && next < args.length ? args[next++] : "{}");
            from = at + 2;
        }
        message.append(pattern.substring(from));
        LogRecord record = new LogRecord(level, message.toString());
        // Set so that handlers and filters see the class's logger name on the record.
        record.setLoggerName(delegate.getName());
        // A trailing Throwable is attached even when it also filled a placeholder.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            record.setThrown((Throwable) args[args.length - 1]);
        }
        delegate.log(record);
    }
}
