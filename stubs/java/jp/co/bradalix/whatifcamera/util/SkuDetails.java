// Stand-in for the Google Play in-app billing helper (SkuDetails of the billing sample's util
// package): the store's price and description of a product.
package jp.co.bradalix.whatifcamera.util;

public class SkuDetails {

	private final String mPrice;
	private final String mDescription;

	/**
	 * Takes the values directly, unlike the sample's SkuDetails, which parses them from the
	 * store's JSON.
	 */
	public SkuDetails(String price, String description) {
		mPrice = price;
		mDescription = description;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
