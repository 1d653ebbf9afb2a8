/*
 * Robolectric tests of the launch path. The splash screen starts NKMainActivity with a BOOTTYPE
 * extra that depends on the stored VersionCode. The main screen builds four tab activities, screen
 * names reach the analytics tracker's recorded hits, and an ad request is made while the banner
 * stays hidden. Every test begins with Host.setUp(). mainIntentAfterSplash is the shared route
 * into main: launch the splash, let the clock run, then read the intent it started.
 */
package jp.co.bradalix.whatifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.ads.AdView;

import java.util.Map;

/** Start, main screen tabs, analytics, ad banner. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * Each call launches a fresh splash, but preferences persist between calls within a test, so
	 * the order of calls changes the BOOTTYPE that comes back.
	 */
	private Intent mainIntentAfterSplash() throws Exception {
		ActivityController<? extends Activity> splash = Host.launch();
		assertTrue(splash.get() instanceof NKSplashActivity);
		// The splash starts main only after a delay, and 1000 ms must cover it; if the delay grew,
		// getNextStartedActivity would return null and the next line would throw.
		Host.idleFor(1000);
		Intent intent = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(NKMainActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void splashOpensMainWithBootTypeByVersion() throws Exception {
		// First launch gets BOOTTYPE 2, a second launch gets no extra at all, and after
		// VersionCode is stored as 0 the next launch gets 1.
		assertEquals(2, mainIntentAfterSplash().getIntExtra("BOOTTYPE", -1));
		assertFalse(mainIntentAfterSplash().hasExtra("BOOTTYPE"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("VersionCode", 0).commit();
		assertEquals(1, mainIntentAfterSplash().getIntExtra("BOOTTYPE", -1));
	}

	@Test
	public void tappingSecondViewOpensMainAsFirstRun() throws Exception {
		ActivityController<? extends Activity> splash = Host.launch();
		// Tapping this view starts main straight away, with no idling, and closes the splash.
		splash.get().findViewById(R.id.nksecondview).performClick();
		Intent intent = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("BOOTTYPE", -1));
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void mainShowsFourTabsWithCoverCurrent() throws Exception {
		NKMainActivity main = (NKMainActivity) Host.start(mainIntentAfterSplash()).get();
		TabHost tabs = main.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		// Tag "1" is the second tab, so the index-1 entry of expected (the cover view) is the one
		// shown at start.
		assertEquals("1", tabs.getCurrentTabTag());
		Class<?>[] expected = {NKShopViewActivity.class, NKCoverViewActivity.class,
				NKWebViewActivity.class, NKIGViewActivity.class};
		for (int i = 0; i < 4; i++) {
			ImageView icon = tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.imageview);
			assertTrue(icon.getDrawable() != null);
			// Tabs are tagged by their index, and selecting a tab first ensures its activity
			// exists before getActivity is asked for it.
			tabs.setCurrentTabByTag(String.valueOf(i));
			Activity tab = main.getLocalActivityManager().getActivity(String.valueOf(i));
			assertEquals(expected[i], tab.getClass());
			assertSame(main, tab.getParent());
		}
	}

	@Test
	public void screenViewsReachTheTracker() throws Exception {
		Host.start(mainIntentAfterSplash());
		boolean splash = false, main = false;
		// The tracker copies the current screen name into each hit as "&cd", and other hits come
		// in between, so both flags are gathered over the whole list.
		for (Map<String, String> hit : NKApp._tracker.hits) {
			splash |= "NKSplashActivity".equals(hit.get("&cd"));
			main |= "NKMainActivity".equals(hit.get("&cd"));
		}
		assertTrue(splash && main);
	}

	@Test
	public void mainRequestsAnAdAndHidesTheBanner() throws Exception {
		NKMainActivity main = (NKMainActivity) Host.start(mainIntentAfterSplash()).get();
		AdView ad = main.findViewById(R.id.adview);
		// The AdView here only records the request passed to loadAd, so the request is checked
		// rather than any ad shown.
		assertTrue(ad.getLastAdRequest() != null);
		assertEquals(View.GONE, ad.getVisibility());
	}
}
