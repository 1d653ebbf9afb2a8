/*
 * Runs Instagram's token-based OAuth page in a web view and captures the redirect to the kawaiicam
 * scheme. AuthWebViewClient takes the access token from that redirect and stores it through
 * NKUser. It then calls the onIGListener, which finishes this activity. The activity also offers
 * reload, direct URL loading, top-page and Facebook-page navigation, and tears the web view down
 * in onDestroy.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class NKInstagramAuthWebViewActivity extends Activity implements View.OnClickListener{
	
	private ObservableWebView m_Webview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nkwebview);
		m_Webview = (ObservableWebView)findViewById(R.id.webview);
		NKTools.prepareNKWebView(this, m_Webview);
		
		// doLogin installs a second client that carries the listener, and that second client is
		// the one that handles the redirect.
		m_Webview.setWebViewClient(new AuthWebViewClient());
		doLogin();
	}
	
	private void doLogin() {
		// With response_type=token, the token comes back in the redirect URL itself, which
		// shouldOverrideUrlLoading intercepts.
		String authURLString = "https://api.instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=kawaiicam://authorize&response_type=token";
		
		m_Webview.setVerticalScrollBarEnabled(false);
		m_Webview.setHorizontalScrollBarEnabled(false);

		AuthWebViewClient client = new AuthWebViewClient();
		client.setListerner(new onIGListener() {
			
			@Override
			public void authDone() {
				finish();
			}
		});

		m_Webview.setWebViewClient(client);

		m_Webview.getSettings().setJavaScriptEnabled(true);
		m_Webview.loadUrl(authURLString);

	}
	
	@Override
	public void onResume(){
		super.onResume();
		NKTools.showToast(this,  getClass()  + "#onResume()");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the state of the WebView
		m_Webview.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		NKTools.showToast(this, "onRestoreInstanceState");
		
		// Restore the state of the WebView
		m_Webview.restoreState(savedInstanceState);

	}

	
	/** リロード **/
	public void reload() {
		NKTools.log("reload");
		
		m_Webview.stopLoading();
		if (NKTools.isNetworkAvailable(this)) {
			if (m_Webview.getUrl() != null) {
				NKTools.log(m_Webview.getUrl());
				String[] strArr = m_Webview.getUrl().split("#");
				m_Webview.loadUrl(strArr[0]); 
			}
		}
	}
	
	
	/** URL指定 **/
	public void loadUrl(String strUrl) {
		NKTools.log("loadUrl :" + strUrl);
		if (NKTools.isNetworkAvailable(getApplicationContext())) {
			m_Webview.stopLoading();
			m_Webview.loadUrl(strUrl);
		} else {
			NKTools.showToast(
					this, 
					getResources().getString(R.string.bad_network_circumstance));
		}
	}

	public void setTopPage(String strTag) {
		// The tag must be numeric; parseInt throws NumberFormatException otherwise.
		int nPageNo = Integer.parseInt(strTag);
		String strPage = NKTools.getTopPage(nPageNo);
		m_Webview.loadUrl(strPage);
	}

	public void setFBPage() {
		m_Webview.loadUrl("http://m.facebook.com/examplepage");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_navbar_right :
			case R.id.btn_navbarnews_right :
				Toast.makeText(this, "loading...", Toast.LENGTH_LONG).show();
				this.reload();
				break;
			case R.id.btn_news_right :
				// Skips the reload when the Facebook page is already showing.
				if (! m_Webview.getUrl().startsWith("http://m.facebook.com/examplepage")) {
					Toast.makeText(this, "loading...", Toast.LENGTH_LONG).show();
					setFBPage();
				}
				break;
		default :
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		
		// Loading stops and clients are detached before destroy, so no callbacks arrive on a
		// destroyed view; the field is nulled afterward.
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
	
	
	public class AuthWebViewClient extends WebViewClient {
		
		private onIGListener m_Listerner;
		
		public void setListerner(onIGListener l) {
			m_Listerner = l;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean ret = false;


			// Returning true keeps the WebView from trying to load the custom-scheme URL itself.
			if (url.startsWith("kawaiicam://authorize")) {

				String parts[] = url.split("=");
				String strAccessToken = parts[1];
				NKUser.getInstance().setIGToken(strAccessToken, getApplicationContext());

				m_Listerner.authDone();
				ret = true;
			}
			return ret;
		}
	}
	
	public interface onIGListener {
		void authDone();
	}
	
}
