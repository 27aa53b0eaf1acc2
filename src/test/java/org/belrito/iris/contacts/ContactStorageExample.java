/*
 * Runs one contact-storage job with values read from the id, name, phone and xml system
 * properties. It then prints the result code, any toast and the locally stored XML. Robolectric
 * creates the application first, so the singletons that its onCreate registers exist.
 */
package org.belrito.iris.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.belrito.iris.datamodel.db.ContactStorageSettings;
import org.belrito.iris.util.StorageUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Starts the app under Robolectric and runs the contact-storage job once against the server at the URL
 * setting; left out of the plain test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactStorageExample {
	@Test
	public void run() throws Exception {
		BlockingQueue<Integer> result = new ArrayBlockingQueue<>(1);
		ContactsManager.getInstance().setContactStorage(new ContactStorageSettings(System.getProperty("id"),
				System.getProperty("name"), null), System.getProperty("phone"), System.getProperty("xml"), result::add);
		// take waits with no time limit until the listener adds its code.
		System.out.println("Result: " + result.take());
		// Runs work posted to the main looper, such as a toast, before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		byte[] xml = StorageUtils.getContactStorageXml();
		System.out.println("Local contact storage: " + (xml == null ? "none" : new String(xml, "UTF-8")));
	}
}
