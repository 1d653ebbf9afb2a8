// Stand-in for Fabric (io.fabric.sdk.android.Fabric): the stand-in kits need no start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static synchronized void with(Context context, Kit... kits) {
	}
}
