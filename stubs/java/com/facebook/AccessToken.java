// Stand-in for the Facebook SDK (com.facebook.AccessToken): the token of the signed-in user, set by
// the stand-in LoginManager after a login and cleared by its logOut.
package com.facebook;

public final class AccessToken {

	private static AccessToken sCurrentAccessToken;

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrentAccessToken;
	}

	/**
	 * Only sets a field; the SDK also caches the token.
	 */
	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		sCurrentAccessToken = accessToken;
	}
}
