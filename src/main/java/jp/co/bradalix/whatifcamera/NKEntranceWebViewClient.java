/*
 * Handles page-load results for the entrance WebViews as one shared singleton. setParent must be
 * called before any page finishes loading, because every branch uses the parent activity. When a
 * load fails, the failing URL is stored in the view's tag and a local error page is shown. A later
 * page URL ending in "#reload" retries that stored URL if the network is up. Login-success and
 * registration-success URLs save the cookie, mark the app as logged in, and finish the activity
 * with result 119 or 118. Other URL patterns forward to the parent's forgotten-password or
 * back-to-default handlers.
 */
package jp.co.bradalix.whatifcamera;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 1ページ目のエントランス用
 *
 */
public class NKEntranceWebViewClient extends WebViewClient {
	
	static private NKEntranceWebViewClient m_instance = new NKEntranceWebViewClient();
	private NKEntranceActivity m_Parent;
	
	static public NKEntranceWebViewClient getInstance() {
		return m_instance;
	}
	
	private NKEntranceWebViewClient() {
	}
	
	public void setParent(NKEntranceActivity con) {
		m_Parent = con;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		
		super.onPageFinished(view, url);
		
		view.requestFocus(View.FOCUS_DOWN);
		
		NKTools.showToast(m_Parent,
				"onPageFinished:" + url);
		
		// 前回の通信エラー時URLを保持しているので、もしエラーがセットされ
		// 　&& URLが更新されていればリロードする
		if (view.getTag() != "-1" && (url.endsWith("#reload"))) {
			if (NKTools.isNetworkAvailable(m_Parent)) {
				String strFailedUrl = view.getTag().toString();
				view.loadUrl(strFailedUrl);
				view.setTag("-1");
			}

		} 
		
		else if (url.matches(".*users/success.*")) {					// Emailログイン
			// Cookie and login flag are set before finish, so the caller sees the session when
			// result 119 comes back.
			NKTools.saveCookie(m_Parent, view, url);
			((NKApp)m_Parent.getApplication()).m_bIsLogined = true;
			m_Parent.setResult(119);
			m_Parent.finish();
		} else if (url.endsWith("users/add_success")) {				// 新規登録
			// Same steps as login, but result 118 tells the caller this was a new registration.
			NKTools.saveCookie(m_Parent, view, url);
			((NKApp)m_Parent.getApplication()).m_bIsLogined = true;
			m_Parent.setResult(118);
			m_Parent.finish();
		} else if (url.matches(".*#forgetpw.*")) {					// パスワード忘れた
			view.stopLoading();
			m_Parent.moveToForgetPW();
		} else if (url.matches(".*back_to_default.*")){
		    m_Parent.back_to_default();
		}
		
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		
		String strUrlPart = "";
		// A Japanese locale selects "ja-internet_connection_error.html"; any other locale uses
		// "internet_connection_error.html".
		if (NKTools.getLocale().startsWith("ja")) {
			strUrlPart = "ja-";
		}
		
		// The failing URL is saved before the error page loads, so the "#reload" branch in
		// onPageFinished knows which URL to retry.
		view.setTag(failingUrl);
		view.loadUrl("file:///android_asset/" + strUrlPart + "internet_connection_error.html");
		
	}

}
