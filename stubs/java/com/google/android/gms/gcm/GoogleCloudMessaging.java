// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): hands out
// a registration id made of the sender ids and an id of this instance, the same on every call.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;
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

	/** Blocks on a phone, so as there it must not be called on the main thread. */
	public String register(String... senderIds) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IOException("MAIN_THREAD");
		}
		return TextUtils.join(",", senderIds) + ":" + mInstanceId;
	}
}
