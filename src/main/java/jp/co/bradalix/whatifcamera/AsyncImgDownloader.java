/*
 * Fetches each file name in turn from m_strBaseUrl into m_strDir on the background thread of
 * AsyncTaskWithInterface, which then sends the result to postExecute or, once m_bFailed is set, to
 * failed(). init must run before execute, since doInBackground reads the three fields it sets.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;

import java.util.ArrayList;

/**
 * Downloads each given file name from the base URL into a directory, reporting progress in
 * percent. It stops when cancelled, and reports failed() when a file cannot be fetched.
 */
public class AsyncImgDownloader extends AsyncTaskWithInterface {
	private Context m_Context;
	private String m_strDir;
	private String m_strBaseUrl;

	public AsyncImgDownloader(AsyncTaskCallback callback, AsyncTaskCallbackFinish callbackFinish) {
		super(callback, callbackFinish);
	}

	/**
	 * @param con context for the download
	 * @param strDir directory the files are saved in (ends with a separator)
	 * @param strBaseUrl URL the file names are appended to
	 */
	public void init(Context con, String strDir, String strBaseUrl) {
		m_Context = con;
		m_strDir = strDir;
		m_strBaseUrl = strBaseUrl;
	}

	/**
	 * @return the names of the files downloaded
	 */
	@Override
	protected ArrayList<String> doInBackground(String... strFileNames) {
		m_Callback.doInBackground(strFileNames);
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < strFileNames.length; i++) {
			if (isCancelled()) {
				NKTools.log("AsyncImgDownloader cancelled");
				break;
			}
			// Source and target share the file name, so "a.png" goes from m_strBaseUrl + "a.png"
			// to m_strDir + "a.png"; -1 is the failure value checked below.
			long nRes = NKTools.DownloadAndSaveToSDCardFromUrl(m_strBaseUrl + strFileNames[i], m_strDir + strFileNames[i], m_Context);
			if (nRes == -1) {
				NKTools.log("AsyncImgDownloader failed " + strFileNames[i]);
				m_bFailed = true;
				break;
			}
			result.add(strFileNames[i]);
			// Integer percent of files done: with 3 files it reports 33, 66, then 100.
			publishProgress((i + 1) * 100 / strFileNames.length);
		}
		return result;
	}
}
