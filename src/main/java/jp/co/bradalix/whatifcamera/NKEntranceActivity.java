/*
 * Runs the entrance screen: a ViewPager filled by NKEntrancePagerAdapter, whose web views are
 * found by tags equal to their page addresses. The shared NKEntranceWebViewClient singleton gets
 * this activity as its parent in onCreate, before the pager is built. The navbar's right button
 * and back_to_default reload the login web view when the login page is showing. moveToForgetPW
 * opens a page in an external viewer and closes this screen.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

public class NKEntranceActivity extends Activity implements View.OnClickListener
{

	private ViewPager m_ViewPager = null;
	private NKEntrancePagerAdapter m_PagerAdapter ;
	public NKEntranceWebViewClient m_WebViewClient = NKEntranceWebViewClient.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NKTools.log(getClass()+"#onCreate() >>>");
		setContentView(R.layout.nkentrance);
		m_WebViewClient.setParent(this);
		initEntrance();

	}

	private void initEntrance()
	{
		m_PagerAdapter = new NKEntrancePagerAdapter();
		m_PagerAdapter.init(this);

		m_ViewPager = (ViewPager)findViewById(R.id.viewpager);
		m_ViewPager.setAdapter(m_PagerAdapter);

        // When the login page becomes current, its web view gets focus. The null check covers a
        // page whose view does not exist yet.
        m_ViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
        @Override
        public void onPageSelected(int position) {
        	if(position == NKConfig.ENTRANCE_LOGINPAGE){
        		if(m_ViewPager.findViewWithTag("https://www.app-site.example/users/login") != null )
        		m_ViewPager.findViewWithTag("https://www.app-site.example/users/login").requestFocus();
        		}
        	}
        });

        findViewById(R.id.nkentrance).findViewById(R.id.btn_navbar_right).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// The loading toast shows on every tap, even when the current page is not the login page
		// and nothing is reloaded.
		switch(v.getId()){
			case R.id.btn_navbar_right:
				Toast.makeText(this,"loading...", Toast.LENGTH_LONG).show();
				NKTools.log("item:"+m_ViewPager.getCurrentItem());
				int position = m_ViewPager.getCurrentItem();
				if(position == NKConfig.ENTRANCE_LOGINPAGE){
					((WebView)m_ViewPager.findViewWithTag("https://www.app-site.example/users/login")).loadUrl("https://www.app-site.example/users/login");
				}
				break;
				default:break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		NKTools.log(getClass() + "#onDestroy() >>> ");

		// Both web views are stopped before the pages are removed. A missing view gives a null
		// cast, and the exception from stopLoading is swallowed; this also skips the second call
		// when the first one fails.
		if(m_ViewPager != null ){
	   		try{
	   			((WebView) m_ViewPager.findViewWithTag("https://www.app-site.example/users/login")).stopLoading();
	   			((WebView) m_ViewPager.findViewWithTag("http://www.photo-app.example/users/add")).stopLoading();
			   		}catch(Exception e){}

				m_ViewPager.removeAllViews();
		}

		NKTools.cleanupView(findViewById(R.id.nkentrance));
	}


	/**
	 * Shows an alert that the account was not registered, then reloads the login page if it is the
	 * current one.
	 */
	public void back_to_default()
	{
		NKTools.log(getClass() + "#back_to_default() >>> ");
		NKTools.alert(this, getResources().getString(R.string.Sorry),
						    getResources().getString(R.string.ThisAccountWasNotRegistered));
		int position = m_ViewPager.getCurrentItem();
		if(position == NKConfig.ENTRANCE_LOGINPAGE){
			((WebView)m_ViewPager.findViewWithTag("https://www.app-site.example/users/login")).loadUrl("https://www.app-site.example/users/login");
		}
	}

	/**
	 * Opens the password page with ACTION_VIEW, leaving the choice of app to the system, and
	 * finishes so back does not return to this screen.
	 */
	public void moveToForgetPW()
	{
		NKTools.log(getClass()+"#moveToForgetPW() >>>");
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.photo-app.example/users/forgetpw"));
		startActivity(i);
		finish();
	}

}
