/*
 * Tests the edit screen and its parts logic, working on the shared NKPhoto singleton, which setUp
 * clears and prepares. The cropped helper writes a 642x856 JPEG, either the resource photo or an
 * all-white one with no face, and records it as the cropped photo. The full edit tests open
 * NKEditActivity from main or directly, then read its views and private fields. The saved image is
 * compared pixel by pixel with the source through the negated helper, because the chosen filter
 * inverts every pixel that no part covers. Stamp hit areas, scaling and part cycling are tested on
 * NKStamp alone.
 */
package jp.co.bradalix.whatifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Edit, and the rules it rests on: no face, stamp hits and scale, part cycling. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		SDCardCtrl.checkSDCardWritable();
		NKPhoto.getInstance().clear();
		NKPhoto.getInstance().prepare(0);
	}

	/** The test photo (or a white one) as the crop leaves it: 642x856 in NKAlbumDir. */
	private static Bitmap cropped(boolean face) throws Exception {
		byte[] data = Host.photo();
		Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
		photo = Bitmap.createScaledBitmap(photo, 642, 856, true);
		// A white image leaves no face for detection to find.
		if (!face) photo.eraseColor(Color.WHITE);
		File file = new File(SDCardCtrl.NKAlbumDir, "cropped.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// The file is registered with the cropped state, so the next reads through NKPhoto return
		// it.
		NKPhoto.getInstance().setPhoto(file.getPath(), NKConfig.nkphoto_states.cropped.ordinal());
		return NKPhoto.getInstance().getPhotoBitmap(getApplication());
	}

	private static void tap(NKEditPreviewView view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Whether q is p turned over (the Nega filter), give or take JPEG's loss. */
	private static boolean negated(int p, int q) {
		int d = 0;
		// Sums the gap from a perfect inversion over the blue, green and red bytes, skipping
		// alpha; e.g. channels 200 and 56 give |255 - 200 - 56| = 1.
		for (int shift = 0; shift < 24; shift += 8) d += Math.abs(255 - (p >> shift & 255) - (q >> shift & 255));
		// A total under 40 over the three channels allows for JPEG's loss at quality 100.
		return d < 40;
	}

	@Test
	public void editPlacesPartsOnTheFaceAndSavesForSharing() throws Exception {
		NKMainActivity main = Host.firstRun();
		Bitmap photo = cropped(true);
		main.showEditView();
		Activity edit = Host.next(main).get();
		NKEditPreviewView view = edit.findViewById(R.id.nkedit_preview);
		// The parts manager and the face sound are private to the view, so they are read by
		// reflection.
		KCPartsMgr parts = ReflectionHelpers.getField(view, "m_KcPartsManager");
		NKStampCtrl stamps = parts.m_StampCtrl;
		int[] placed = {0, 4, 2, 3, 4, 2, 3}; // head0 on the face, stamps beside it
		assertEquals(placed.length, stamps.howmanystamps());
		for (int i = 0; i < placed.length; i++) assertEquals(placed[i], stamps.getStamp(i).getPartsNumber());
		// Finding the face starts the detection sound, which can play because setUp gives every
		// media source a duration.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(view, "m_FaceDetectSound")).isPlaying());
		((LinearLayout) edit.findViewById(R.id.edit_eicons_list)).getChildAt(3).performClick();
		assertEquals(3, parts.getEThemeNumber());
		((LinearLayout) edit.findViewById(R.id.edit_egicons_list)).getChildAt(0).performClick();
		assertEquals(0, parts.getEThemeNumber());
		// With this filter picked and the frame button pressed, the saved image has no frame and
		// is inverted, as checked below.
		edit.findViewById(R.id.edit_ficn3).performClick();
		edit.findViewById(R.id.nkedit_framebtn).performClick();
		// A tap on free space adds an eighth stamp with part 2, and a second tap on it advances it
		// to part 3.
		tap(view, 120, 310);
		assertEquals(2, stamps.getStamp(7).getPartsNumber());
		tap(view, 120, 310);
		assertEquals(3, stamps.getStamp(7).getPartsNumber());
		edit.findViewById(R.id.edit_done).performClick();

		assertEquals(NKConfig.nkphoto_states.edited.ordinal(), NKPhoto.getInstance().getState());
		Bitmap saved = PhotoTest.decode(NKPhoto.getInstance().getPhotoFile());
		assertEquals(642, saved.getWidth());
		assertTrue(negated(photo.getPixel(10, 840), saved.getPixel(10, 840))); // no frame, Nega
		assertFalse(negated(photo.getPixel(321, 829), saved.getPixel(321, 829))); // the tapped stamp
		assertFalse(negated(photo.getPixel(300, 370), saved.getPixel(300, 370))); // the head on the face
		// Handing the edit's result back makes main open the share screen next.
		Host.handBack(main, edit);
		assertEquals(NKShareViewActivity.class.getName(), Host.next(main).get().getClass().getName());
	}

	@Test
	public void cancelOrBackAsksNoKeepsEditingYesEndsWith113() throws Exception {
		cropped(false);
		Activity edit = Host.start(new Intent(getApplication(), NKEditActivity.class)).get();
		// Back and Cancel both ask first, and item 1 keeps the edit open.
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		edit.findViewById(R.id.edit_cancel).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(edit.isFinishing());
		// a save that fails (the album folder is gone) keeps the edit open
		File album = new File(SDCardCtrl.NKAlbumDir);
		// With the album folder renamed away the save fails and the edit stays open; once it is
		// renamed back, the save ends the edit with result 112.
		assertTrue(album.renameTo(new File(album.getPath() + ".away")));
		edit.findViewById(R.id.edit_done).performClick();
		assertFalse(edit.isFinishing());
		assertTrue(new File(album.getPath() + ".away").renameTo(album));
		edit.findViewById(R.id.edit_done).performClick();
		assertEquals(112, shadowOf(edit).getResultCode());
		assertEquals(NKConfig.nkphoto_states.edited.ordinal(), NKPhoto.getInstance().getState());
		assertEquals(642, PhotoTest.decode(NKPhoto.getInstance().getPhotoFile()).getWidth());

		edit = Host.start(new Intent(getApplication(), NKEditActivity.class)).get();
		edit.findViewById(R.id.edit_cancel).performClick();
		// Item 0 ends the edit with result 113 and clears the photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(113, shadowOf(edit).getResultCode());
		assertTrue(edit.isFinishing());
		assertTrue(NKPhoto.getInstance().isCleared());
	}

	@Test
	public void noFaceGivesNoRects() throws Exception {
		NKEffectEngine engine = new NKEffectEngine();
		// With a null second argument and a faceless photo, every part's rect must come back
		// empty.
		engine.initObjects(getApplication(), null);
		cropped(false);
		for (RectF rect : engine.calcPartsPosition()) assertTrue(rect.isEmpty());
	}

	@Test
	public void stampHitsFollowScaleAndTurnAndScaleIsClamped() {
		NKStamp stamp = new NKStamp(new RectF(100, 100, 250, 250)); // a 150x150 stamp about (175, 175)
		stamp.setPartsNumber(NKConfig.nk_part.stamp0.ordinal());
		// The hit point is the centre minus the tap: 175 - 200 = -25.
		assertEquals(-25, stamp.isTapped(200, 150).x, 1e-3);
		// 260 lies past the right edge at 250.
		assertNull(stamp.isTapped(260, 175));
		// The control handle sits at the bottom-right corner and the delete handle at the top-left
		// corner.
		assertTrue(stamp.isTappedCtrl(250, 250) && !stamp.isTappedCtrl(175, 175));
		assertTrue(stamp.isTappedDel(100, 100) && !stamp.isTappedDel(250, 250));
		stamp.setScaleAndRotate(2000, 2000); // far out on the diagonal: no turn, scale held at 2.5
		assertEquals(0, stamp.m_fDegree, 1e-3);
		// At scale 2.5 the half width is 75 * 2.5 = 187.5, so a tap 187 from the centre hits and
		// 189 misses.
		assertNotNull(stamp.isTapped(175 + 187, 175));
		assertNull(stamp.isTapped(175 + 189, 175));
		assertTrue(stamp.isTappedCtrl(175 + 187.5f, 175 + 187.5f));
		stamp.setScaleAndRotate(176, 176); // at the middle: scale held at 0.5
		// At scale 0.5 the half width is 37.5, so a tap 40 from the centre misses.
		assertNull(stamp.isTapped(175 + 40, 175));
		// 106.066 is the corner's distance 75 * sqrt(2), which gives scale 1; moving the handle
		// from the diagonal to straight below turns the stamp by 45 degrees.
		stamp.setScaleAndRotate(175, 175 + 106.066f); // straight down: a 45 degree turn at scale 1
		assertEquals(45, stamp.m_fDegree, 1e-3);
		// After the turn, the control handle is straight below the centre at 175 + 106, and the
		// delete handle straight above at 175 - 106 = 69.
		assertTrue(stamp.isTappedCtrl(175, 281) && !stamp.isTappedCtrl(250, 250));
		assertTrue(stamp.isTappedDel(175, 69));
		NKStamp head = new NKStamp(new RectF(0, 0, 300, 400)); // a head part: taller than wide
		// A hit near the top (y 10) and the bottom (y 390) but a miss at 410 show that the hit
		// area spans the full 400 height.
		assertNotNull(head.isTapped(150, 10));
		assertNotNull(head.isTapped(150, 390));
		assertNull(head.isTapped(150, 410));
	}

	@Test
	public void changeImageCyclesPartsWrapsToHeadAndStops() throws Exception {
		NKPhoto.getInstance().setEGroupId(18);
		for (int part = 0; part < 5; part++) {
			String name = "1800" + part + ".png";
			// Files 18000 to 18004 are fetched for group 18 so that changeImage can load each
			// part's image.
			NKTools.DownloadAndSaveToSDCardFromUrl("http://downloads.example/egroups/parts/" + name,
					SDCardCtrl.EGroupsImgsDir + name, getApplication());
		}
		NKStamp stamp = new NKStamp(new RectF(0, 0, 150, 150));
		stamp.setPartsNumber(NKConfig.nk_part.stamp2.ordinal());
		// (290, 200) lies outside the 150x150 rect.
		assertNull(stamp.isTapped(290, 200));
		for (int part = 0; part < 4; part++) { // head0 (300x400), head1, stamp0 (150x150 again), stamp1
			assertTrue(stamp.changeImage(getApplication(), 0));
			assertEquals(part, stamp.getPartsNumber());
			// From stamp2 the changes wrap to part 0 and step upward; only the two head parts
			// reach (290, 200).
			assertEquals(part < 2, stamp.isTapped(290, 200) != null);
		}
		// After part 3 a further change is refused and returns false.
		assertFalse(stamp.changeImage(getApplication(), 0));
	}
}
