/*
 * Forwards each AsyncTask stage to an AsyncTaskCallback and, after a normal finish, always
 * notifies the AsyncTaskCallbackFinish. Subclasses such as AsyncImgDownloader replace
 * doInBackground and set m_bFailed there. onPostExecute reads that flag on the UI thread to choose
 * between failed() and postExecute. A cancelled task gets onCancelled instead of onPostExecute
 * from AsyncTask, so cancel() is called and the finish callback is not.
 */
package jp.co.bradalix.whatifcamera;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * AsyncTask that hands each step to an AsyncTaskCallback and reports the end to an
 * AsyncTaskCallbackFinish.
 */
public class AsyncTaskWithInterface extends AsyncTask<String, Integer, ArrayList<String>> {

	public interface AsyncTaskCallback {
		void preExecute();
		void postExecute(ArrayList<String> result);
		void progressUpdate(int progress);
		void cancel();
		void doInBackground(String... params);
		void failed();
	}

	public interface AsyncTaskCallbackFinish {
		void onAsyncTaskWithInterfaceFinish();
	}

	protected AsyncTaskCallback m_Callback;
	protected AsyncTaskCallbackFinish m_CallbackFinish;
	/** Set in the background when the work failed; onPostExecute then reports failed(). */
	protected boolean m_bFailed = false;

	public AsyncTaskWithInterface(AsyncTaskCallback callback, AsyncTaskCallbackFinish callbackFinish) {
		super();
		m_Callback = callback;
		m_CallbackFinish = callbackFinish;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		m_Callback.preExecute();
	}

	/**
	 * The callback does the work; the result lists the params it was given.
	 */
	@Override
	protected ArrayList<String> doInBackground(String... params) {
		m_Callback.doInBackground(params);
		return new ArrayList<String>(Arrays.asList(params));
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Only the first value is forwarded; any further values in one publishProgress call are
		// dropped.
		m_Callback.progressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		super.onPostExecute(result);
		if (m_bFailed) {
			m_Callback.failed();
		} else {
			m_Callback.postExecute(result);
		}
		// This runs after either branch, so the finish listener also hears of failed runs.
		m_CallbackFinish.onAsyncTaskWithInterfaceFinish();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		m_Callback.cancel();
	}
}
