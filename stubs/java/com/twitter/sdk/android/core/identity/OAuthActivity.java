// Stand-in for Twitter Kit's sign-in screen (com.twitter.sdk.android.core.identity.OAuthActivity).
// It closes at once; the result handed back to its starter decides the sign-in: RESULT_OK signs in,
// anything else fails.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.os.Bundle;

public class OAuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
