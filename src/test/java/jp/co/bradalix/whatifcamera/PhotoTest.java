/*
 * Drives the ways a photo reaches the edit screen: an image shared to the splash, the camera's
 * shutter, a document picked from the gallery, and the crop screen. Each test starts from
 * Host.setUp with the NKPhoto singleton cleared and the camera released. It then walks through the
 * activities by handing started intents to Host and reading results back through Robolectric
 * shadows. started() waits for and consumes started intents, so a test builds only the screen it
 * names.
 */
package jp.co.bradalix.whatifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Shared photo, camera, gallery pick, crop: how a photo reaches the edit. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	/**
	 * Where the gallery photo lies on the card; shared and picked photos are expected to resolve
	 * to this file.
	 */
	private static final File GALLERY = Host.SDCARD.resolve("DCIM/photo.jpg").toFile();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Singletons outlive a test, so the photo and camera are reset before each one.
		NKPhoto.getInstance().clear();
		NKCamera.getInstance().releaseCamera();
	}

	/** The started activity whose intent names what; others (first-run download) stay unbuilt. */
	static Intent started(String what) {
		Intent[] found = new Intent[1];
		// Each poll takes the next started intent off the application's queue, so intents that
		// don't match are dropped. String.valueOf turns a null into "null", so polling before
		// anything has started doesn't throw. The one-element array lets the lambda store what it
		// polled.
		Host.idleUntil(() -> String.valueOf(found[0] = shadowOf(getApplication()).getNextStartedActivity())
				.contains(what), 20000);
		// If the wait runs out, this is whatever was polled last, possibly null.
		return found[0];
	}

	static Bitmap decode(File file) {
		return BitmapFactory.decodeFile(file.getPath());
	}

	private Intent sharedPhotoToMain() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.setClass(getApplication(), NKSplashActivity.class)
				.putExtra(Intent.EXTRA_STREAM, Host.galleryPhoto());
		Activity splash = Host.start(send).get();
		// Gives the splash time to run its delayed work and start the next screen.
		Host.idleFor(1000);
		// The intent the splash started, not yet built into an activity.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void sharedPhotoGoesStraightToCrop() throws Exception {
		Intent main = sharedPhotoToMain();
		assertEquals(3, main.getIntExtra("BOOTTYPE", -1));
		assertEquals(GALLERY, NKPhoto.getInstance().getPhotoFile());
		assertEquals(1, NKPhoto.getInstance().getState()); // original
		// Building main from the shared-photo intent is what starts the crop screen.
		Host.start(main);
		assertTrue(started("TrimingActivity").getStringExtra("output").endsWith(".jpg"));
	}

	@Test
	public void cameraPreviewsSwitchesAndShootsToCrop() throws Exception {
		NKMainActivity main = Host.firstRun();
		((NKCoverViewActivity) main.getLocalActivityManager().getActivity("1")).onCameraStart(null);
		Activity camera = Host.next(main).get();
		// The preview opens the camera only once its surface is shown.
		Host.showSurface(camera.findViewById(R.id.CameraPreview));
		Camera opened = ReflectionHelpers.getField(NKCamera.getInstance(), "m_Camera");
		assertTrue(shadowOf(opened).isPreviewing());
		// Switching sides releases the first camera and opens id 1.
		camera.findViewById(R.id.InOutButton).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(opened).isReleased());
		camera.findViewById(R.id.ShutterButton).performClick();
		// Lets work posted to the main looper, such as HostCamera's focus callback, run before the
		// result is read.
		Host.idleFor(100);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		File shot = NKPhoto.getInstance().getPhotoFile();
		assertEquals(SDCardCtrl.NKAlbumDir, shot.getParent() + "/");
		assertFalse(new File(SDCardCtrl.NKAlbumDir, ".nomedia").exists()); // the album shows in the gallery
		Bitmap picture = decode(shot);
		// HostCamera hands over the photo turned by the sensor orientation; the saved file comes
		// out upright, 480 wide and 640 high.
		assertEquals(480, picture.getWidth());
		assertEquals(640, picture.getHeight());
		// Handing the camera's result back to main opens the crop screen.
		Host.handBack(main, camera);
		assertEquals(TrimingActivity.class.getName(), Host.next(main).get().getClass().getName());
	}

	@Test
	public void albumPickReadsPathFromMediaStoreAndOpensCrop() throws Exception {
		Uri photo = Host.galleryPhoto();
		Activity splash = Host.launch().get();
		Host.idleFor(1000);
		NKMainActivity main = (NKMainActivity) Host.next(splash).get();
		main.startCamera(18);
		Activity camera = Host.start(started("NKCameraActivity")).get();
		camera.findViewById(R.id.AlbumButton).performClick();
		assertEquals(116, shadowOf(camera).getResultCode());
		Host.handBack(main, camera);
		Intent picker = started("OPEN_DOCUMENT");
		// a download's document id has no colon: no media path, no crop
		shadowOf((Activity) main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "12")));
		// The download document has no media path, so the photo stays cleared and no crop starts.
		assertTrue(NKPhoto.getInstance().isCleared());
		// A media document id is "image:" plus the gallery row's id, for example "image:7" for
		// content id 7.
		Uri picked = DocumentsContract.buildDocumentUri("com.android.providers.media.documents",
				"image:" + ContentUris.parseId(photo));
		shadowOf((Activity) main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(GALLERY, NKPhoto.getInstance().getPhotoFile());
		assertEquals(1, NKPhoto.getInstance().getState()); // original
		assertTrue(started("TrimingActivity") != null);
	}

	@Test
	public void cropRotatesSavesSquareAndOpensEdit() throws Exception {
		NKMainActivity main = (NKMainActivity) Host.start(sharedPhotoToMain()).get();
		// The window-focus event is delivered before any click, as when a phone first shows the
		// screen.
		Activity crop = Host.start(started("TrimingActivity")).windowFocusChanged(true).get();
		crop.findViewById(R.id.btn_rotate).performClick();
		crop.findViewById(R.id.done).performClick();
		Host.handBack(main, crop);
		assertEquals(2, NKPhoto.getInstance().getState()); // cropped
		Bitmap cropped = decode(NKPhoto.getInstance().getPhotoFile());
		// Rotate and done save a 640 by 640 square.
		assertEquals(640, cropped.getWidth());
		assertEquals(640, cropped.getHeight());
		// a quarter turn clockwise: white shirt left, dark background right
		assertTrue(Color.red(cropped.getPixel(20, 320)) > 200 && Color.red(cropped.getPixel(620, 320)) < 80);
		assertTrue(started("NKEditActivity") != null);
	}

	/** A taller screen, where the square guide can be dragged below the photo. */
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void cropPastTheBottomTakesTheBottomAndAFailedSaveIsNoResult() throws Exception {
		Host.galleryPhoto();
		SDCardCtrl.checkSDCardWritable();
		NKPhoto.getInstance().setPhoto(GALLERY.getPath(), 1);
		Intent intent = new Intent(getApplication(), TrimingActivity.class).putExtra("output", "bottom.jpg");
		Activity crop = Host.start(intent).windowFocusChanged(true).get();
		// The second child of the base view is the square guide that the touches drag.
		View guide = ((FrameLayout) crop.findViewById(R.id.baseview)).getChildAt(1);
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 300, 0));
		// Dragging to y 2000 goes far past the photo, so the guide has to stop at the photo's
		// bottom edge.
		guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 240, 2000, 0));
		crop.findViewById(R.id.done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Bitmap photo = decode(GALLERY), bottom = decode(new File(SDCardCtrl.NKAlbumDir, "bottom.jpg"));
		// For y 20 this reads photo row 175, and for y 620 row 625; photo column 240 is compared
		// with the crop's centre column 320.
		for (int y : new int[] {20, 620}) { // rows 160 + 480 * y / 640 of the photo
			int p = photo.getPixel(240, 160 + 480 * y / 640), q = bottom.getPixel(320, y);
			// Red and blue differences together under 60 allow for JPEG loss in both files.
			assertTrue(Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.blue(p) - Color.blue(q)) < 60);
		}

		// The output now lies in a directory the test never creates, so the save fails; putExtra
		// changes the same intent.
		crop = Host.start(intent.putExtra("output", "gone/bottom.jpg")).windowFocusChanged(true).get();
		crop.findViewById(R.id.done).performClick();
		// A failed save gives no result but still finishes the screen.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertTrue(crop.isFinishing());
	}

	@Test
	public void cropSizeFollowsTheGuide() throws Exception {
		Host.galleryPhoto();
		SDCardCtrl.checkSDCardWritable();
		NKPhoto.getInstance().setPhoto(GALLERY.getPath(), 1);
		// Each row holds the guide button, then the expected width and height of the saved crop.
		int[][] guides = {{R.id.btn_portrait, 642, 856}, {R.id.btn_landscape, 856, 642}};
		for (int[] guide : guides) {
			// The button's resource id names the output file, so each guide writes its own file.
			Intent intent = new Intent(getApplication(), TrimingActivity.class).putExtra("output", guide[0] + ".jpg");
			Activity crop = Host.start(intent).windowFocusChanged(true).get();
			crop.findViewById(guide[0]).performClick();
			crop.findViewById(R.id.done).performClick();
			Bitmap cropped = decode(new File(SDCardCtrl.NKAlbumDir, guide[0] + ".jpg"));
			assertEquals(guide[1], cropped.getWidth());
			assertEquals(guide[2], cropped.getHeight());
		}
	}
}
