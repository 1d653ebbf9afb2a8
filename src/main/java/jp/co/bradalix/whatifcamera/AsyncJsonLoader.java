package jp.co.bradalix.whatifcamera;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * GETs a URL in the background and parses the body as a JSONObject; null when either fails.
 */
public class AsyncJsonLoader extends AsyncTask<String, Integer, JSONObject> {

	public interface AsyncCallback {
		void preExecute();
		void postExecute(JSONObject result);
		void progressUpdate(int progress);
		void cancel();
	}

	private AsyncCallback m_AsyncCallback = null;

	public AsyncJsonLoader(AsyncCallback callback) {
		m_AsyncCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		m_AsyncCallback.preExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		m_AsyncCallback.progressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		m_AsyncCallback.postExecute(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		m_AsyncCallback.cancel();
	}

	@Override
	protected JSONObject doInBackground(String... urls) {
		JSONObject json = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setConnectTimeout(20000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				json = new JSONObject(NKTools.convertInputStream2String(conn.getInputStream()));
			} else {
				NKTools.log("AsyncJsonLoader status " + conn.getResponseCode());
			}
		} catch (Exception e) {
			NKTools.log("AsyncJsonLoader error " + e.toString());
		} finally {
			if (conn != null) conn.disconnect();
		}
		return json;
	}
}
