package jp.co.bradalix.whatifcamera;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the GCM registration id to the own server.
 */
public final class GCMServerUtilities {
	private static final String SERVER_URL = "http://www.api-server.example/users/gcm_register/";

	/**
	 * POSTs data[regid] with the CAKEPHP cookie. Runs the request on the calling thread.
	 * @return true when the server answers 200
	 */
	public static boolean register(Context context, String regId, String cookie) {
		NKTools.log("GCMServerUtilities#register() regId = " + regId);
		boolean bRet = false;
		HttpURLConnection conn = null;
		try {
			byte[] body = ("data[regid]=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(SERVER_URL).openConnection();
			conn.setConnectTimeout(20000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Cookie", "CAKEPHP=" + cookie);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			int status = conn.getResponseCode();
			NKTools.log("GCMServerUtilities#register() status = " + status);
			bRet = (status == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			NKTools.log("GCMServerUtilities#register() error " + e.toString());
		} finally {
			if (conn != null) conn.disconnect();
		}
		return bRet;
	}
}
