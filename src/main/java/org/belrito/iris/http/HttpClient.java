/*
 * Wraps a Retrofit service for one endpoint path. The GET is blocking, and its raw bytes are saved
 * to the local file. The POST is asynchronous: it sends XML with a timestamp query, and Gson turns
 * its JSON answer into a UMSResponse. Each construction replaces the instance that getInstance
 * returns.
 */
package org.belrito.iris.http;

import com.belrito.android.log.Logger;
import com.belrito.android.umslibrary.response.UMSResponse;

import org.belrito.iris.util.StorageUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Talks to the contact-storage server.
 */
public class HttpClient {
	interface ContactStorageApi {
		@GET("contactstorage")
		Call<ResponseBody> getContactStorage();

		@POST("contactstorage")
		Call<UMSResponse> setContactStorage(@Query("timestamp") String timestamp, @Body RequestBody xml);
	}

	private static HttpClient instance;
	private final ContactStorageApi api;

	public HttpClient(String baseUrl) {
		// Retrofit requires the base URL to end in a slash, and the relative path contactstorage
		// is resolved against it.
		api = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
		                            .build().create(ContactStorageApi.class);
		instance = this;
	}

	public static HttpClient getInstance() {
		return instance;
	}

	/**
	 * Fetches the contact storage and stores it locally; when the fetch fails the stored copy stays.
	 */
	public void queryContactStorage() {
		try {
			// execute blocks the calling thread until the answer arrives, so this method belongs
			// off the main thread.
			Response<ResponseBody> response = api.getContactStorage().execute();
			if (response.isSuccessful()) {
				StorageUtils.saveContactStorageXml(response.body().bytes());
			}
		} catch (Exception e) {
			Logger.error("HttpClient", e.getMessage(), e);
		}
	}

	public void setContactStorage(String timestamp, String xml, Callback<UMSResponse> callback) {
		// The string is encoded as UTF-8, the charset named in the media type.
		api.setContactStorage(timestamp, RequestBody.create(MediaType.get("application/xml; charset=utf-8"), xml))
		   .enqueue(callback);
	}
}
