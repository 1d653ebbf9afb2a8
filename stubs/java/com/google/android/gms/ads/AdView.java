// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView): a plain view that keeps the
// last AdRequest it was asked to load instead of fetching an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdRequest mLastAdRequest;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		mLastAdRequest = adRequest;
	}

	/** The request of the last loadAd call, or null. */
	public AdRequest getLastAdRequest() {
		return mLastAdRequest;
	}
}
