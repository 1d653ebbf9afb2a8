/*
 * Adds Twitter's media upload endpoint to the SDK client. The returned TWMediaEntity carries the
 * id that MyTwitterApiClient's status update then attaches.
 */
package jp.co.bradalix.whatifcamera;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Uploads photos to Twitter for the signed-in session.
 */
public class MyTwitterUploadClient extends TwitterApiClient {

	public MyTwitterUploadClient(TwitterSession session) {
		super(session);
	}

	public MediaService getMediaService() {
		return getService(MediaService.class);
	}

	/**
	 * Being form-encoded, the Base64 text is URL-encoded into the request body.
	 */
	public interface MediaService {
		/** mediaData is the photo in Base64. */
		@FormUrlEncoded
		@POST("/1.1/media/upload.json")
		void upload(@Field("media_data") String mediaData, Callback<TWMediaEntity> cb);
	}
}
