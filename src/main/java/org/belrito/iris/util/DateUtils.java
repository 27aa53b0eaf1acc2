/*
 * Formats the current date in the default time zone, with US-locale digits.
 */
package org.belrito.iris.util;

import java.util.Date;
import java.util.Locale;

public final class DateUtils {
	/** Today as yyyy-MM-dd. */
	public static String getCurrentDate() {
		return String.format(Locale.US, "%tF", new Date());
	}
}
