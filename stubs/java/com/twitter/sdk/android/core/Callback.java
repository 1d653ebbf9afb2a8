// Stand-in for Twitter Kit (com.twitter.sdk.android.core.Callback): a Retrofit callback that hands
// success on as a Result and failure as a TwitterException.
package com.twitter.sdk.android.core;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class Callback<T> implements retrofit.Callback<T> {

	@Override
	public final void success(T t, Response response) {
		success(new Result<T>(t, response));
	}

	@Override
	public final void failure(RetrofitError error) {
		failure(new TwitterException(error.getMessage(), error));
	}

	public abstract void success(Result<T> result);

	public abstract void failure(TwitterException exception);
}
