// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): the
// device has current Play services, so the check answers ConnectionResult SUCCESS (0).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	// ConnectionResult codes
	private static final int SUCCESS = 0;
	private static final int SERVICE_MISSING = 1;
	private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	private static final int SERVICE_DISABLED = 3;
	private static final int SERVICE_INVALID = 9;

	public static int isGooglePlayServicesAvailable(Context context) {
		return SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == SERVICE_DISABLED || errorCode == SERVICE_INVALID;
	}

	/**
	 * A bare alert for any code; the library's returns null for unrecoverable codes and offers a
	 * fix.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.create();
	}
}
