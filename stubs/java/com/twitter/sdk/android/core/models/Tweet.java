// Stand-in for Twitter Kit (com.twitter.sdk.android.core.models.Tweet): a posted status, as the
// Twitter API answers it in JSON.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {

	@SerializedName("id")
	public final long id;

	@SerializedName("text")
	public final String text;

	public Tweet(long id, String text) {
		this.id = id;
		this.text = text;
	}
}
