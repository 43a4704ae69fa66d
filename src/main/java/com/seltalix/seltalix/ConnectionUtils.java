/*
 * Sends HTTP requests and returns the whole response body as a string. postData sends a JSON body
 * with POST and getData sends a GET with no body. Both go through request, which returns null on
 * any failure, so callers check for null instead of catching.
 */
package com.seltalix.seltalix;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionUtils {
    private static String TAG = "ConnectionUtils";

    public static String postData(String jsonData, String urlString) {
        return request("POST", jsonData, urlString);
    }

    public static String getData(String urlString) {
        return request("GET", null, urlString);
    }

    // The response body, or null when the request fails
    private static String request(String method, String body, String urlString) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            urlConnection.setRequestMethod(method);
            if (body != null) {
                // setDoOutput has to be set before getOutputStream, which otherwise throws; a null
                // body skips this so no output stream is opened.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                OutputStream os = urlConnection.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // HttpURLConnection throws here for a status of 400 or above, so an error reply such
            // as 404 also ends in null.
            InputStream is = urlConnection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int count;
            while ((count = is.read(data)) != -1) {
                out.write(data, 0, count);
            }
            is.close();
            // The bytes are gathered first and decoded once, so a UTF-8 character split across two
            // 1024-byte reads still decodes whole.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Request to " + urlString + " failed: " + e);
            return null;
        }
    }
}
