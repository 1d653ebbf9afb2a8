// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): hands out
// a registration id made of the sender ids and an id of this instance, the same on every call.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging sInstance;

	private final String mInstanceId = UUID.randomUUID().toString();

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	/**
	 * Built locally and never throws, unlike GCM, whose register contacts Google's servers over
	 * the network.
	 */
	public String register(String... senderIds) throws IOException {
		return TextUtils.join(",", senderIds) + ":" + mInstanceId;
	}
}
