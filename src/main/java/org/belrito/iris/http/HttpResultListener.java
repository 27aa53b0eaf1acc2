/*
 * Callback that receives the numeric result code of a contact-storage job.
 */
package org.belrito.iris.http;

public interface HttpResultListener {
	void onResult(int code);
}
