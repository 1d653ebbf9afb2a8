// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterApiClient): Retrofit services on the
// Twitter API host.
package com.twitter.sdk.android.core;

import retrofit.RestAdapter;

public class TwitterApiClient {

	private final RestAdapter mRestAdapter;

	/**
	 * The session is ignored and requests go unsigned, unlike Twitter Kit, which signs each
	 * request with the session's token.
	 */
	public TwitterApiClient(TwitterSession session) {
		mRestAdapter = new RestAdapter.Builder().setEndpoint("https://api.twitter.com").build();
	}

	protected <T> T getService(Class<T> cls) {
		return mRestAdapter.create(cls);
	}
}
