/*
 * Runs one GET off the UI thread and hands the parsed object, or null, to an AsyncCallback,
 * forwarding each AsyncTask step one to one. Only the first url passed to execute is read.
 */
package jp.co.bradalix.whatifcamera;

import android.os.AsyncTask;

import org.json.JSONException;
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
		// A null body skips parsing, and malformed text throws JSONException below, so postExecute
		// gets null in both cases and the caller cannot tell them apart.
		String json = NKTools.getJsonFromUrl(urls[0]);
		try {
			return json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			NKTools.log("AsyncJsonLoader error " + e.toString());
			return null;
		}
	}
}
