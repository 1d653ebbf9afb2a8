// Stand-in for Fabric (io.fabric.sdk.android.Fabric): keeps the kits started with it, one per kit
// class, so that they can be looked up.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

	private static final Map<Class<? extends Kit>, Kit> sKits = new HashMap<Class<? extends Kit>, Kit>();

	public static synchronized void with(Context context, Kit... kits) {
		for (Kit kit : kits) {
			sKits.put(kit.getClass(), kit);
		}
	}

	public static synchronized <T extends Kit> T getKit(Class<T> cls) {
		return cls.cast(sKits.get(cls));
	}
}
