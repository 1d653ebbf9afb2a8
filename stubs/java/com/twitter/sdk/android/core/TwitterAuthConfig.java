// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterAuthConfig): the stand-in signs no
// requests, so neither the consumer key nor the secret is kept.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
	}
}
