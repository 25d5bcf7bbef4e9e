/*
 * Provides a lazily created shared Logger whose replaceable writer sends messages to Android's log
 * under a fixed tag. It also holds a static level setting that is kept apart from the instance.
 */
package ad.core;

import android.util.Log;

public class Logger {

    /**
     * Static and starting at OFF, so the level is shared across the process, and getInstance is
     * not needed to read or change it.
     */
    private static LogLevel level = LogLevel.OFF;
    private static Logger instance = null;
    /**
     * Public and non-final, so callers can swap in their own LogWriter; the constructor installs
     * LogPrinter as the default.
     */
    public LogWriter writer;

    public static LogLevel getLevel() {
        return level;
    }

    public static void setLevel(LogLevel level) {
        Logger.level = level;
    }

    /**
     * Gets the shared Logger instance, creating it on first use.
     * @return the shared Logger instance
     */
    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    private Logger() {
        this.writer = new LogPrinter();
    }

    private final class LogPrinter implements LogWriter {

        @Override
        public void write(String log, LogLevel level) {
            // A message is printed only if Android reports the tag as loggable at this level's
            // priority.
            if (Log.isLoggable("nend_SDK", level.getInt())) {
                Log.println(level.getInt(), "nend_SDK", log);
            }
        }
    }

    public enum LogLevel {
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        /**
         * Integer.MAX_VALUE sits above every Android log priority, which places OFF beyond ERROR.
         */
        OFF(Integer.MAX_VALUE);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getInt() {
            return value;
        }
    }
}
