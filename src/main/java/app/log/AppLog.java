/*
 * Sends all app logging to one fixed tag through android.util.Log, at debug, info, warning or
 * error level. Every method that takes arguments passes through text, which chooses between
 * String.format, a "message: first argument" join and the plain message. The Throwable overloads
 * log the throwable's message together with its stack trace.
 */
package app.log;

import android.util.Log;

/**
 * The app's logger: a thin static wrapper over android.util.Log. A message with arguments is a
 * format ("%s"); a first argument without one is a tag in front of the message.
 */
public final class AppLog {

    private static final String TAG = "Cards";

    private AppLog() {
    }

    /**
     * Example: text("Sync", "done") has no % and gives "Sync: done", while text("%d cards", 3)
     * gives "3 cards". Arguments after the first are dropped in the join case, and a null message
     * with no arguments becomes "null".
     */
    private static String text(String message, Object... args) {
        if (args.length == 0) {
            return String.valueOf(message);
        }
        if (message != null && message.contains("%")) {
            return String.format(message, args);
        }
        return message + ": " + args[0];
    }

    public static void log(String message, Object... args) {
        Log.d(TAG, text(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, text(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, text(message, args));
    }

    public static void logInfo(String message, Object... args) {
        Log.i(TAG, text(message, args));
    }

    public static void infoWithTag(String tag, String message) {
        // The tag is passed to text as the message, so a tag containing % is used as a format
        // string.
        Log.i(TAG, text(tag, message));
    }

    public static void logTagged(String tag, String message) {
        Log.d(TAG, text(tag, message));
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable throwable) {
        logException(throwable);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logError(Throwable throwable) {
        logException(throwable);
    }

    public static void logException(Throwable throwable) {
        // String.valueOf turns a null exception message into the text "null"; the throwable itself
        // supplies the stack trace.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
