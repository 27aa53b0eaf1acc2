/*
 * Rebuilds the stored contact storage XML for one contact and posts it to the server, blocking
 * until the server answers. run() reads the stored bytes and SAX-parses them. It streams every
 * parse event into an XmlSerializer backed by a StringWriter. Along the way it replaces or inserts
 * the matching contact's display_name and home_phone text, refreshes timestamp attributes and
 * splices existingXml in before the closing contacts tag. In endDocument the new XML goes to
 * setContactStorage, and the parsing thread waits on contactsManager.lock until the callback marks
 * the answer. The listener then receives 200 or 300.
 */
package org.belrito.iris.contacts;

import android.util.Xml;
import android.widget.Toast;

import com.hexatel.hexacloud.R;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.ContactStorageSettings;
import org.belrito.iris.http.HttpClient;
import org.belrito.iris.http.HttpResultListener;
import org.belrito.iris.util.DateUtils;
import org.belrito.iris.util.StorageUtils;

import com.belrito.android.log.Logger;
import com.belrito.android.umslibrary.response.UMSResponse;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ContactStorageTask implements Runnable {
	private final ContactsManager contactsManager;
	private final ContactStorageSettings storageSettings;
	/**
	 * Text written as the body of the matching contact's home_phone communication element, whether
	 * replaced or inserted.
	 */
	private final String homePhone;
	/**
	 * Raw markup written verbatim just before the closing contacts tag; null means nothing is
	 * added.
	 */
	private final String existingXml;
	private final HttpResultListener listener;

	ContactStorageTask(ContactsManager contactsManager,
	                   ContactStorageSettings storageSettings,
	                   String homePhone, String existingXml, HttpResultListener listener) {
		this.contactsManager = contactsManager;
		this.storageSettings = storageSettings;
		this.homePhone = homePhone;
		this.existingXml = existingXml;
		this.listener = listener;
	}

	/**
	 * Blocks the calling thread until the post's callback has answered, which it marks and signals on
	 * contactsManager.lock.
	 */
	@Override
	public void run() {
		HttpClient.getInstance().queryContactStorage();

		// A null result makes the ByteArrayInputStream constructor throw, which lands in the outer
		// catch; the dump there is skipped because of its null check.
		byte[] contactsXMLBytes = StorageUtils.getContactStorageXml();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespaces off, qName carries the raw tag name, which is what every comparison
			// in the handler uses.
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
			SAXParser saxParser = factory.newSAXParser();

			final String contactId = storageSettings.getContactId();

			final StringWriter writer = new StringWriter();
			final XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);

			InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(contactsXMLBytes),
					"UTF-8");
			InputSource source = new InputSource(reader);
			source.setEncoding("UTF-8");
			// All handler callbacks, including the blocking endDocument, run on this thread, so
			// run() returns only after the server has answered or an error is reported.
			saxParser.parse(source, new DefaultHandler2() {

				// Written by the network callback and read after the wait; it is set before the
				// synchronized block in onResponse, so releasing the lock publishes it.
				boolean success = false;
				// Only touched while holding contactsManager.lock; it ends the wait loop in
				// endDocument.
				boolean answered = false;
				// Set at the start tag of the contact whose id attribute equals contactId, and
				// cleared at that contact's end tag.
				boolean inContact = false;
				boolean pendingDisplayName = false;
				boolean pendingHomePhone = false;
				boolean displayNameWritten = false;
				boolean homePhoneWritten = false;
				String communicationType = null;
				// Holds the last timestamp value written; it stays null when the document has no
				// timestamp attribute and is sent as is.
				String timestamp;

				@Override
				public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
					// external entities are never loaded
					return new InputSource(new StringReader(""));
				}

				@Override
				public void startDocument() {
					try {
						// Declares UTF-8 with standalone set, matching the encoding used to read
						// the input.
						serializer.startDocument("UTF-8", true);
					} catch (Exception e) {
						Logger.error("ContactsManager", e.getMessage(), e);
					}
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					try {
						// write opening tag
						serializer.startTag("", qName);
						if ("contact".equalsIgnoreCase(qName)) {
							String id = attributes.getValue("id");
							// A contact without an id attribute gives null here, which never
							// equals contactId.
							if (contactId.equals(id)) {
								inContact = true;
							}

						}
						if (inContact) {
							// we're inside our contact
							if ("display_name".equalsIgnoreCase(qName)) {
								pendingDisplayName = true;
							}
						}

						// write attributes
						for (int i = 0; i < attributes.getLength(); i++) {
							String attrName = attributes.getQName(i);
							String attrValue = attributes.getValue(i);
							if ("timestamp".equalsIgnoreCase(attrName)) {
								// Every timestamp attribute in the document is rewritten, not only
								// the matching contact's.
								attrValue = DateUtils.getCurrentDate() + " " + StorageUtils.getTimestampSuffix();
								timestamp = attrValue;
							}
							// Any element inside the contact with type home_phone arms the
							// replacement, and its text is suppressed until its end tag.
							if (inContact && "type".equalsIgnoreCase(attrName) &&
							    "home_phone".equalsIgnoreCase(attrValue)) {
								communicationType = "home_phone";
								pendingHomePhone = true;
							}
							serializer.attribute("", attrName, attrValue);
						}
					} catch (Exception e) {
						Logger.error("ContactsManager", e.getMessage(), e);
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					try {
						// The old text of a matching element, which may come in several chunks, is
						// dropped; the new value is written at its end tag.
						if (!pendingDisplayName && !pendingHomePhone) {
							serializer.text(new String(ch, start, length));
						}
					} catch (Exception e) {
						Logger.error("ContactsManager", e.getMessage(), e);
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					try {
						// For example, a matching contact with a display_name but no home_phone
						// communication gets its name replaced, and a new communication element is
						// inserted just before its end tag.
						if ("contact".equalsIgnoreCase(qName)) {
							if (inContact) {
								inContact = false;
								// This adds a display_name only when the contact had none.
								if (!pendingDisplayName && !displayNameWritten) {
									// no display_name found, insert one now
									serializer.startTag("", "display_name");
									serializer.text(storageSettings.getDisplayName());
									serializer.endTag("", "display_name");
								}
								if (!pendingHomePhone && !homePhoneWritten) {
									// no communication (home_phone) found, insert one now
									serializer.startTag("", "communication");
									serializer.attribute("", "type", "home_phone");
									serializer.text(homePhone);
									serializer.endTag("", "communication");
								}
							}
						} else if (inContact && "display_name".equalsIgnoreCase(qName)) {
							// The original text was suppressed in characters, so the new value
							// becomes the element's only text.
							serializer.text(storageSettings.getDisplayName());
							pendingDisplayName = false;
							displayNameWritten = true;
						} else if (inContact && "communication".equalsIgnoreCase(qName)) {
							if ("home_phone".equalsIgnoreCase(communicationType)) {
								serializer.text(homePhone);
								pendingHomePhone = false;
								homePhoneWritten = true;
							}
							// Reset after each communication element so a non-home_phone type
							// can't carry over to the next one.
							communicationType = null;
						} else if ("contacts".equals(qName) && existingXml != null) {
							// re-insert the original contacts
							serializer.flush();
							writer.write(existingXml);
						}
						serializer.endTag("", qName);
					} catch (Exception e) {
						Logger.error("ContactsManager", e.getMessage(), e);
					}
				}

				@Override
				public void endDocument() {
					try {
						// Ending and flushing the document first ensures writer holds the complete
						// text before it is read.
						serializer.endDocument();
						serializer.flush();

						final String xml = writer.toString();

						// post the updated contact storage and wait for the result
						ContactRecord contact = ((IrisApp) contactsManager.context.getApplicationContext()).getContactRecord();
						HttpClient.getInstance()
						          .setContactStorage(timestamp, xml,
						                  new Callback<UMSResponse>() {
							                  @Override
							                  public void onResponse(
									                  Call<UMSResponse> call,
									                  Response<UMSResponse> response) {
								                  // A null body is treated as a failure just like an
								                  // error response.
								                  UMSResponse umsResponse = response.body();
								                  if (umsResponse != null &&
								                      !umsResponse.isErrorResponse()) {
									                  success = true;
									                  ContactsManager.getInstance().updateContact
											                  (storageSettings, storageSettings
													                  .getDetails());
									                  contact.update(storageSettings);
									                  // The rebuilt XML replaces the stored copy only on
									                  // success, so a failed post leaves the previous
									                  // document for the next run.
									                  StorageUtils.saveContactStorageXml(xml.getBytes());

									                  Logger.debug("ContactsManager", "Successfully set Contact Storage");
								                  } else {
									                  Logger.debug("ContactsManager", "Error setting " +
									                                           "Contact Storage : "
									                                           + response.code() + "::" + response.message());
								                  }
								                  // The flag is set under the same lock the waiting
								                  // thread holds, so the notifyAll can't be missed.
								                  synchronized (contactsManager.lock) {
									                  answered = true;
									                  contactsManager.lock.notifyAll();
								                  }
							                  }

							                  @Override
							                  public void onFailure(Call<UMSResponse> call,
							                                        Throwable t) {
								                  Logger.error("ContactsManager", t.getMessage(), t);
								                  synchronized (contactsManager.lock) {
									                  answered = true;
									                  contactsManager.lock.notifyAll();
								                  }
							                  }
						                  });
						synchronized (contactsManager.lock) {
							// The loop also covers a callback that answered before this block was
							// entered, and spurious wakeups.
							while (!answered) {
								contactsManager.lock.wait();
							}
						}
						if (!success) {
							// The toast is posted through mainHandler because this code runs on
							// the parsing thread.
							contactsManager.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(contactsManager.context,
											contactsManager.context
													.getString(R.string.set_contact_storage_error),
											Toast.LENGTH_LONG).show();
								}
							});
						}
						// 200 is reported only for a non-error body; an error response, a null
						// body or a transport failure all give 300.
						listener.onResult(success ? 200 : 300);
					} catch (Exception e) {
						// Failures here, including an interrupted wait, report 300 without a
						// toast.
						Logger.error("ContactsManager", e.getMessage(), e);
						listener.onResult(300);
					}
				}
			});
		} catch (Exception e) {
			// Reached for parser setup errors and malformed XML; exceptions inside the handler
			// callbacks are logged there and never propagate to this catch.
			if (contactsXMLBytes != null) {
				// dump contact xml document
				Logger.debug("ContactsManager", "Unable to parse Contact Storage XML : " +
				                         new String(contactsXMLBytes));
			}
			contactsManager.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(contactsManager.context,
							contactsManager.context
									.getString(R.string.set_contact_storage_error),
							Toast.LENGTH_LONG).show();
				}
			});
			// Every path that reaches this catch reports the same failure code, 300, as a failed
			// post.
			listener.onResult(300);
			Logger.error("ContactsManager", e.getMessage(), e);
		}
	}
}
