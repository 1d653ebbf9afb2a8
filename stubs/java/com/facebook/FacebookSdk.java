// Stand-in for the Facebook SDK (com.facebook.FacebookSdk): the stand-in needs no set-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	/**
	 * Does nothing; the SDK's call initializes it.
	 */
	public static synchronized void sdkInitialize(Context context) {
	}
}
