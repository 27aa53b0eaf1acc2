/*
 * Checks the contact-storage job end to end against a MockWebServer. Each case queues the GET
 * answer and, when a post is expected, the POST answer, then runs the job for contact 7. It then
 * inspects the recorded requests, the result code, the toast and the local file.
 */
package org.belrito.iris.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrito.android.umslibrary.response.UMSResponse;
import com.hexatel.hexacloud.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.belrito.iris.datamodel.db.ContactStorageSettings;
import org.belrito.iris.http.HttpClient;
import org.belrito.iris.util.StorageUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Callback;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContactStorageTaskTest {
	/**
	 * Gson reads this into a UMSResponse that is not an error response.
	 */
	private static final String OK = "{\"result\":\"success\"}";
	private final MockWebServer server = new MockWebServer();

	@Before
	public void startServer() throws Exception {
		// A fresh HttpClient on the mock server replaces the singleton, so the manager's job talks
		// to this server.
		server.start();
		new HttpClient(server.url("/").toString());
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	/** Serves storedXml, answers the post with answer (if any), runs the job for contact 7 and gives the result code. */
	private int setContact7(String storedXml, String existingXml, String answer) throws Exception {
		// MockWebServer answers requests in queue order: the first queued body answers the GET,
		// and the second answers the POST.
		server.enqueue(new MockResponse().setBody(storedXml));
		if (answer != null) {
			server.enqueue(new MockResponse().setBody(answer));
		}
		BlockingQueue<Integer> result = new ArrayBlockingQueue<>(1);
		ContactsManager.getInstance().setContactStorage(new ContactStorageSettings("7", "New Name", "details"),
				"555-0000", existingXml, result::add);
		// A timeout gives null, and unboxing that into the int result fails the test instead of
		// letting it hang.
		Integer code = result.poll(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return code;
	}

	private String rewrite(String storedXml, String existingXml) throws Exception {
		assertEquals(200, setContact7(storedXml, existingXml, OK));
		server.takeRequest();
		String posted = server.takeRequest().getBody().readUtf8();
		// Drops everything up to the end of the XML declaration and sets every timestamp attribute
		// to T, so the expectations don't depend on the clock; timestamp="t" becomes
		// timestamp="T", and an element without the attribute stays without it.
		return posted.substring(posted.indexOf("?>") + 2).replaceAll("timestamp=\"[^\"]*\"", "timestamp=\"T\"");
	}

	@Test
	public void setsNameAndHomePhoneOfTheContactAndPostsIt() throws Exception {
		String other = "<contact id=\"8\"><display_name>Other</display_name><communication type=\"home_phone\">333</communication></contact>";
		assertEquals(200, setContact7("<contacts timestamp=\"old\"><contact id=\"7\" timestamp=\"old\"><display_name>Old</display_name>"
				+ "<communication type=\"home_phone\">111</communication><communication type=\"mobile\">222</communication></contact>"
				+ other + "</contacts>", null, OK));
		assertEquals("/contactstorage", server.takeRequest().getPath());
		RecordedRequest post = server.takeRequest();
		String timestamp = post.getRequestUrl().queryParameter("timestamp");
		// The query timestamp must be a date and a 24-hour time, separated by one space.
		assertTrue(timestamp, timestamp.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		String posted = post.getBody().readUtf8();
		// The job replaces the display name and home phone of contact 7 and keeps its mobile entry
		// and contact 8. It writes the same timestamp on the root and on contact 7.
		assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><contacts timestamp=\"" + timestamp
				+ "\"><contact id=\"7\" timestamp=\"" + timestamp + "\"><display_name>New Name</display_name>"
				+ "<communication type=\"home_phone\">555-0000</communication><communication type=\"mobile\">222</communication></contact>"
				+ other + "</contacts>", posted);
		assertEquals(posted, new String(StorageUtils.getContactStorageXml(), "UTF-8"));
	}

	@Test
	public void reportsFailureWithAToast() throws Exception {
		String stored = "<contacts><contact id=\"7\"/></contacts>";
		// An error answer gives 300 and a toast, and the local file keeps the copy fetched by the
		// GET.
		assertEquals(300, setContact7(stored, null, "{\"result\":\"error\"}"));
		String error = RuntimeEnvironment.getApplication().getString(R.string.set_contact_storage_error);
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertEquals(stored, new String(StorageUtils.getContactStorageXml(), "UTF-8"));

		ShadowToast.reset();
		// Unclosed stored XML fails before any post, so no POST answer is queued. The count of 3
		// is the GET and POST of the first case plus this GET.
		assertEquals(300, setContact7("<contacts><contact id=\"7\">", null, null));
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertEquals(3, server.getRequestCount());

		// Replaces the singleton with a client whose post reports a transport failure at once,
		// without sending a request to the server.
		new HttpClient(server.url("/").toString()) {
			@Override
			public void setContactStorage(String timestamp, String xml, Callback<UMSResponse> callback) {
				callback.onFailure(null, new IOException("refused")); // answered before the task waits
			}
		};
		assertEquals(300, setContact7(stored, null, null));
	}

	@Test
	public void rewritesEmptySplitAndUpperCaseElements() throws Exception {
		String phone = "<communication type=\"home_phone\">555-0000</communication>";
		// Empty elements get their text. The root's timestamp is rewritten, while contact 7, which
		// had no timestamp, gets none.
		assertEquals("<contacts timestamp=\"T\"><contact id=\"7\"><display_name>New Name</display_name>" + phone
						+ "<communication type=\"mobile\">222</communication></contact></contacts>",
				rewrite("<contacts timestamp=\"t\"><contact id=\"7\"><display_name/><communication type=\"home_phone\"/>"
						+ "<communication type=\"mobile\">222</communication></contact></contacts>", null));
		// Newlines between elements are kept, and a root without a timestamp stays without one.
		assertEquals("<contacts><contact id=\"7\">\n<display_name>New Name</display_name>\n" + phone + "\n</contact></contacts>",
				rewrite("<contacts><contact id=\"7\">\n<display_name/>\n<communication type=\"home_phone\">1</communication>\n</contact></contacts>", null));
		assertEquals("<contacts><contact id=\"7\"><display_name>New Name</display_name>" + phone + "</contact></contacts>",
				rewrite("<contacts><contact id=\"7\"><display_name>Tom &amp; Jerry</display_name>"
						+ "<communication type=\"home_phone\">5&amp;5</communication></contact></contacts>", null));
		// Element names are matched regardless of case, and the case written in the input is kept.
		assertEquals("<contacts><contact id=\"7\"><DISPLAY_NAME>New Name</DISPLAY_NAME>" + phone + "</contact></contacts>",
				rewrite("<contacts><contact id=\"7\"><DISPLAY_NAME>Old</DISPLAY_NAME><communication type=\"home_phone\">1</communication></contact></contacts>", null));
		// A self-closing contact gains both elements, and existingXml goes in just before the
		// closing contacts tag.
		assertEquals("<contacts><contact id=\"7\"><display_name>New Name</display_name>" + phone + "</contact><contact id=\"9\"/></contacts>",
				rewrite("<contacts><contact id=\"7\"/></contacts>", "<contact id=\"9\"/>"));
	}
}
