/*
 * Builds a multipart/form-data body from name/value pairs and POSTs it with the CAKEPHP cookie. It
 * can run synchronously through send(), or as an AsyncTask whose doInBackground calls send().
 * createBoundaryMessage writes the field parts and send appends the closing delimiter, so an
 * override can add parts before the end. Without setCookie, "CAKEPHP=" is sent with an empty
 * value.
 */
package jp.co.bradalix.whatifcamera;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * POSTs form fields as multipart/form-data with the CAKEPHP cookie, in the background.
 * HttpMultipartRequestWithPhoto adds photo parts after the fields.
 */
public class HttpMultipartRequest extends AsyncTask<String, Integer, String> {
	/**
	 * The same constant goes into the Content-Type header and between the parts, so the two always
	 * match.
	 */
	protected static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

	protected String m_Url;
	protected String m_strCookie = "";
	protected List<NameValuePair> m_PostData;

	/**
	 * @param url 送信先URL
	 * @param postData POSTデータ
	 */
	public HttpMultipartRequest(String url, List<NameValuePair> postData) {
		super();
		m_Url = url;
		m_PostData = postData;
	}

	/** Value of the CAKEPHP cookie sent with the request. */
	public void setCookie(String strCookie) {
		m_strCookie = strCookie;
	}

	/**
	 * One part per form field, each opened by "--" and the boundary and closed by a line break.
	 */
	protected String createBoundaryMessage() {
		StringBuffer res = new StringBuffer();
		for (NameValuePair pair : m_PostData) {
			res.append("--").append(BOUNDARY).append("\r\n");
			res.append("Content-Disposition: form-data; name=\"").append(pair.getName()).append("\"\r\n\r\n");
			// Values are written as given; the whole body is turned into UTF-8 bytes in send().
			res.append(pair.getValue()).append("\r\n");
		}
		return res.toString();
	}

	/**
	 * @return the response body, or null when the request fails
	 */
	public String send() {
		String res = null;
		HttpURLConnection conn = null;
		try {
			NKTools.log("send url=" + m_Url);
			conn = (HttpURLConnection) new URL(m_Url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			conn.setRequestProperty("User-Agent", "Android");
			conn.setRequestProperty("Cookie", "CAKEPHP=" + m_strCookie);
			conn.setRequestMethod("POST");

			OutputStream os = conn.getOutputStream();
			os.write(createBoundaryMessage().getBytes("UTF-8"));
			// Closing delimiter, the boundary followed by "--"; with no fields the body is just
			// this line.
			os.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			os.flush();
			os.close();

			// For an error status getInputStream throws, so res stays null; the finally block
			// disconnects in every case.
			res = NKTools.convertInputStream2String(conn.getInputStream());
			NKTools.log("send end " + conn.getResponseCode());
		} catch (Exception e) {
			NKTools.log("send Exception " + e.toString());
		} finally {
			if (conn != null) conn.disconnect();
		}
		return res;
	}

	@Override
	protected String doInBackground(String... params) {
		return send();
	}
}
