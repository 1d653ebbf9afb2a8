// Stand-in for Twitter Kit (com.twitter.sdk.android.core.SessionManager): holds the active session.
package com.twitter.sdk.android.core;

public class SessionManager<T> {

	/**
	 * Held in memory only, unlike Twitter Kit, which persists sessions across restarts.
	 */
	private T mActiveSession;

	public synchronized T getActiveSession() {
		return mActiveSession;
	}

	public synchronized void setActiveSession(T session) {
		mActiveSession = session;
	}

	public synchronized void clearActiveSession() {
		mActiveSession = null;
	}
}
