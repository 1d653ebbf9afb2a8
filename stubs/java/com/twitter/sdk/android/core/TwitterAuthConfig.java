// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterAuthConfig): the app's consumer key.
// The stand-in signs no requests, so the secret is not kept.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

	private final String mConsumerKey;

	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
		mConsumerKey = consumerKey;
	}

	public String getConsumerKey() {
		return mConsumerKey;
	}
}
