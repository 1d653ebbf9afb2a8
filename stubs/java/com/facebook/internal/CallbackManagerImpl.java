// Stand-in for the Facebook SDK (com.facebook.internal.CallbackManagerImpl): keeps one callback per
// request code; request codes start at the SDK's default offset 0xface.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

	public interface Callback {
		boolean onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, Callback> mCallbacks = new HashMap<Integer, Callback>();

	public void registerCallback(int requestCode, Callback callback) {
		mCallbacks.put(requestCode, callback);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback = mCallbacks.get(requestCode);
		return callback != null && callback.onActivityResult(resultCode, data);
	}

	public enum RequestCodeOffset {
		Login(0);

		private final int mOffset;

		RequestCodeOffset(int offset) {
			mOffset = offset;
		}

		public int toRequestCode() {
			// Fixed base here; the SDK adds the offset to its configurable request-code base
			// instead.
			return 0xface + mOffset;
		}
	}
}
