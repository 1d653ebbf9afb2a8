// Stand-in for Twitter Kit (com.twitter.sdk.android.Twitter): the kit that holds the app's auth
// config, and the session manager of the signed-in user.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

	private static final SessionManager<TwitterSession> sSessionManager = new SessionManager<TwitterSession>();

	private final TwitterAuthConfig mAuthConfig;

	public Twitter(TwitterAuthConfig authConfig) {
		mAuthConfig = authConfig;
	}

	public static Twitter getInstance() {
		Twitter twitter = Fabric.getKit(Twitter.class);
		if (twitter == null) {
			throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
		}
		return twitter;
	}

	public TwitterAuthConfig getAuthConfig() {
		return mAuthConfig;
	}

	public static SessionManager<TwitterSession> getSessionManager() {
		return sSessionManager;
	}

	public static void logOut() {
		sSessionManager.clearActiveSession();
	}
}
