/*
 * A WebView that forwards each change of scroll position to an optional listener, for callers that
 * react to how far a page is scrolled.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its scrolling to an OnScrollChangedCallback.
 */
public class ObservableWebView extends WebView {
	private OnScrollChangedCallback m_OnScrollChangedCallback;

	public interface OnScrollChangedCallback {
		void onScroll(int l, int t);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
		m_OnScrollChangedCallback = callback;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no callback set it scrolls as a plain WebView; only the new offsets are passed on,
		// not the old ones.
		if (m_OnScrollChangedCallback != null) {
			m_OnScrollChangedCallback.onScroll(l, t);
		}
	}
}
