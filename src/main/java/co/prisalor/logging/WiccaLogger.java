/*
 * Formats a message by filling "{}" markers from left to right with the arguments, then writes it
 * at a given priority through Log.println. trace and debug are skipped while verbose is off, and
 * the remaining methods forward to debug, error or the assert priority, so all formatting happens
 * in log.
 */
package co.prisalor.logging;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The app's static logging facade over {@link Log}. Messages may hold "{}" placeholders, filled in
 * order from the arguments; a Throwable left over after the placeholders is logged with its stack
 * trace.
 */
public class WiccaLogger {
    /**
     * Debug and trace lines are written until init finds a release (not debuggable) build.
     */
    private static volatile boolean verbose = true;

    public static void init(Application application) {
        // verbose becomes true only when the application's FLAG_DEBUGGABLE bit is set.
        verbose = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void trace(String tag, String message, Object... args) {
        if (verbose) {
            log(Log.VERBOSE, tag, message, args);
        }
    }

    public static void debug(String tag, String message, Object... args) {
        if (verbose) {
            log(Log.DEBUG, tag, message, args);
        }
    }

    public static void info(String tag, String message, Object... args) {
        log(Log.INFO, tag, message, args);
    }

    public static void warn(String tag, String message, Object... args) {
        log(Log.WARN, tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        log(Log.ERROR, tag, message, args);
    }

    public static void error(String tag, Throwable throwable) {
        // A null message prints as "null"; the throwable fills a "{}" only if the message itself
        // holds one, otherwise log appends its stack trace.
        log(Log.ERROR, tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void exception(String tag, Throwable throwable) {
        error(tag, throwable);
    }

    public static void logD(String tag, String message) {
        debug(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void logE(String tag, String message) {
        error(tag, message);
    }

    public static void logE(String tag, Throwable throwable) {
        error(tag, throwable);
    }

    public static void logException(String tag, Throwable throwable) {
        error(tag, throwable);
    }

    public static void logFatal(String tag, String message) {
        // Written at Log.ASSERT, with no arguments, whatever verbose is.
        log(Log.ASSERT, tag, message);
    }

    private static void log(int priority, String tag, String format, Object... args) {
        // A null format prints as "null".
        String message = String.valueOf(format);
        StringBuilder text = new StringBuilder();
        int used = 0;
        int start = 0;
        int mark;
        // Stops at whichever runs out first, arguments or markers; "a {} b {}" with the single
        // argument 1 gives "a 1 b {}", the second marker kept as text.
        while (used < args.length && (mark = message.indexOf("{}", start)) >= 0) {
            text.append(message, start, mark).append(args[used++]);
            start = mark + 2;
        }
        text.append(message.substring(start));
        // Only an unused last argument counts: in error(tag, "in {}", name, e), name fills the
        // marker and e adds its stack trace; other unused arguments are dropped.
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            text.append('\n').append(Log.getStackTraceString((Throwable) args[args.length - 1]));
        }
        Log.println(priority, tag, text.toString());
    }
}
