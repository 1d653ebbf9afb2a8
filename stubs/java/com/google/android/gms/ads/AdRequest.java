// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): an ad request with no
// targeting, made by its Builder.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
		// made by Builder.build() only
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
