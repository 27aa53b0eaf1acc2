/*
 * Sets up the app's process-wide objects at start: the storage file location first, then the HTTP
 * client and contacts manager, which each register themselves as the singleton their getInstance
 * returns.
 */
package org.belrito.iris.app;

import android.app.Application;

import com.hexatel.hexacloud.R;

import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.http.HttpClient;
import org.belrito.iris.util.StorageUtils;

public class IrisApp extends Application {
	private final ContactRecord contactRecord = new ContactRecord();

	@Override
	public void onCreate() {
		super.onCreate();
		StorageUtils.init(getFilesDir());
		new HttpClient(getString(R.string.server_url));
		new ContactsManager(this);
	}

	public ContactRecord getContactRecord() {
		return contactRecord;
	}
}
