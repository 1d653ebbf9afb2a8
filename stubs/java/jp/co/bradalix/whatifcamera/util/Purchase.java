// Stand-in for the Google Play in-app billing helper (Purchase of the billing sample's util
// package): one bought product with its order id and the payload given at purchase.
package jp.co.bradalix.whatifcamera.util;

public class Purchase {

	private final String mSku;
	private final String mOrderId;
	private final String mDeveloperPayload;

	/**
	 * Takes the fields directly, unlike the sample's Purchase, which parses the store's purchase
	 * JSON and keeps its signature.
	 */
	public Purchase(String sku, String orderId, String developerPayload) {
		mSku = sku;
		mOrderId = orderId;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase(sku:" + mSku + ", orderId:" + mOrderId + ")";
	}
}
