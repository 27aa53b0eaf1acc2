/*
 * Immutable holder of one contact's id, display name and details, which are set once in the
 * constructor and only read back; nothing is checked, so any of them may be null.
 */
package org.belrito.iris.datamodel.db;

/**
 * The values to set on one contact of the contact storage.
 */
public class ContactStorageSettings {
	private final String contactId;
	private final String displayName;
	private final String details;

	public ContactStorageSettings(String contactId, String displayName, String details) {
		this.contactId = contactId;
		this.displayName = displayName;
		this.details = details;
	}

	public String getContactId() {
		return contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDetails() {
		return details;
	}
}
