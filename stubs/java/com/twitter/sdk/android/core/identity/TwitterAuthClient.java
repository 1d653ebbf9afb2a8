// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity.TwitterAuthClient): authorize
// starts the stand-in sign-in screen (OAuthActivity) for result; RESULT_OK makes a new session, the
// active one, and reports success; any other result reports failure.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

	// TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE in Twitter Kit
	private static final int REQUEST_CODE = 140;

	private Callback<TwitterSession> mCallback;

	public void authorize(Activity activity, Callback<TwitterSession> callback) {
		mCallback = callback;
		activity.startActivityForResult(new Intent(activity, OAuthActivity.class), REQUEST_CODE);
	}

	public int getRequestCode() {
		return REQUEST_CODE;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || mCallback == null) {
			return;
		}
		Callback<TwitterSession> callback = mCallback;
		mCallback = null;
		if (resultCode == Activity.RESULT_OK) {
			// This session carries no OAuth token, unlike Twitter Kit, whose session holds the
			// token granted at sign-in.
			TwitterSession session = new TwitterSession();
			Twitter.getSessionManager().setActiveSession(session);
			callback.success(new Result<TwitterSession>(session, null));
		} else {
			callback.failure(new TwitterException("Authorize failed."));
		}
	}
}
