// Stand-in for Twitter Kit (com.twitter.sdk.android.core.Result): a call's data and its HTTP response.
package com.twitter.sdk.android.core;

import retrofit.client.Response;

public class Result<T> {

	public final T data;
	public final Response response;

	public Result(T data, Response response) {
		this.data = data;
		this.response = response;
	}
}
