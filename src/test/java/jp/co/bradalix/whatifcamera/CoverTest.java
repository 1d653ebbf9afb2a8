/*
 * After a full first run, checks the cover shown in main's tab "1". It verifies the background
 * drawable and one icon per listed unowned group, in catalogue order, each tagged with its id and
 * showing its file 200 once downloaded. It then checks what the Camera, Shop and Pop buttons start
 * or switch to.
 */
package jp.co.bradalix.whatifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Cover: background, icons of the groups not owned, camera, shop and pop buttons. */
@RunWith(RobolectricTestRunner.class)
public class CoverTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Host.resetCatalogue();
	}

	@Test
	public void coverShowsBackgroundAndIconsOfGroupsNotOwnedAndItsButtonsWork() throws Exception {
		NKMainActivity main = Host.firstRun();
		// The cover is the embedded activity that main's local activity manager holds under id
		// "1".
		NKCoverViewActivity cover = (NKCoverViewActivity) main.getLocalActivityManager().getActivity("1");
		assertTrue(((ImageView) cover.findViewById(R.id.bg)).getDrawable() != null);
		LinearLayout icons = cover.findViewById(R.id.my_camera_linearlayout);
		int[] notOwned = {21, 22, 23, 24, 25, 30, 40};
		assertEquals(notOwned.length, icons.getChildCount());
		for (int i = 0; i < notOwned.length; i++) {
			ImageView icon = icons.getChildAt(i).findViewById(R.id.nk_recommended_icon);
			assertEquals(notOwned[i], icon.getTag());
			File file = new File(SDCardCtrl.EGroupsImgsDir, notOwned[i] + "200.png");
			// Icon files are fetched asynchronously, so the looper is idled until the file exists
			// and the drawable is set.
			assertTrue(Host.idleUntil(() -> file.exists() && icon.getDrawable() != null, 20000));
		}

		Host.button(cover, "Camera").performClick();
		IntentForResult camera = shadowOf(cover).getNextStartedActivityForResult();
		assertEquals(NKCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(100, camera.requestCode);
		assertTrue(camera.intent.hasExtra(cover.getString(R.string.IntentSaveImgFileName)));
		// The camera is opened with the photo bound to the owned group 18.
		assertEquals(18, NKPhoto.getInstance().getEGroupId());

		Host.button(cover, "Shop").performClick();
		IntentForResult shop = shadowOf(cover).getNextStartedActivityForResult();
		assertEquals(NKShopViewActivity.class.getName(), shop.intent.getComponent().getClassName());
		assertEquals(121, shop.requestCode);

		// Moving to tab "0" first shows that Pop itself brings the cover's tab back.
		main.getTabHost().setCurrentTabByTag("0");
		Host.button(cover, "Pop").performClick();
		assertEquals("1", main.getTabHost().getCurrentTabTag());
	}
}
