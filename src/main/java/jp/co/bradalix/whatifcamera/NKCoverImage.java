/*
 * Eager singleton that puts a randomly chosen bundled background on the activity's R.id.bg view.
 * The view must be in the activity's layout, or findViewById returns null.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Picks the cover background. The bitmap set on R.id.bg is decoded anew each time, so the cover
 * can recycle it when it is destroyed.
 */
public class NKCoverImage {
	private static NKCoverImage m_instance = new NKCoverImage();

	/** The bundled cover backgrounds. */
	private static final int[] COVER_BGS = {
		R.drawable.cover_bg0,
		R.drawable.cover_bg1,
		R.drawable.cover_bg2,
	};

	private NKCoverImage() {
	}

	public static NKCoverImage getInstance() {
		return m_instance;
	}

	public void setImageViewWithRandom(Activity act) {
		// The bound passed is the last index of COVER_BGS, not its length.
		int n = NKTools.getRandom(COVER_BGS.length - 1);
		NKTools.log("NKCoverImage cover_bg" + n);
		Bitmap bmp = NKBitmapFactory.getBitmap(act, COVER_BGS[n], Bitmap.Config.ARGB_8888, 1);
		((ImageView) act.findViewById(R.id.bg)).setImageBitmap(bmp);
	}
}
