/*
 * Wraps android.util.Log so that messages can be printf formats. throwable() decides whether the
 * arguments are a single exception, and format() then leaves the message unformatted and passes
 * the exception on for its stack trace.
 */
package net.belrivel.android.calary;

/**
 * The package's log: each call takes a tag, a message that may be a format, and the format's
 * arguments, and writes to android.util.Log. A Throwable given as the only argument is logged with
 * its stack trace instead.
 */
final class Log {

	private Log() {
	}

	static int i(String tag, String msg, Object... args) {
		return android.util.Log.i(tag, format(msg, args), throwable(args));
	}

	static int w(String tag, String msg, Object... args) {
		return android.util.Log.w(tag, format(msg, args), throwable(args));
	}

	static int e(String tag, String msg, Object... args) {
		return android.util.Log.e(tag, format(msg, args), throwable(args));
	}

	private static Throwable throwable(Object[] args) {
		return (args.length == 1 && args[0] instanceof Throwable) ? (Throwable) args[0] : null;
	}

	private static String format(String msg, Object[] args) {
		// With no arguments, msg is not treated as a format, so a literal % is logged as written,
		// and a null msg becomes "null".
		if (args.length == 0 || throwable(args) != null)
			return String.valueOf(msg);
		return String.format(msg, args);
	}
}
