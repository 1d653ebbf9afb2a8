/*
 * Robolectric tests of the web-backed screens: the entrance login pager, NKTools' CAKEPHP cookie
 * storage, the SNS login pages shown by main, the web tab's navigation, error page and URL
 * history, and the Instagram tab's OAuth login and paged photo grid served by StubServer. page()
 * drives a WebView by hand: it enables the shadow's client callbacks, loads a URL, pushes it onto
 * history and runs the looper for 1 ms so the app's reaction completes. shareResult imitates
 * main's share screen returning a result code, and that code decides where main goes next. Each
 * test starts from Host.setUp() with the NKPhoto instance emptied.
 */
package jp.co.bradalix.whatifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Entrance, SNS login page, web tab, Instagram tab. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * The entrance's login page starts at this URL and is reloaded to it after retries and unknown
	 * accounts.
	 */
	private static final String LOGIN = "https://www.app-site.example/users/login";
	/**
	 * The web tab's home page: loaded first and returned to by btn_news_right.
	 */
	private static final String FB = "http://m.facebook.com/examplepage";

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// NKPhoto is reached through getInstance and lives across tests in the same process, so it
		// is emptied to keep an earlier test's photos out.
		NKPhoto.getInstance().clear();
	}

	/** The web view's part: it goes to url (a link, a redirect), keeps it in its history and tells its client. */
	private static void page(WebView wv, String url) {
		// Enabling the page-load callbacks before loadUrl is what makes the shadow run the
		// client's page callbacks, where the app reacts to each URL; without it, page() would only
		// record the URL.
		shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
		wv.loadUrl(url);
		shadowOf(wv).pushEntryToHistory(url);
		// Idling 1 ms runs the work the callbacks posted to the main looper, such as finishing an
		// activity or starting a new one.
		Host.idleFor(1);
	}

	/** Main's share screen handing back resultCode. */
	private static Activity shareResult(NKMainActivity main, int resultCode) throws Exception {
		// Opens the share screen for "0", then delivers its intent back to main with resultCode.
		// As the tests use it, 109 leads to the entrance, 106 to 108 to the SNS login pages, and
		// 105 shortens the URL history.
		main.showShareView("0");
		Activity share = Host.next(main).get();
		shadowOf((Activity) main).receiveResult(share.getIntent(), resultCode, null);
		return share;
	}

	private static Activity entrance() throws Exception {
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), NKEntranceActivity.class)).get();
	}

	private static WebView webTab(NKMainActivity main) {
		main.getTabHost().setCurrentTabByTag("2");
		// Tag "2" is the web tab; its activity exists once the tab has been selected.
		return main.getLocalActivityManager().getActivity("2").findViewById(R.id.webview);
	}

	@Test
	public void entranceLogsInAndSavesCookie() throws Exception {
		NKMainActivity main = (NKMainActivity) Host.main().get();
		shareResult(main, 109);
		Activity entrance = Host.next(main).get();
		// The pager's login page is found by its tag, which is the login URL itself.
		WebView wv = ((ViewPager) entrance.findViewById(R.id.viewpager)).findViewWithTag(LOGIN);
		assertEquals(LOGIN, shadowOf(wv).getLastLoadedUrl());
		page(wv, LOGIN + "?retry=1");
		// After a retry URL has loaded, the right navbar button loads the plain login URL again.
		entrance.findViewById(R.id.btn_navbar_right).performClick();
		assertEquals(LOGIN, shadowOf(wv).getLastLoadedUrl());

		// the login form's answer: the session cookie, then the success page
		CookieManager.getInstance().setCookie("https://www.app-site.example/", "CAKEPHP=s3ss10n; path=/");
		page(wv, "https://www.app-site.example/users/success");
		assertTrue(entrance.isFinishing());
		assertEquals(119, shadowOf(entrance).getResultCode());
		assertEquals("s3ss10n", NKTools.getLoginCookie(entrance));
		assertTrue(((NKApp) entrance.getApplication()).m_bIsLogined);
		// Returns the entrance's result to main so its activity-result handling also runs.
		Host.handBack(main, entrance);
	}

	@Test
	public void entranceRegistrationForgottenPasswordAndUnknownAccount() throws Exception {
		Activity entrance = entrance();
		// The registration success page, on the photo-app host rather than app-site, also finishes
		// and logs in, but with result 118.
		page(((ViewPager) entrance.findViewById(R.id.viewpager)).findViewWithTag(LOGIN), "http://www.photo-app.example/users/add_success");
		assertEquals(118, shadowOf(entrance).getResultCode());
		assertTrue(entrance.isFinishing() && ((NKApp) entrance.getApplication()).m_bIsLogined);

		entrance = entrance();
		// The #forgetpw fragment is not shown in the pager; the forgetpw page opens with
		// ACTION_VIEW outside the app and the entrance closes.
		page(((ViewPager) entrance.findViewById(R.id.viewpager)).findViewWithTag(LOGIN), LOGIN + "#forgetpw");
		Intent browser = shadowOf(entrance).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.photo-app.example/users/forgetpw", browser.getDataString());
		assertTrue(entrance.isFinishing());

		entrance = entrance();
		WebView wv = ((ViewPager) entrance.findViewById(R.id.viewpager)).findViewWithTag(LOGIN);
		// back_to_default means the account is unknown: an alert with that message shows, the
		// login page reloads and the entrance stays open.
		page(wv, "https://www.app-site.example/users/back_to_default");
		assertEquals(entrance.getString(R.string.ThisAccountWasNotRegistered),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(LOGIN, shadowOf(wv).getLastLoadedUrl());
		assertFalse(entrance.isFinishing());
	}

	@Test
	public void cookieParsingKeepsTheAppSitesCakephpValue() {
		Context a = RuntimeEnvironment.getApplication();
		CookieManager cm = CookieManager.getInstance();
		// With no cookie set for the site, the saved login cookie reads as an empty string rather
		// than null.
		NKTools.saveCookie(a, null, "https://www.app-site.example/users/success"); // no cookie yet
		assertEquals("", NKTools.getLoginCookie(a));
		cm.setCookie("https://www.app-site.example/", "lang=ja");
		// The three cookies reach the parser together. Only the pair named CAKEPHP counts and its
		// value is trimmed, giving "v4lue"; "sid=CAKEPHP" has the word only as a value and is
		// skipped.
		cm.setCookie("https://www.app-site.example/", "CAKEPHP= v4lue ");
		cm.setCookie("https://www.app-site.example/", "sid=CAKEPHP");
		NKTools.saveCookie(a, null, "https://www.app-site.example/users/success");
		assertEquals("v4lue", NKTools.getLoginCookie(a));
		// An empty CAKEPHP value, the same cookie set on the http origin, and a cookie from
		// another host are each saved in turn, and none of them replaces "v4lue".
		cm.setCookie("https://www.app-site.example/", "CAKEPHP=");
		NKTools.saveCookie(a, null, "https://www.app-site.example/users/success");
		cm.setCookie("http://www.app-site.example/", "CAKEPHP=plain");
		NKTools.saveCookie(a, null, "http://www.app-site.example/users/success");
		cm.setCookie("https://other.example/", "CAKEPHP=other");
		NKTools.saveCookie(a, null, "https://other.example/users/success");
		assertEquals("v4lue", NKTools.getLoginCookie(a));
	}

	@Test
	public void snsLoginResultsShowTheLoginPageAlone() throws Exception {
		NKMainActivity main = (NKMainActivity) Host.main().get();
		String[] sns = {"fb", "tw", "mixi"};
		// Results 106, 107 and 108 map in order to fb, tw and mixi. Each shows solo_webview on its
		// own with the tab view GONE and loads users/<sns>_login/0 on the API server into m_WebIF.
		for (int i = 0; i < 3; i++) {
			shareResult(main, 106 + i);
			assertEquals(View.VISIBLE, main.findViewById(R.id.solo_webview).getVisibility());
			assertEquals(View.GONE, main.findViewById(R.id.nktabview).getVisibility());
			assertEquals("https://www.api-server.example/users/" + sns[i] + "_login/0", shadowOf(main.m_WebIF).getLastLoadedUrl());
		}
	}

	@Test
	public void webTabLoadsPageHidesAdAndNavigates() throws Exception {
		NKMainActivity main = (NKMainActivity) Host.main().get();
		WebView wv = webTab(main);
		assertEquals(FB, wv.getUrl());
		View ad = main.findViewById(R.id.adview);
		ad.setVisibility(View.VISIBLE);
		// Scrolling the web page down 300 px hides the ad banner, even after it was made visible.
		wv.scrollTo(0, 300);
		assertEquals(View.GONE, ad.getVisibility());

		Activity web = main.getLocalActivityManager().getActivity("2");
		page(wv, "http://www.app-site.example/news#top");
		// The right navbar button reloads the current page without its #top fragment.
		web.findViewById(R.id.btn_navbar_right).performClick();
		assertEquals("http://www.app-site.example/news", wv.getUrl());
		web.findViewById(R.id.btn_news_right).performClick();
		assertEquals(FB, wv.getUrl());
		page(wv, FB + "/contact");
		// The WebViewClient claims the mailto link and starts an ACTION_SENDTO activity for it
		// instead of loading it.
		assertTrue(main.m_WebViewClient.shouldOverrideUrlLoading(wv, "mailto:info@app-site.example"));
		Intent mail = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@app-site.example", mail.getDataString());
		assertEquals("http://www.app-site.example/news#top", wv.getUrl());
	}

	@Test
	public void errorPageReloadsTheFailedUrl() throws Exception {
		NKMainActivity main = (NKMainActivity) Host.main().get();
		WebView wv = webTab(main);
		Locale locale = Locale.getDefault();
		try {
			for (Locale l : new Locale[] {Locale.US, Locale.JAPAN}) {
				Locale.setDefault(l);
				String failed = FB + "/" + l;
				shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
				// Error code -2 with the failed URL makes the client load a bundled error page
				// chosen by the default locale: with JAPAN the "ja-" variant, with US the plain
				// one.
				main.m_WebViewClient.onReceivedError(wv, -2, "net::ERR_NAME_NOT_RESOLVED", failed);
				Host.idleFor(1);
				String error = "file:///android_asset/" + (l == Locale.JAPAN ? "ja-" : "") + "internet_connection_error.html";
				assertEquals(error, wv.getUrl());
				// The error page's #reload link loads the failed URL again, and the web view's tag
				// is set to "-1".
				page(wv, error + "#reload");
				assertEquals(failed, wv.getUrl());
				assertEquals("-1", wv.getTag());
			}
		} finally {
			// Locale.setDefault changes the whole JVM, so the original locale is restored even
			// when an assertion fails.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void urlHistoryKeepsTheLastFourPages() throws Exception {
		NKMainActivity main = (NKMainActivity) Host.main().get();
		WebView wv = webTab(main);
		// Trace: a and b are kept, while b's repeat, c#x and the sns_login_state page are left
		// out, giving a, b, d, e, f; only the last four are kept, so b, d, e, f remain.
		for (String p : new String[] {"a", "b", "b", "c#x", "users/sns_login_state/1", "d", "e", "f"}) {
			page(wv, "http://www.app-site.example/" + p);
		}
		assertEquals(Arrays.asList("b", "d", "e", "f"), main.m_arr_strUrlHist.stream()
				.map(u -> u.substring("http://www.app-site.example/".length())).toList());
		// Share result 105 drops the newest entry, f, leaving b, d and e with e last.
		shareResult(main, 105);
		assertEquals(3, main.m_arr_strUrlHist.size());
		assertEquals("http://www.app-site.example/e", main.m_arr_strUrlHist.getLast());
	}

	/** The user scrolls the grid to its end, times times, each time letting the page come in. */
	private static void toEnd(GridView grid, int times) {
		for (int i = 0; i < times; i++) {
			// Selecting the last cell is how the tab notices the end of the grid and asks for the
			// next page; idling 300 ms with a condition that never holds just lets that request
			// and its answer arrive.
			grid.setSelection(grid.getCount() - 1);
			Host.idleUntil(() -> false, 300);
		}
	}

	@Test
	public void instagramTabLogsInAndShowsTaggedPhotos() throws Exception {
		ActivityController<? extends Activity> mainCtl = Host.main();
		NKMainActivity main = (NKMainActivity) mainCtl.get();
		main.getTabHost().setCurrentTabByTag("3");
		Activity ig = main.getLocalActivityManager().getActivity("3");
		GridView grid = ig.findViewById(R.id.gridview);
		// While no Instagram token is stored, the login background covers the grid.
		assertEquals(View.VISIBLE, ig.findViewById(R.id.igloginbg).getVisibility());
		ig.findViewById(R.id.igloginbg).performClick();
		// Main is paused while the auth screen is in front of it and resumed once the result is
		// handed back.
		mainCtl.pause();
		Activity auth = Host.next(main).get();
		WebView wv = auth.findViewById(R.id.webview);
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("https://api.instagram.com/oauth/authorize/"));
		// The client claims the app-scheme redirect, stores the access_token from its fragment for
		// the tab and closes the auth screen.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "kawaiicam://authorize#access_token=t0k3n"));
		assertTrue(auth.isFinishing());
		assertEquals("t0k3n", NKUser.getInstance().getIGToken(ig));
		Host.handBack(main, auth);
		mainCtl.resume();

		// pages over TLS, each the one its predecessor's next_url names, as the grid's end shows;
		// a page that fails is asked for again at the next end
		assertTrue(Host.idleUntil(() -> grid.getCount() >= 4, 20000));
		// With the API host marked down, the next end-of-grid request fails. After it is cleared,
		// three more ends fetch the remaining pages, including the retry that asks for
		// max_tag_id=1007.
		StubServer.DOWN.add("api.instagram.com");
		toEnd(grid, 1);
		StubServer.DOWN.clear();
		toEnd(grid, 3);
		assertTrue(StubServer.REQUESTS.stream().anyMatch(r -> r.path.equals("/v1/tags/kawaiicam/media/recent")
				&& r.query.equals("access_token=t0k3n&max_tag_id=1007")));
		// The links come in server order, newest id first; the page that failed once adds nothing
		// twice.
		String[] ids = {"1010", "1009", "1008", "1007", "1006", "1005", "1003", "1002", "1001"};
		List<String> links = Arrays.stream(ids).map(id -> "https://www.instagram.com/p/" + id + "/").toList();
		assertEquals(links, ((NKIGViewActivity) ig)._linkUrls);
		// Waits until the image of the last photo, 1001, has been fetched.
		assertTrue(Host.idleUntil(() -> StubServer.last("api.instagram.com", "/media/1001.png") != null, 20000));
		// a recycled cell shows its new position's photo
		View cell = grid.getAdapter().getView(1, null, grid);
		grid.getAdapter().getView(0, cell, grid);
		Host.idleUntil(() -> false, 300);
		assertSame(NKImageCache.getImage("https://api.instagram.com/media/1010.png"), ((BitmapDrawable) ((ImageView) cell).getDrawable()).getBitmap());

		// Position 8 is the ninth link, 1001; its photo page opens in a new activity.
		grid.performItemClick(null, 8, 0);
		Activity photo = Host.start(shadowOf(ig).getNextStartedActivity()).get();
		WebView page = photo.findViewById(R.id.webview);
		assertEquals("https://www.instagram.com/p/1001/", shadowOf(page).getLastLoadedUrl());
		page(page, "https://www.instagram.com/p/1001/#comments");
		// The right navbar button reloads the post without its #comments fragment.
		photo.findViewById(R.id.btn_navbar_right).performClick();
		assertEquals("https://www.instagram.com/p/1001/", shadowOf(page).getLastLoadedUrl());
		// back on the tab: the first page again, then each photo once
		StubServer.reset();
		mainCtl.pause().resume();
		assertTrue(Host.idleUntil(() -> StubServer.last("api.instagram.com", "/v1/") != null, 20000));
		toEnd(grid, 3);
		assertEquals(links, ((NKIGViewActivity) ig)._linkUrls);

		// Logging out clears the stored token and shows the login background again.
		ig.findViewById(R.id.btn_logout).performClick();
		assertNull(NKUser.getInstance().getIGToken(ig));
		assertEquals(View.VISIBLE, ig.findViewById(R.id.igloginbg).getVisibility());
	}
}
