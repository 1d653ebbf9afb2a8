/*
 * Singleton WebViewClient that hands mailto links to the parent activity and keeps a short URL
 * history in the parent's m_arr_strUrlHist. It also recovers from load errors. setParent must be
 * called before loading, since every override that does more than log uses m_Parent. On an error,
 * the failing URL is stored in the view's tag and a local error page is shown. When a later page
 * ending in "#reload" finishes while online, the stored URL is loaded again and the tag is reset
 * to "-1".
 */
package jp.co.bradalix.whatifcamera;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NKWebViewClient extends WebViewClient {
	private static NKWebViewClient m_instance = new NKWebViewClient();					///< The instance
	private NKMainActivity		   m_Parent;										///< The parent
	private NKWebViewClient() {}
	public static NKWebViewClient getInstance(){return m_instance;}
	public void setParent(NKMainActivity con){ m_Parent = con; }
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon); 
	};
		
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean bResult = false;
		NKTools.log(url);

		// Steps back and hands the link to the parent's mailer. Returning true stops the WebView
		// from loading the mailto URL itself.
		if (url.startsWith("mailto")) {
			view.goBack();
			m_Parent.moveToMailer(url);
			bResult = true;
		}
		else {
			bResult = super.shouldOverrideUrlLoading(view, url);
		}
		return bResult;
	}	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		view.requestFocus(View.FOCUS_DOWN);	
        NKTools.showToast(m_Parent,"onPageFinished:" + url); 
		
		// A repeat of the last history entry is only logged, and in that case the progress dialog
		// is not hidden.
		if (isSameUrl(url)) {
			NKTools.log("same url") ;
			for (int i = 0; i < m_Parent.m_arr_strUrlHist.size(); i++) 
			{
				NKTools.log(m_Parent.m_arr_strUrlHist.get(i).toString());
			}
		}
		else { 
			addUrlHist(url);		
			// Any tag other than "-1" holds the URL that failed to load.
			if (view.getTag() != "-1") {
				//タグにURLが入れられている -> onReceiveErrorが来たということなので
				//オンライン復帰時にロードし直す
				if (url.endsWith("#reload") && NKTools.isNetworkAvailable(m_Parent)) {
					String strFailedUrl = view.getTag().toString();
					view.loadUrl(strFailedUrl); 
					view.setTag("-1");
				}
			}
			m_Parent.hideProgressDialog();
		}
	}
	private boolean isSameUrl(String url) {
		boolean bResult = false;
		if (m_Parent.m_arr_strUrlHist.size() > 0) {
			bResult = (url.equals(m_Parent.m_arr_strUrlHist.getLast()));
		}
		
		return bResult;
	}
	private boolean addUrlHist(String url) {
		boolean bResult = false;
		// Records only URLs starting with "http" that have no fragment. It skips sns_login_state
		// pages and repeats of the last entry.
		if (url.indexOf("#") == -1 && url.startsWith("http")) {
			// これらはhistに値を加えたくない
			if ( !url.matches(".*sns_login_state.*") && 
				 (m_Parent.m_arr_strUrlHist.size() <= 0 || !url.equals(m_Parent.m_arr_strUrlHist.getLast()))) {
				m_Parent.m_arr_strUrlHist.add(url);		
				// Keeps the history at no more than 4 entries after each call, e.g. 4 entries plus
				// 1 added makes 5, and the oldest is dropped.
				if (m_Parent.m_arr_strUrlHist.size() >= 5) {
					m_Parent.m_arr_strUrlHist.removeFirst();
				}
				bResult = true;
			}
		}
		return bResult;
	}
	@Override      
	public void onScaleChanged(WebView v, float oldScale, float newScale) {
		NKTools.log(this.getClass() + "#" + "onScaleChanged() " + "old:" + oldScale + " new:" + newScale);
	};
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		NKTools.log("onReceivedError() >>>");
		String	strUrlPart = "";
		// A locale starting with "ja" selects the asset with the "ja-" prefix.
		if (NKTools.getLocale().startsWith("ja")) {
			strUrlPart = "ja-";
		}

		//失敗時につけるタグにもう一度ロードするためのURLを入れる
		view.setTag(failingUrl);
		view.loadUrl("file:///android_asset/" + strUrlPart + "internet_connection_error.html");

		NKTools.log("onReceivedError() <<<");
	}	

}
