/*
 * Adds a status-update endpoint to the Twitter SDK's API client. getService builds an
 * implementation of MyStatusesService, and update posts asynchronously, delivering the Tweet or
 * the error to the callback.
 */
package jp.co.bradalix.whatifcamera;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Posts statuses to Twitter for the signed-in session.
 */
public class MyTwitterApiClient extends TwitterApiClient {

	public MyTwitterApiClient(TwitterSession session) {
		super(session);
	}

	public MyStatusesService getMyStatusesService() {
		return getService(MyStatusesService.class);
	}

	/**
	 * Photo tweets pass the media_id_string values returned by MyTwitterUploadClient's upload as
	 * mediaIds.
	 */
	public interface MyStatusesService {
		/** Null fields are left out of the form. mediaIds: comma-separated ids of uploaded media. */
		@FormUrlEncoded
		@POST("/1.1/statuses/update.json")
		void update(@Field("status") String status, @Field("in_reply_to_status_id") Long inReplyToStatusId,
				@Field("media_ids") String mediaIds, Callback<Tweet> cb);
	}
}
