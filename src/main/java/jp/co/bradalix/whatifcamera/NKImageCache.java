/*
 * Keeps bitmaps in one static map shared across the process, keyed by string. getImage and
 * setImage are static and work on that map directly. The instance from getInstance is needed only
 * for clean, which recycles every cached bitmap and empties the map. Any bitmap handed out before
 * clean can no longer be drawn afterward.
 */
package jp.co.bradalix.whatifcamera;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class NKImageCache {
	
	static private NKImageCache m_instance = new NKImageCache();
	static private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	
	static public NKImageCache getInstance() {
		return m_instance;
	}
	
	private NKImageCache() {
		
	}
	
	public static Bitmap getImage(String key) {
		// A missing key gives null, the same result as a key stored with a null value.
		return cache.containsKey(key) ? cache.get(key) : null;
	}
	
	public static void setImage(String key, Bitmap image) {
		// Putting an existing key replaces the old bitmap without recycling it.
		cache.put(key, image);
	}
	
	public void clean() {
		
		for (Map.Entry<String, Bitmap> b : cache.entrySet()) {
			b.getValue().recycle();
		}
		
		cache.clear();
	}
	
}
