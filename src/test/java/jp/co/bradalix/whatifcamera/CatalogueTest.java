/*
 * Tests the group catalogue held by the NKEGroups singleton against what StubServer serves and the
 * purchases granted through the billing helper's test hooks. Each test starts from Host.setUp and
 * Host.resetCatalogue, so no card files, purchases or loaded groups carry over from another test.
 * Most tests launch the app through Host.firstRun or Host.launchMain and then idle the main looper
 * until asynchronous loads and downloads finish. Connectivity is cut by setting the shadow
 * ConnectivityManager's active network to null.
 */
package jp.co.bradalix.whatifcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.bradalix.whatifcamera.NKConfig.nk_GETEGROUPS;
import jp.co.bradalix.whatifcamera.util.IabHelper;
import stubserver.StubServer;

/**
 * Catalogue, first-run group, and the rules they rest on: own state and price of each kind
 * of group, the hidden group in the list filters, the download file list of a campaign group.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Host.resetCatalogue();
	}

	/**
	 * Returns the ids a list filter yields, in the catalogue's order; the filter is passed to
	 * getGroups as the enum's ordinal.
	 */
	private static int[] ids(nk_GETEGROUPS type) {
		return NKEGroups.getInstance().getGroups(type.ordinal()).stream().mapToInt(NKEGroup::getEGId).toArray();
	}

	/**
	 * A downloaded image counts as present when its file exists under the groups image directory;
	 * file numbers put the group id before a three-digit index, e.g. 18200.
	 */
	private static boolean onCard(int file) {
		return new File(SDCardCtrl.EGroupsImgsDir, file + ".png").exists();
	}

	/**
	 * getOwnState returns the state as a decimal string, so it is parsed and compared with the
	 * ordinal of the named nk_OWNSTATE constant; the price is compared as shown text.
	 */
	private static void assertState(int egId, String state, String price) {
		NKEGroup eg = NKEGroups.getInstance().getGroup(egId);
		assertEquals(egId + " state", NKConfig.nk_OWNSTATE.valueOf(state).ordinal(), Integer.parseInt(eg.getOwnState()));
		assertEquals(egId + " price", price, eg.getEGPrice());
	}

	@Test
	public void catalogueComesFromTheServerTakesInventoryPricesAndOwnedGroupsComeBackOffline() throws Exception {
		// From here the billing helper reports this product at this price, which the catalogue
		// then shows as group 40's price.
		IabHelper.grantPurchaseForTest("nk.egroup.40", "$0.99");
		Host.firstRun();
		assertTrue(StubServer.last("assets.example", "/egroups.csv") != null);
		// The line endings come back as \n, and a trailing newline is added after the last line.
		assertEquals("ID,PRID\n18,nk.free.18\n", NKTools.inputStreemToString(new ByteArrayInputStream("ID,PRID\r\n18,nk.free.18".getBytes())));
		// Once the server's catalogue is loaded, -1 returns all nine groups in id order.
		assertArrayEquals(new int[] {18, 21, 22, 23, 24, 25, 30, 40, 50},
				NKEGroups.getInstance().getGroups(-1).stream().mapToInt(NKEGroup::getEGId).toArray());
		NKEGroup invite = NKEGroups.getInstance().getGroup(30);
		assertEquals("Invite Set", invite.getEGTitle());
		assertEquals("Stand-in Studio", invite.getLicenser());
		assertEquals(3, invite.HowManyNeedInvite());
		assertEquals("$0.99", NKEGroups.getInstance().getGroup(40).getEGPrice());

		// With no active network the next launch can only use what was saved: the no-network flag
		// is set and only the owned group 18 comes back.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Host.launchMain();
		assertTrue(NKEGroups.getInstance().isNoNWGroups());
		assertArrayEquals(new int[] {18}, NKEGroups.getInstance().getGroups(-1).stream().mapToInt(NKEGroup::getEGId).toArray());
		assertTrue(Host.isOwned(18));
	}

	/** Offline with nothing saved: no groups, and the reload once online loads them. */
	@Test
	public void offlineFirstStartHasNoGroupsAndTheReloadOnceOnlineLoadsThem() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the same network can be restored after the offline launch.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.launchMain();
		assertEquals(0, ids(nk_GETEGROUPS.NOTOWN_FREE).length);
		shadowOf(cm).setActiveNetworkInfo(online);
		// reload runs asynchronously, so the looper is idled until all nine groups are in.
		NKEGroups.getInstance().reload(null);
		assertTrue(Host.idleUntil(() -> NKEGroups.getInstance().getGroups(-1).size() == 9, 20000));
	}

	@Test
	public void firstRunDownloadsGroup18AndOwnsIt() throws Exception {
		NKMainActivity main = Host.launchMain().get();
		// The first-run download is requested asynchronously after the catalogue loads, so the
		// application's next started activity is polled.
		assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
		Intent download = shadowOf(app).peekNextStartedActivity();
		assertEquals(NKEGDLViewActivity.class.getName(), download.getComponent().getClassName());
		assertEquals(List.of(18), download.getIntegerArrayListExtra("nEGROUP_IDs"));
		assertFalse(Host.isOwned(18));
		// Ownership is set only once the download has run to its end and its result is handed
		// back, so it is awaited rather than asserted at once.
		Host.runToEnd(main);
		assertTrue(onCard(18055) && onCard(18200));
		assertTrue(Host.idleUntil(() -> Host.isOwned(18), 20000));
	}

	@Test
	public void ownStateAndPriceFollowCardFilesTicketsAndInventory() throws Exception {
		IabHelper.grantPurchaseForTest("nk.egroup.40", "$0.99");
		// A card file for group 50 is placed before the first run, to show that files of a group
		// the inventory does not own are deleted.
		File unbought = new File(SDCardCtrl.EGroupsImgsDir, "50055.png");
		unbought.getParentFile().mkdirs();
		assertTrue(unbought.createNewFile());
		Host.firstRun();
		assertState(18, "OWN", "Free");
		assertState(21, "DL", "Free");
		assertState(30, "PAYBYTICKET", "need 3 tickets");
		assertState(50, "BUY", "In preparation...");
		assertTrue(NKEGroups.getInstance().getGroup(50).isHide());
		// the inventory does not own group 50, so its files go
		assertFalse(unbought.exists());
		// without an inventory, as init loads it, files stay and a paid group asks for a reload
		assertTrue(unbought.createNewFile());
		NKEGroups.getInstance().reload(null);
		// Waits until group 40's price turns to the reload text, which marks this load without an
		// inventory as done.
		assertTrue(Host.idleUntil(() -> !Host.reloaded(), 20000));
		assertState(40, "BUY", "please reload...");
		assertTrue(unbought.exists());
	}

	@Test
	public void hiddenGroupIsListedOnlyWhenOwnedAfterTheGroupsNotOwned() throws Exception {
		// Because billing owns group 50, its detail screen can download it.
		IabHelper.grantPurchaseForTest("nk.egroup.50", "$1.99");
		Host.firstRun();
		// Group 50 is hidden, so NOTOWN leaves it out even though it is not owned; 18 is owned.
		int[] notOwned = {21, 22, 23, 24, 25, 30, 40};
		assertArrayEquals(notOwned, ids(nk_GETEGROUPS.NOTOWN));
		assertArrayEquals(new int[] {21, 22, 23, 24, 25, 30}, ids(nk_GETEGROUPS.NOTOWN_FREE));
		assertArrayEquals(new int[] {18}, ids(nk_GETEGROUPS.OWN));

		Activity detail = Host.start(new Intent(app, EGroupDetailActivity.class).putExtra("NKEGroupId", 50)).get();
		detail.findViewById(R.id.egdetail_download).performClick();
		// The download button starts two activities in turn, and each is built, run until it
		// finishes and handed back to the detail screen.
		Host.runToEnd(detail);
		Host.runToEnd(detail);
		assertTrue(Host.idleUntil(() -> Host.isOwned(50), 20000));
		assertArrayEquals(notOwned, ids(nk_GETEGROUPS.NOTOWN));
		// Unowned groups come first, then the owned ones, which now include the hidden 50.
		assertArrayEquals(new int[] {21, 22, 23, 24, 25, 30, 40, 18, 50}, ids(nk_GETEGROUPS.NOTOWN_OWN_ORDER));
	}

	@Test
	public void downloadTakesEveryThemeOfAGroupButSixOfACampaignGroup() throws Exception {
		NKMainActivity main = Host.launchMain().get();
		// Waits for the billing inventory to load before downloading.
		assertTrue(Host.idleUntil(Host::reloaded, 20000));
		NKTools.doDownload(main, new ArrayList<Integer>(List.of(18, 21)));
		assertTrue(Host.runToEnd(main).isFinishing());
		for (int n = 0; n < 120; n++) {
			// n / 10 is the theme and n % 10 the part: each theme has files only for its first
			// nk_part.values().length parts, and group 21 has files only for themes 0 to 5.
			boolean part = n % 10 < NKConfig.nk_part.values().length;
			assertEquals(String.valueOf(18000 + n), part, onCard(18000 + n));
			assertEquals(String.valueOf(21000 + n), part && n < 60, onCard(21000 + n));
		}
		// File 200 of each group is fetched as well, outside the themes.
		assertTrue(onCard(18200) && onCard(21200));
	}

	@Test
	public void downloadEndsWhenTheNetworkDropsBetweenGroups() throws Exception {
		NKMainActivity main = Host.launchMain().get();
		assertTrue(Host.idleUntil(Host::reloaded, 20000));
		NKTools.doDownload(main, new ArrayList<Integer>(List.of(18, 21)));
		Activity download = Host.next(main).get();
		((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(download, "m_AsyncImgDownloader")).get(20, TimeUnit.SECONDS);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(Host.idleUntil(download::isFinishing, 5000));
		assertTrue(onCard(18200) && !onCard(21000));
	}
}
