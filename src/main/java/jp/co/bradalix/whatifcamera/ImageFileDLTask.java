/*
 * Loads a bitmap for one URL off the UI thread and shows it in the ImageView passed to execute
 * with a fade-in animation. doInBackground first checks NKImageCache and downloads only on a miss,
 * caching non-null results. It stores the bitmap in m_Bitmap, which onPostExecute then reads on
 * the UI thread.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * call url & get Bitmap
 * 
 */
public class ImageFileDLTask extends AsyncTask<ImageView, Integer, ImageView> {
	private Context ctx;
	String m_Url;
	Bitmap m_Bitmap;
	public ImageFileDLTask(Context c, String url)
	{
		ctx = c;
		m_Url = url;
	}
	@Override
	protected ImageView doInBackground(ImageView... params) {
		// With a null URL nothing loads, but the view is still returned and made visible.
		if (m_Url != null){
    		//優先してキャッシュから読む
    		m_Bitmap = NKImageCache.getImage(m_Url);
    		if (m_Bitmap == null){
    			m_Bitmap = getImage(m_Url);
    			if (m_Bitmap != null){
    				// Only successful decodes are cached, so a failed URL is fetched again next
    				// time.
    				NKImageCache.setImage(m_Url, m_Bitmap);
    			}
    		}
    	}    	
		// onProgressUpdate is empty, so this call has no visible effect.
		publishProgress(0);
		// Only the first view passed to execute is used; at least one must be given.
		return params[0];
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	/**
	 * 画像取得
	 * @param key URL
	 */
	public  Bitmap  getImage(String key) {

		Bitmap bitmap = null;
		InputStream is = null;
		BufferedHttpEntity bufHttpEntity = null;
		HttpGet httpRequest = null;
	    try {
	       httpRequest = new HttpGet(key);
	       DefaultHttpClient httpclient = new DefaultHttpClient();
		   HttpResponse response = httpclient.execute(httpRequest);
	       HttpEntity entity = response.getEntity();
	       // Buffers the whole response body in memory before decoding.
	       bufHttpEntity = new BufferedHttpEntity(entity);
	       is = bufHttpEntity.getContent();
	       // Returns null when the bytes are not a decodable image, e.g. an error page.
	       bitmap = BitmapFactory.decodeStream(is);
	       is.close();
	     } catch (MalformedURLException e) {
	        // イメージのURLが不正な場合
	        e.printStackTrace();
	        bitmap = null;
	    } catch (IOException e) {
	        e.printStackTrace();
	        bitmap = null;
	    }
	    return bitmap;
	}

	@Override
	protected void onPostExecute(ImageView v) {
		try{
			if (m_Bitmap != null){
				v.setImageBitmap(m_Bitmap);
			}
			if (v != null)
			{
				// Shown even when no bitmap was loaded.
				v.setVisibility(View.VISIBLE);
				//アニメーション、透過からはっきり
				Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.imgviewalpha);
				v.startAnimation(anim);
			}
		}
		catch (Exception e){
			// Failures here are logged and not rethrown.
			Log.e(NKConfig.TAG, e.toString());
		}
	}


}
