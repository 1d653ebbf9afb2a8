// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterApiClient): Retrofit services on the
// Twitter API host, each request carrying the app's consumer key and the session's token.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.Twitter;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class TwitterApiClient {

	private final RestAdapter mRestAdapter;

	public TwitterApiClient(final TwitterSession session) {
		final TwitterAuthConfig authConfig = Twitter.getInstance().getAuthConfig();
		mRestAdapter = new RestAdapter.Builder()
				.setEndpoint("https://api.twitter.com")
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						request.addHeader("Authorization", "OAuth oauth_consumer_key=\"" + authConfig.getConsumerKey()
								+ "\", oauth_token=\"" + session.getAuthToken() + "\"");
					}
				})
				.build();
	}

	protected <T> T getService(Class<T> cls) {
		return mRestAdapter.create(cls);
	}
}
