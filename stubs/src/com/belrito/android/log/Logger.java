// Stand-in for the maker's logging library, which no registry serves: hands on to android.util.Log.
package com.belrito.android.log;

import android.util.Log;

public final class Logger {
	public static void error(String tag, String message, Throwable t) {
		Log.e(tag, message, t);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
}
