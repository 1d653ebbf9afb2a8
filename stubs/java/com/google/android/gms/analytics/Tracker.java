// Stand-in for Google Play services Analytics (com.google.android.gms.analytics.Tracker):
// every hit sent is kept in `hits` (in order) instead of going to Google, so tests can read it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** The hits sent, each with the tracker's own fields ("&tid", and "&cd" once a screen name is set). */
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAdvertisingIdCollection(boolean enable) {
	}

	/**
	 * Ignored; the library would send a screen hit on each activity start by itself.
	 */
	public void enableAutoActivityTracking(boolean enable) {
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&tid", mTrackingId);
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		hit.putAll(params);
		hits.add(hit);
	}
}
