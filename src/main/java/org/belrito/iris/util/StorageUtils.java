/*
 * Reads and writes one file under the directory given to init, which must run first, and formats
 * the time of day for timestamps.
 */
package org.belrito.iris.util;

import com.belrito.android.log.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the local copy of the contact storage in a file.
 */
public final class StorageUtils {
	private static File contactStorageFile;

	public static void init(File filesDir) {
		contactStorageFile = new File(filesDir, "contact_storage.xml");
	}

	/** The stored contact storage, or null when nothing is stored. */
	public static byte[] getContactStorageXml() {
		try {
			// Any failure gives null, including a missing file or a call made before init. An
			// empty file gives an empty array.
			return Files.readAllBytes(contactStorageFile.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveContactStorageXml(byte[] xml) {
		try {
			// Creates the file, or overwrites it whole.
			Files.write(contactStorageFile.toPath(), xml);
		} catch (Exception e) {
			Logger.error("StorageUtils", e.getMessage(), e);
		}
	}

	/** The time of day as HH:mm:ss, written after the date in timestamps. */
	public static String getTimestampSuffix() {
		return String.format(Locale.US, "%tT", new Date());
	}
}
