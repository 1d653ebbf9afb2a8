// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterSession): a signed-in user's token.
package com.twitter.sdk.android.core;

public class TwitterSession {

	private final String mAuthToken;

	public TwitterSession(String authToken) {
		mAuthToken = authToken;
	}

	public String getAuthToken() {
		return mAuthToken;
	}
}
