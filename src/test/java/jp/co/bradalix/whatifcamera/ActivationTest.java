/*
 * Robolectric tests of what NKMainActivity does on launch or resume, checked against a StubServer
 * that records requests. They cover the daily login bonus dialog, the push registration post and
 * the once-a-day activation post. setUp prepares the Host environment and catalogue and stores the
 * login cookie that every post must carry as "CAKEPHP=c00k1e". Each test launches the main
 * activity and waits with Host.idleUntil for the reload to finish before checking the recorded
 * requests.
 */
package jp.co.bradalix.whatifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** What the main screen does when the app starts or comes back: login bonus, push registration, activation post. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Host.resetCatalogue();
		app.getSharedPreferences("NK_COOKIE", 0).edit().putString("CAKEPHP", "c00k1e").commit();
	}

	@After
	public void tearDown() {
		// Restores the default locale, which the bonus test switches to Japanese.
		Locale.setDefault(locale);
	}

	private static int imageOf(Activity bonus) {
		// Gives the resource id the bonus dialog's image was created from, which tells which day's
		// picture is shown.
		return shadowOf(((ImageView) bonus.findViewById(R.id.logindialog)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loginBonusOnALaterDayGivesItsGroupOnTapAndOpensTheEntranceOnClose() throws Exception {
		Host.firstRun();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -2);
		// First boot and last activation both set two days back make this launch a new day's
		// activation.
		String twoDaysAgo = new SimpleDateFormat("MM/dd/yyyy").format(day.getTime());
		SharedPreferences.Editor days = app.getSharedPreferences("KawaiiCam", 0).edit()
				.putString("strNKFirstBootDate", twoDaysAgo).putString("strNKLastActivatedDate", twoDaysAgo);
		days.commit();
		ActivityController<NKMainActivity> main = Host.launchMain();
		ActivityController<? extends Activity> bonus = Host.next(main.get());
		assertEquals(R.drawable.login1, imageOf(bonus.get()));
		assertTrue(Host.idleUntil(Host::reloaded, 20000));
		// A tap on the bonus view claims the day's group; the first entry of LOGINBONUS_EGIDS is
		// 21, which is checked below.
		bonus.get().findViewById(R.id.nkloginbonus).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Host.handBack(main.get(), bonus.get());
		assertEquals(NKEGDLViewActivity.class, Host.runToEnd(main.get()).getClass());
		// Ownership is polled until it shows up.
		assertTrue(Host.idleUntil(() -> Host.isOwned(21), 20000));

		// the next day's bonus, in Japanese, closed
		days.putString("strNKLastActivatedDate", twoDaysAgo).commit();
		// Setting the last activation back again makes the resume below count as another new day,
		// and the Japanese locale selects the localized second-day picture.
		Locale.setDefault(Locale.JAPAN);
		main.pause().resume();
		bonus = Host.next(main.get());
		assertEquals(R.drawable.login_ja2, imageOf(bonus.get()));
		Host.button(bonus.get(), "Close").performClick();
		Host.handBack(main.get(), bonus.get());
		// Closing without a tap leads to the entrance screen instead of the download screen.
		assertEquals(NKEntranceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushRegistrationIsPostedOnceAndStoredWithTheAppVersion() throws Exception {
		Host.launchMain();
		assertTrue(Host.idleUntil(Host::reloaded, 20000));
		StubServer.Request post = StubServer.last("www.api-server.example", "/users/gcm_register/");
		SharedPreferences gcm = app.getSharedPreferences("NKMainActivity", 0);
		// The stored id must be the one sent, and the version code is stored so that a later
		// version registers again.
		assertEquals(post.field("data[regid]"), gcm.getString("registration_id", null));
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, gcm.getInt("appVersion", -1));
		assertEquals("CAKEPHP=c00k1e", post.headers.getFirst("Cookie"));
		assertTrue(post.https);

		StubServer.reset();
		Host.launchMain();
		assertTrue(Host.idleUntil(Host::reloaded, 20000));
		// A relaunch with the same version posts nothing.
		assertNull(StubServer.last("www.api-server.example", "/users/gcm_register/"));
		// registered by an older version: sent again
		gcm.edit().putInt("appVersion", 0).commit();
		Host.launchMain();
		assertTrue(Host.idleUntil(Host::reloaded, 20000));
		assertTrue(StubServer.last("www.api-server.example", "/users/gcm_register/") != null);
	}

	@Test
	public void firstActivationOfTheDayPostsTheInstallationIdWithTheLoginCookie() throws Exception {
		Host.launchMain();
		assertTrue(Host.idleUntil(Host::reloaded, 20000));
		StubServer.Request post = StubServer.last("www.api-server.example", "/users/did_become_active/");
		assertEquals("POST", post.method);
		assertEquals(Installation.id(), post.field("data[uuid]"));
		assertEquals("android", post.field("data[os]"));
		assertEquals("CAKEPHP=c00k1e", post.headers.getFirst("Cookie"));
		assertTrue(post.https);

		StubServer.reset();
		Host.launchMain();
		assertTrue(Host.idleUntil(Host::reloaded, 20000));
		// A second launch on the same day sends no activation.
		assertNull(StubServer.last("www.api-server.example", "/users/did_become_active/"));
	}
}
