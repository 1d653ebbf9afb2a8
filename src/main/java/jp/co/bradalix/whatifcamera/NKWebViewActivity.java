/*
 * Activity that hosts an ObservableWebView in one of two modes, chosen by whether the "TAB" extra
 * is present. In tab mode it runs inside NKMainActivity: it uses the parent's shared
 * WebViewClient, hides the parent's ad view on scroll, and loads the fixed page when the tab is
 * "2". Otherwise it uses a plain WebViewClient and loads the INITIAL_PATH extra. The view's tag
 * starts as "-1", which NKWebViewClient treats as "no failed URL pending". Button clicks reload
 * the page or open the fixed page, and onDestroy takes the view down.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class NKWebViewActivity extends Activity implements android.view.View.OnClickListener {
	private ObservableWebView	m_Webview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nkwebview);
		m_Webview = (ObservableWebView) findViewById(R.id.webview);
		// "-1" marks that no failed URL is pending. NKWebViewClient swaps in the failing URL on an
		// error.
		m_Webview.setTag("-1");
				
		NKTools.prepareNKWebView(this, m_Webview);

		// The cast on the parent requires that tab mode is hosted by NKMainActivity.
		if (this.getIntent().getStringExtra("TAB") != null) {
			m_Webview.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
		        public void onScroll(int l, int t) {
		        	// The ad view is looked up on every scroll event. If the parent has none, the
		        	// scroll is ignored.
		        	if (getParent().findViewById(R.id.adview) != null) {
		        		getParent().findViewById(R.id.adview).setVisibility(View.GONE);
		        	}
		        }
		    });
			m_Webview.setWebViewClient(((NKMainActivity)getParent()).m_WebViewClient);
			if (this.getIntent().getStringExtra("TAB").equals("2")) {
				setFBPage();
			}
		}
		else {
			m_Webview.setWebViewClient(new WebViewClient());
			String strInitialPath = this.getIntent().getStringExtra("INITIAL_PATH");
			m_Webview.loadUrl(strInitialPath);
		}		
	}
	@Override
    public void onResume() {
        super.onResume();
        NKTools.showToast(this, this.getClass() + "#onResume()");
    }
 
	
	public void init(){

		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Lets restoreState rebuild the page and its history when the activity is recreated.
		m_Webview.saveState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		NKTools.showToast(this, "onRestoreInstanceState");
		m_Webview.restoreState(savedInstanceState);
	}
	
	public void reload() {
		NKTools.log("reload");
		m_Webview.stopLoading();
		// Reloads only when the network is up and a page has been loaded. Otherwise it just stops
		// loading.
		if (NKTools.isNetworkAvailable(this) && m_Webview.getUrl() != null) {
			NKTools.log(m_Webview.getUrl());
			// Drops the fragment, e.g. "page#reload" loads "page".
			String [] strArr =  m_Webview.getUrl().split("#");
			m_Webview.loadUrl(strArr[0]); 
		}
	}
	public void loadUrl(String strUrl) {
		NKTools.log("loadUrl :" + strUrl);
		if (NKTools.isNetworkAvailable(getApplicationContext())) {
			m_Webview.stopLoading();
			m_Webview.loadUrl(strUrl);
		} else {
			// When offline, the toast is shown on the parent activity, and the current page is
			// left as it is.
			NKTools.showToast(getParent(),getResources().getString(R.string.bad_network_circumstance));
		}		
		
	}
	public void setTopPage(String strTag) {
		// strTag must be a decimal integer string, or parseInt throws NumberFormatException.
		String strPage = NKTools.getTopPage(Integer.parseInt(strTag));
		m_Webview.loadUrl(strPage);		
	}	
	public void setFBPage() {
		m_Webview.loadUrl("http://m.facebook.com/examplepage");	
	}	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_navbar_right:
		case R.id.btn_navbarnews_right:
			Toast.makeText(this, "loading...", Toast.LENGTH_LONG).show();
			reload();
			break;
		case R.id.btn_news_right:
			// Avoids reloading while already on the Facebook page; a view with no page yet loads it.
			if ( m_Webview.getUrl() == null || !m_Webview.getUrl().startsWith("http://m.facebook.com/examplepage")) {
				Toast.makeText(this, "loading...", Toast.LENGTH_LONG).show();
				setFBPage();
			}
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops loading and detaches the clients and child views before destroy(). m_Webview is
		// then null, so no method that uses it may run afterwards.
		m_Webview.stopLoading();
		m_Webview.setWebChromeClient(null);
		m_Webview.setWebViewClient(null);
		unregisterForContextMenu(m_Webview);
		m_Webview.removeAllViews();
		m_Webview.destroy();
		m_Webview = null;
		NKTools.cleanupView(findViewById(R.id.nkwebview));
		super.onDestroy();
	}
	
}
