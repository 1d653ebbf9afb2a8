/*
 * Posts a push registration id to the own server as one multipart field, sent with the login
 * cookie. The request blocks, so it has to be called off the UI thread.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the GCM registration id to the own server.
 */
public final class GCMServerUtilities {
	private static final String SERVER_URL = "https://www.api-server.example/users/gcm_register/";

	/**
	 * POSTs data[regid] with the CAKEPHP cookie. Runs the request on the calling thread.
	 * @return true when the server answers
	 */
	public static boolean register(Context context, String regId, String cookie) {
		NKTools.log("GCMServerUtilities#register() regId = " + regId);
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("data[regid]", regId));
		HttpMultipartRequest request = new HttpMultipartRequest(SERVER_URL, postData);
		request.setCookie(cookie);
		// Any non-null body counts as success, even an empty one; HTTP or network errors give null
		// and so false.
		return request.send() != null;
	}
}
