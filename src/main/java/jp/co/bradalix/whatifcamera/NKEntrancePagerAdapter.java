/*
 * Supplies a ViewPager's entrance pages as WebViews, one per position up to
 * NKConfig.ENTRANCE_PAGE_COUNT. Each page gets JavaScript, a wide viewport and an initial scale
 * derived from the screen width. Only the login position loads a URL; every other position is left
 * as an empty WebView. All pages share the singleton NKEntranceWebViewClient, which is where load
 * results are handled. destroyItem stops and tears down each WebView before it is released, and
 * saveState keeps nothing.
 */
package jp.co.bradalix.whatifcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class NKEntrancePagerAdapter extends PagerAdapter
{
	
	private Activity m_Parent = null;
	
	/**
	 * Must run before the pager requests pages, because instantiateItem builds each WebView and
	 * reads display metrics from this activity.
	 */
	public void init(Activity con) {
		m_Parent = con;
		
	}
	
	@Override
	public int getCount() {
		return NKConfig.ENTRANCE_PAGE_COUNT;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public Object instantiateItem(View collection, int position) {
		
		NKTools.log("instantiateItem : " + position);
		WebView v; // もし、webが生成されたらこの値に代入して返す
		v = new WebView(m_Parent);
		
		v.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				NKTools.log(cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}
		});
		v.setVerticalScrollbarOverlay(true);
		v.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Every page gets the same shared client instance, so its parent must already be set for
		// page-finished handling to work.
		v.setWebViewClient(NKEntranceWebViewClient.getInstance());
		v.setVerticalScrollBarEnabled(false);
		v.setHorizontalScrollBarEnabled(false);
		v.getSettings().setLoadWithOverviewMode(true);
		v.getSettings().setUseWideViewPort(true);
		v.setFocusable(true);
		v.requestFocus(View.FOCUS_DOWN);
		v.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

		v.getSettings().setJavaScriptEnabled(true);

		// The tag holds the page's URL; onReceivedError later overwrites it with the failing URL,
		// and the reload logic reads it back.
		if (position == NKConfig.ENTRANCE_LOGINPAGE) {
			v.loadUrl("https://www.app-site.example/users/login");
			v.setTag("https://www.app-site.example/users/login");
		}
		
		DisplayMetrics mtx = NKTools.getMetrics(m_Parent); 
		// Scales a 640-pixel-wide layout to the screen as a percentage: a 1080-pixel width gives
		// 1080 / 640 * 100 = 168.75, floored to 168.
		int nScale = (int)Math.floor(mtx.widthPixels / 640.0f * 100.0f);
		v.setInitialScale(nScale);
		
		((ViewPager) collection).addView(v,0);
		return v;
	}
	
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		
		boolean bReturn = true; 
		// Both branches compare references, so the result is simply whether the view and the
		// object are the same instance.
		if (object.getClass().equals(WebView.class)) {
			if ( view != 		(WebView)object ) bReturn = false;
		} else {
			if ( view != 		(View)object ) bReturn = false;
		}
		
		return bReturn;

	}
	
	@Override
	public Parcelable saveState() {
		// Returning null means the pager restores no adapter state, and pages are rebuilt from
		// scratch.
		return null;
	}
	
	@Override
	public void destroyItem(View collection, int position, Object view) {
		// Loading is stopped and the client detached before the view is removed, so no callbacks
		// reach a view that is being torn down; destroy comes last, after removal and cleanup.
		if (view.getClass().equals(WebView.class)) {
			((WebView) view).stopLoading();
			((WebView) view).setWebViewClient(null);
			((WebView) view).clearCache(true);
			((ViewPager) collection).removeView((WebView) view);
			((WebView) view).removeAllViews();
			NKTools.cleanupView((View) view);
			((WebView) view).destroy();
		} else {
			((ViewPager) collection).removeView((View) view);
			NKTools.cleanupView((View) view);
		}
	}
	
}
