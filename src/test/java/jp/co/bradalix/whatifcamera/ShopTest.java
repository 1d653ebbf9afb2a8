/*
 * Drives the shop tab and the screens it opens: list filters and cells, the banner, downloads with
 * a progress dialog, purchases through PurchaseActivity, and the group detail screen reached from
 * each caller. It also covers failures reported by the purchase listener. Each test starts from
 * Host.setUp and a reset catalogue, and openShop runs the first launch and selects tab 0. Cells
 * are built through the list's own adapter, and started intents are taken off the application's
 * queue, so each check consumes the screen it expects.
 */
package jp.co.bradalix.whatifcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.bradalix.whatifcamera.util.IabHelper;
import jp.co.bradalix.whatifcamera.util.IabResult;
import jp.co.bradalix.whatifcamera.util.Purchase;
import jp.co.bradalix.whatifcamera.util.PurchaseActivity;
import stubserver.StubServer;

/** Shop, download, buy, group detail, and the purchase listener's failure branches. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	/**
	 * The application whose queue of started intents the tests read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private NKMainActivity main;
	private NKShopViewActivity shop;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Resets the catalogue, so every test begins with the same groups.
		Host.resetCatalogue();
	}

	/** The first run, then the shop tab. */
	private void openShop() throws Exception {
		main = Host.firstRun();
		main.getTabHost().setCurrentTabByTag("0");
		// The shop is the activity that the tab manager built for tab 0.
		shop = (NKShopViewActivity) main.getLocalActivityManager().getActivity("0");
	}

	private static int[] listed(Activity shop) {
		Adapter cells = ((ListView) shop.findViewById(R.id.shopview)).getAdapter();
		int[] ids = new int[cells.getCount()];
		// Group ids in adapter order, as the list shows them.
		for (int i = 0; i < ids.length; i++) ids[i] = ((NKEGroup) cells.getItem(i)).getEGId();
		return ids;
	}

	/** The list's cell of the group, bound as the list binds it. */
	private static View cell(Activity shop, int egId) {
		ListView list = shop.findViewById(R.id.shopview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no recycled view builds a fresh cell bound to that row.
			if (((NKEGroup) list.getAdapter().getItem(i)).getEGId() == egId) return list.getAdapter().getView(i, null, list);
		}
		// A group missing from the current filter fails the test here.
		throw new AssertionError("group " + egId + " is not listed");
	}

	private void assertCell(int egId, String title, String licenser, String price, int button, int image) {
		View cell = cell(shop, egId);
		assertEquals(title, ((TextView) cell.findViewById(R.id.nkegroups_cell_title)).getText().toString());
		assertEquals(licenser, ((TextView) cell.findViewById(R.id.nkegroups_cell_licenser)).getText().toString());
		assertEquals(price, ((TextView) cell.findViewById(R.id.nkegroups_cell_price)).getText().toString());
		ImageView download = cell.findViewById(R.id.nkegroups_cell_download);
		assertEquals(button, download.getVisibility());
		// An image of 0 skips the drawable check, for cells whose button is hidden.
		if (image != 0) assertEquals(image, shadowOf(download.getDrawable()).getCreatedFromResId());
	}

	private String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The detail screen main was asked to open, checked to be of the group. */
	private Intent detailOpened(int egId) {
		// Takes the next started intent off the application queue, so each call consumes one
		// opened screen.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(EGroupDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(egId, intent.getIntExtra("NKEGroupId", -1));
		return intent;
	}

	/** The group of the banner the shop fetched. */
	private int bannerGroup() {
		// Waits until the shop has requested a banner image from the parts path.
		assertTrue(Host.idleUntil(() -> StubServer.last("app.example", "/egroups/parts/") != null, 20000));
		assertTrue(shop.findViewById(R.id.bnr).hasOnClickListeners());
		String path = StubServer.last("app.example", "/egroups/parts/").path;
		assertTrue(path, path.matches("/egroups/parts/\\d+201\\.png"));
		// Cuts off the 15-character prefix and the 7-character ending; for example,
		// "/egroups/parts/40201.png" gives substring(15, 17), which is "40".
		return Integer.parseInt(path.substring(15, path.length() - 7));
	}

	@Test
	public void shopListsFreeNotOwnedAndOwnedGroupsUnderTheBanner() throws Exception {
		// Granting the store purchase first makes group 40 appear with its price.
		IabHelper.grantPurchaseForTest("nk.egroup.40", "$0.99");
		openShop();
		assertArrayEquals(new int[] {21, 22, 23, 24, 25, 30}, listed(shop));
		// The middle tab lists group 40 as well, the right tab only the already downloaded group
		// 18, and the left tab returns to the first list.
		shop.findViewById(R.id.text_middle).performClick();
		assertArrayEquals(new int[] {21, 22, 23, 24, 25, 30, 40}, listed(shop));
		assertCell(21, "Login Bonus Day 1", "Stand-in Studio", "Free", View.VISIBLE, R.drawable.eg_cell_btn2);
		// Group 30 shows a ticket requirement and no download button.
		assertCell(30, "Invite Set", "Stand-in Studio", "need 3 tickets", View.INVISIBLE, 0);
		assertCell(40, "Animal Set", "Stand-in Licensing", "$0.99", View.VISIBLE, R.drawable.eg_cell_btn1);
		shop.findViewById(R.id.text_right).performClick();
		assertArrayEquals(new int[] {18}, listed(shop));
		assertCell(18, "Starter Set", "Stand-in Studio", "Already downloaded", View.INVISIBLE, 0);
		shop.findViewById(R.id.text_left).performClick();
		assertArrayEquals(new int[] {21, 22, 23, 24, 25, 30}, listed(shop));

		assertTrue(NKEGroups.getInstance().getGroup(bannerGroup()) != null);
		ImageView banner = shop.findViewById(R.id.bnr);
		// The banner image loads asynchronously; the wait ends once a 320-pixel-wide bitmap is
		// shown.
		assertTrue(Host.idleUntil(() -> banner.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 320, 20000));
	}

	@Test
	public void downloadButtonFetchesTheGroupWithProgressAndListsItOwned() throws Exception {
		openShop();
		cell(shop, 22).findViewById(R.id.nkegroups_cell_download).performClick();
		ActivityController<? extends Activity> download = Host.next(shop);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Login Bonus Day 2", shadowOf(progress).getTitle().toString());
		// The download screen finishes on its own once the files are in, leaving progress at 100.
		assertTrue(Host.idleUntil(() -> download.get().isFinishing(), 30000));
		assertEquals(100, progress.getProgress());
		Host.handBack(shop, download.get());
		assertTrue(NKEGroups.getInstance().isEGroupFilesExist(22));
		// Ownership is updated asynchronously after the files arrive.
		assertTrue(Host.idleUntil(() -> Host.isOwned(22), 20000));
		assertCell(22, "Login Bonus Day 2", "Stand-in Studio", "Already downloaded", View.INVISIBLE, 0);
		// a tap while the catalogue reloads still finds its group
		NKEGroups.getInstance().reload(null);
		// A tap made while the catalogue reloads must still start a screen.
		cell(shop, 23).findViewById(R.id.nkegroups_cell_download).performClick();
		assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
	}

	@Test
	public void paidGroupIsCancelledByTheStoreUnlessGrantedThenDownloadsAndIsOwned() throws Exception {
		openShop();
		shop.findViewById(R.id.text_middle).performClick();
		cell(shop, 40).findViewById(R.id.nkegroups_cell_download).performClick();
		// Without a granted purchase the store cancels: runToEnd stops at PurchaseActivity, a
		// cancelled alert shows and nothing else starts.
		assertEquals(PurchaseActivity.class, Host.runToEnd(shop).getClass());
		assertEquals(app.getString(R.string.BILLING_RESPONSE_RESULT_USER_CANCELED), latestAlert());
		assertNull(shadowOf(app).peekNextStartedActivity());

		IabHelper.grantPurchaseForTest("nk.egroup.40", "$0.99");
		cell(shop, 40).findViewById(R.id.nkegroups_cell_download).performClick();
		// The first runToEnd completes the purchase screen; the second reaches the download
		// screen.
		Host.runToEnd(shop);
		assertEquals(NKEGDLViewActivity.class, Host.runToEnd(shop).getClass());
		assertTrue(Host.idleUntil(() -> Host.isOwned(40), 20000));
	}

	@Test
	public void detailOpensFromEachCallerShowsTheGroupAndItsButtonGetsIt() throws Exception {
		IabHelper.grantPurchaseForTest("nk.egroup.40", "$0.99");
		openShop();
		shop.findViewById(R.id.text_middle).performClick();
		cell(shop, 30).findViewById(R.id.nkegroups_cell_detail).performClick();
		detailOpened(30);
		shop.findViewById(R.id.bnr).performClick();
		// The banner opens the detail of the group whose image it fetched.
		detailOpened(bannerGroup());
		NKCoverViewActivity cover = (NKCoverViewActivity) main.getLocalActivityManager().getActivity("1");
		// The cover's row finds group 21's view by its tag.
		cover.findViewById(R.id.my_camera_linearlayout).findViewWithTag(21).performClick();
		detailOpened(21);
		// the shop opened from the cover hands the group back to it
		Host.button(cover, "Shop").performClick();
		// The shop started from the cover, outside the tab host.
		Activity alone = Host.next(cover).get();
		cell(alone, 23).findViewById(R.id.nkegroups_cell_egicon).performClick();
		Host.handBack(cover, alone);
		detailOpened(23);

		cell(shop, 40).findViewById(R.id.nkegroups_cell_egicon).performClick();
		Activity detail = Host.start(detailOpened(40)).get();
		String[] shown = {"Animal Set", "Cute animal parts.", "Stand-in Licensing", "SL-0040", "$0.99"};
		int[] views = {R.id.egdetail_title, R.id.egdetail_detail, R.id.egdetail_licenser, R.id.egdetail_copyright, R.id.egdetail_price};
		for (int i = 0; i < views.length; i++) {
			assertEquals(shown[i], ((TextView) detail.findViewById(views[i])).getText().toString());
		}
		ImageView icon = detail.findViewById(R.id.egdetail_icon);
		// The icon loads asynchronously.
		assertTrue(Host.idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable, 20000));
		detail.findViewById(R.id.egdetail_download).performClick();
		// A paid group's download button leads to PurchaseActivity.
		assertEquals(PurchaseActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedOrForgedPurchasesComplainAndDownloadNothing() throws Exception {
		Host.firstRun();
		// The purchase listener is called directly to reach its failure branches.
		IabHelper.OnIabPurchaseFinishedListener listener = NKPurchase.getInstance().m_PurchaseFinishedListener;
		String authFailed = app.getString(R.string.BILLING_RESPONSE_AuthFailed);
		// A failing result code shows the authentication-failed alert.
		listener.onIabPurchaseFinished(new IabResult(6, "Error"), null);
		assertEquals(authFailed, latestAlert());
		// Clears the recorded alerts so the next check can only see a new one.
		ShadowAlertDialog.reset();
		// A success result with a made-up purchase gets the same alert and starts no download.
		listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase("nk.egroup.40", "GPA.1", "forged"));
		assertEquals(authFailed, latestAlert());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}
}
