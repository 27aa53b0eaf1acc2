/*
 * Copies the contact id, display name and details from a settings object, replacing all three on
 * each update.
 */
package org.belrito.iris.datamodel.db;

/**
 * The app's own contact record.
 */
public class ContactRecord {
	private String contactId;
	private String displayName;
	private String details;

	public void update(ContactStorageSettings settings) {
		contactId = settings.getContactId();
		displayName = settings.getDisplayName();
		details = settings.getDetails();
	}
}
