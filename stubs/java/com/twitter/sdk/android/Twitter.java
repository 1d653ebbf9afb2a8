// Stand-in for Twitter Kit (com.twitter.sdk.android.Twitter): the kit that holds the session manager
// of the signed-in user.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

	private static final SessionManager<TwitterSession> sSessionManager = new SessionManager<TwitterSession>();

	/**
	 * Ignores the config, unlike Twitter Kit, which keeps it to sign requests.
	 */
	public Twitter(TwitterAuthConfig authConfig) {
	}

	public static SessionManager<TwitterSession> getSessionManager() {
		return sSessionManager;
	}

	public static void logOut() {
		sSessionManager.clearActiveSession();
	}
}
