/*
 * Holds the singleton that starts contact-storage jobs, each on a new thread of its own, and gives
 * those jobs the context, lock and main-thread handler through package-private fields. The last
 * constructed instance is the one getInstance returns.
 */
package org.belrito.iris.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.belrito.iris.datamodel.db.ContactStorageSettings;
import org.belrito.iris.http.HttpResultListener;

import java.util.HashMap;
import java.util.Map;

public class ContactsManager {
	private static ContactsManager instance;
	final Context context;
	final Object lock = new Object();
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, String> contactDetails = new HashMap<>();

	public ContactsManager(Context context) {
		this.context = context;
		// getInstance gives null until this runs, and a later construction replaces the earlier
		// instance.
		instance = this;
	}

	public static ContactsManager getInstance() {
		return instance;
	}

	void updateContact(ContactStorageSettings settings, String details) {
		// A second call with the same contact id replaces the details stored before.
		contactDetails.put(settings.getContactId(), details);
	}

	/**
	 * Sets the contact's display name and home phone in the contact storage, on a background thread;
	 * existingXml (may be null) is re-inserted before the end of the contacts element. The listener
	 * gets 200 on success, 300 otherwise.
	 */
	public void setContactStorage(ContactStorageSettings settings, String homePhone, String existingXml,
	                              HttpResultListener listener) {
		new Thread(new ContactStorageTask(this, settings, homePhone, existingXml, listener)).start();
	}
}
