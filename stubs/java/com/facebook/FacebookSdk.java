// Stand-in for the Facebook SDK (com.facebook.FacebookSdk): as in the SDK, logins need
// sdkInitialize to have run first.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static boolean sInitialized;

	public static synchronized void sdkInitialize(Context context) {
		sInitialized = true;
	}

	public static synchronized boolean isInitialized() {
		return sInitialized;
	}
}
