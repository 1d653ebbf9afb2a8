// Stand-in for the Google Play in-app billing helper (IabHelper of the billing sample's util
// package) and the Play store behind it. The store answers unpaid: setup succeeds, the inventory
// owns nothing, and the purchase screen (PurchaseActivity) ends user-cancelled (-1005). Only a
// test's own grantPurchaseForTest puts a product on sale; its purchase then succeeds and the
// inventory owns it from then on.
package jp.co.bradalix.whatifcamera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	// The stand-in store: products a test put on sale (SKU -> price) and the purchases made.
	private static final Map<String, String> sGrantedPrices = new HashMap<String, String>();
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Handler mHandler;
	private boolean mDebugLog;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** The stand-in store signs nothing, so the public key is not checked. */
	public IabHelper(Context ctx, String base64PublicKey) {
		mHandler = new Handler(ctx.getMainLooper());
	}

	/** For tests: puts the product on sale at the price, so that buying it succeeds. */
	public static synchronized void grantPurchaseForTest(String sku, String price) {
		sGrantedPrices.put(sku, price);
	}

	/** For tests: takes every product off sale and forgets the purchases. */
	public static synchronized void clearPurchasesForTest() {
		sGrantedPrices.clear();
		sOwned.clear();
	}

	static synchronized boolean isGranted(String sku) {
		return sGrantedPrices.containsKey(sku);
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}

	/**
	 * Always reports success on the main thread without binding to any service, unlike IabHelper,
	 * which binds to Google Play's billing service and can report failure.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		// Details cover every product on sale, unlike IabHelper, whose two-argument query fetches
		// details only for owned products.
		synchronized (IabHelper.class) {
			for (Purchase purchase : sOwned.values()) {
				inv.addPurchase(purchase);
			}
			if (querySkuDetails) {
				for (Map.Entry<String, String> e : sGrantedPrices.entrySet()) {
					// The stand-in store has no product text, so the app keeps its own description.
					inv.addSkuDetails(e.getKey(), new SkuDetails(e.getValue(), null));
				}
			}
		}
		logDebug("Querying inventory.");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/**
	 * No setup or busy check, unlike IabHelper, which throws IllegalStateException before setup or
	 * while another async operation runs.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent intent = new Intent(act, PurchaseActivity.class);
		intent.putExtra(PurchaseActivity.EXTRA_SKU, sku);
		intent.putExtra(PurchaseActivity.EXTRA_DEVELOPER_PAYLOAD, extraData);
		act.startActivityForResult(intent, requestCode);
	}

	/** Returns true when the result is the one of the purchase flow this helper launched. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Null data counts as user-cancelled, unlike IabHelper, which reports
		// IABHELPER_BAD_RESPONSE; no signature is verified.
		if (resultCode == Activity.RESULT_OK && data != null) {
			Purchase purchase = new Purchase(data.getStringExtra(PurchaseActivity.EXTRA_SKU),
					data.getStringExtra(PurchaseActivity.EXTRA_ORDER_ID),
					data.getStringExtra(PurchaseActivity.EXTRA_DEVELOPER_PAYLOAD));
			synchronized (IabHelper.class) {
				sOwned.put(purchase.getSku(), purchase);
			}
			logDebug("Purchase successful.");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			logDebug("Purchase canceled - Response: " + resultCode);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		return true;
	}
}
