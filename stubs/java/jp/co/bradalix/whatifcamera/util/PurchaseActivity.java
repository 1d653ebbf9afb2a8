// Stand-in for the Google Play store's purchase screen that IabHelper.launchPurchaseFlow opens. It
// answers at once: a product a test put on sale (IabHelper.grantPurchaseForTest) is bought
// (RESULT_OK with the order), any other is cancelled by the user (RESULT_CANCELED).
package jp.co.bradalix.whatifcamera.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class PurchaseActivity extends Activity {

	static final String EXTRA_SKU = "sku";
	static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
	static final String EXTRA_ORDER_ID = "orderId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sku = getIntent().getStringExtra(EXTRA_SKU);
		if (IabHelper.isGranted(sku)) {
			Intent data = new Intent();
			data.putExtra(EXTRA_SKU, sku);
			data.putExtra(EXTRA_DEVELOPER_PAYLOAD, getIntent().getStringExtra(EXTRA_DEVELOPER_PAYLOAD));
			data.putExtra(EXTRA_ORDER_ID, "GPA." + UUID.randomUUID());
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
