// Stand-in for the maker's server-response library, which no registry serves: the server's JSON
// answer, {"result":"success"} or {"result":"error","message":"..."}, read by Gson.
package com.belrito.android.umslibrary.response;

public class UMSResponse {
	private String result;

	public boolean isErrorResponse() {
		return !"success".equals(result);
	}
}
