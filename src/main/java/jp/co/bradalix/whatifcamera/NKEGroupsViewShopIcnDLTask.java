/*
 * Downloads one group part image by file name, saves it under SDCardCtrl.EGroupsImgsDir, reports
 * success to the listener, then shows the saved file in the ImageView passed to execute. A size of
 * -1 from the download counts as failure. The listener is called from doInBackground, so on the
 * worker thread, before the image is shown.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class NKEGroupsViewShopIcnDLTask extends AsyncTask<ImageView, Integer, ImageView>{
	Bitmap m_Bitmap;
	String m_Url;
	String m_strDLFileName;
	private Context ctx;
	private OnTaskCompleted m_listener;
	
	/** Called when the download has finished. */
	public interface OnTaskCompleted {
        void onTaskCompleted(String strFileName, Boolean bSuccess);
    }
	
	public NKEGroupsViewShopIcnDLTask(Context context, String strDLFileName, OnTaskCompleted listener) {
		super();
		ctx = context;
		// The download URL and the saved file share the same file name.
		m_Url = "http://assets.example/egroups/parts/" + strDLFileName;
		m_strDLFileName = strDLFileName;
		m_listener = listener;
	}
	
	
	@Override
	protected ImageView doInBackground(ImageView... params) {
		Long nRes = (long)0;

		if(m_Url != null){
			String strSaveFilePath = SDCardCtrl.EGroupsImgsDir + m_strDLFileName;
			String strDLUrl = m_Url;
			nRes = NKTools.DownloadAndSaveToSDCardFromUrl(strDLUrl, strSaveFilePath, ctx);
			NKTools.log(strDLUrl + " download total size = " + nRes);
		}
		
		// -1 means the download failed
		m_listener.onTaskCompleted(m_strDLFileName, (nRes != -1));
	
		// The progress handler is empty, so this update has no visible effect.
		publishProgress(0);
		
		// Hands the first ImageView to onPostExecute; execute must be given one.
		return params[0];
	}
	
    @Override
    protected void onProgressUpdate(Integer... values) {
    }
    

    @Override
    protected void onPostExecute(ImageView v) {
    	try {
    		String strPath = SDCardCtrl.EGroupsImgsDir + m_strDLFileName;
    		File file = new File(strPath);

    		// Shows the image only if the file exists, so a failed download leaves the view as it
    		// was; any exception while decoding is logged.
    		if (file.exists()) {
	    		v.setImageBitmap(NKBitmapFactory.getBitmap(ctx, Uri.fromFile(file), Bitmap.Config.ARGB_8888, 1));
	    		v.setVisibility(View.VISIBLE);
    		}
    	} catch (Exception e) {
            Log.e(NKConfig.TAG, e.toString());
    	}
    }	
}
