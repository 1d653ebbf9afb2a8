// Stand-in for the Facebook SDK's login screen (com.facebook.FacebookActivity). It closes at once;
// the result handed back to its starter decides the login: RESULT_OK signs in, anything else cancels.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
