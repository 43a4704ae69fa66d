/*
 * Static wrappers over ConnectionUtils that also keep the latest reply in a shared field,
 * overwritten by every call.
 */
package com.seltalix.seltalix;

public class WebServices {
	public static String response;

	public static String webResponse(String jsonData, String urlString) {
		response = ConnectionUtils.postData(jsonData.toString(), urlString);
		return response;
	}

	public static String getData(String urlString) {
		return response = ConnectionUtils.getData(urlString);
	}
}
