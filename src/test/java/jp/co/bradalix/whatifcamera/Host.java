/*
 * Static helpers that every test uses to set up the simulated phone and to move through the app's
 * activities. setUp must run first in each test: it resets the stub servers, wipes and remounts
 * target/sdcard, and registers the cameras, the media provider and playback info. Moving between
 * activities follows one pattern: the starter's last requested intent is taken from its shadow,
 * built with setup(), run by idling the main looper, and its result is passed back with handBack.
 * Waiting means idling the main looper in a polling loop, because asynchronous work posts its
 * results to it.
 */
package jp.co.bradalix.whatifcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import jp.co.bradalix.whatifcamera.util.IabHelper;

import stubserver.StubServer;

/**
 * What a phone gives the app and Robolectric lacks: mounted storage with room, a back and a front
 * camera, the MediaStore, media playback, and starting the activities the app asks for, handing
 * their results back to the starter.
 */
public final class Host {
	/**
	 * Every card path resolves under this directory, which setUp empties on each run.
	 */
	public static final Path SDCARD = Paths.get("target/sdcard").toAbsolutePath();

	private Host() {
	}

	/** Stand-in servers, a fresh, mounted card with 1 GB free, cameras, MediaStore, sound. */
	public static void setUp() throws IOException {
		StubServer.startOnce();
		StubServer.reset();
		if (Files.exists(SDCARD)) {
			try (var paths = Files.walk(SDCARD)) {
				// Deepest paths come first in reverse order, so each directory is already empty
				// when it is deleted; the root goes too and is recreated below.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Files.createDirectories(SDCARD);
		ShadowEnvironment.setExternalStorageDirectory(SDCARD);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1 << 18 free and available blocks at the shadow's 4096-byte block size make 1 GiB.
		ShadowStatFs.registerStats(SDCARD.toFile(), 1 << 20, 1 << 18, 1 << 18);
		// Camera 0 faces back, mounted at 90 degrees; camera 1 faces front, mounted at 270.
		ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
		// Registers Media under the "media" authority, which MediaStore's URIs use.
		Robolectric.setupContentProvider(Media.class, "media");
		// Every source reports a 300 ms duration with no preparation delay, so players can be
		// prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	private static Camera.CameraInfo camera(int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}

	/** The test photo (src/test/resources/photo.jpg, see the README's "Test data"). */
	public static byte[] photo() {
		try (InputStream in = Host.class.getResourceAsStream("/photo.jpg")) {
			// getResourceAsStream returns null when the resource is missing, and readAllBytes then
			// throws a NullPointerException.
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The test photo on the card and in the MediaStore, as in a phone's gallery. */
	public static Uri galleryPhoto() throws IOException {
		Path file = SDCARD.resolve("DCIM/photo.jpg");
		Files.createDirectories(file.getParent());
		Files.write(file, photo());
		ContentValues values = new ContentValues();
		// The provider keeps this DATA path and returns a content URI whose id indexes it.
		values.put(MediaStore.Images.Media.DATA, file.toString());
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Tells the view's callbacks that its surface exists, as a phone's window does when shown. */
	public static void showSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Only surfaceCreated is sent, and no size change or destroy follows.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
	}

	/** Starts the manifest's launcher activity, as the phone's launcher does. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		// The launcher intent is resolved from the manifest, so the app's real entry activity is
		// the one started.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	/**
	 * The main screen as the launcher's splash opens it, once the catalogue is in and the first
	 * run's download of the free group has been asked for (that request is set aside).
	 */
	public static ActivityController<? extends Activity> main() throws ClassNotFoundException {
		ActivityController<? extends Activity> main = launchMain();
		// Waits up to 20 seconds for main to request its first activity.
		if (!idleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 20000)) {
			throw new AssertionError("main asked for no download");
		}
		// The download request is consumed, so the next intent read from main is whatever the test
		// triggers afterwards.
		shadowOf(main.get()).getNextStartedActivity();
		return main;
	}

	public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		// The class is loaded from the intent's component, so the intent must be explicit; an
		// implicit one has no component and throws here.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() takes the activity through create, start, postCreate and resume, and makes it
		// visible before returning.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Builds the activity that starter asked for last. */
	public static ActivityController<? extends Activity> next(Activity starter) throws ClassNotFoundException {
		ActivityController<? extends Activity> next = nextOrNull(starter);
		if (next == null) throw new AssertionError("no activity started by " + starter);
		return next;
	}

	/** Hands the finished child's result back to its starter for requestCode. */
	public static void handBack(Activity starter, Activity child) {
		ShadowActivity shadow = shadowOf(child);
		Intent request = new Intent(child.getIntent());
		// receiveResult looks up the request code recorded when the starter asked for this intent,
		// then delivers the child's result code and data to the starter's onActivityResult.
		shadowOf(starter).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
	}

	/** The activity that starter asked for last, built, or null when it asked for none. */
	public static ActivityController<? extends Activity> nextOrNull(Activity starter) throws ClassNotFoundException {
		// getNextStartedActivity removes the intent from the queue, so each request is built only
		// once.
		Intent intent = shadowOf(starter).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Lets ms of the main looper's time pass (delayed posts run). */
	public static void idleFor(long ms) {
		// Advances the shadow looper's clock, running the posts that fall due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** Runs the main looper until cond holds (AsyncTasks post back to it); false on timeout. */
	public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
		// The deadline is wall time, not looper time, because background threads need real time to
		// finish.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Runs everything posted so far before the check, so even a timeout of 0 checks once.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				// The 20 ms sleep gives background threads time to progress between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Draws the activity's window into target/screens/name.png. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at a fixed 480x800 makes the image size independent of the
		// shadow display.
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Stand-in for the phone's MediaStore provider ("media"): an inserted image keeps its DATA path,
	 * its URI opens that file, queries by URI or _ID answer DATA and ORIENTATION 0.
	 */
	public static class Media extends ContentProvider {
		/**
		 * Index i holds the path of the image with id i + 1: ids start at 1 and grow with each
		 * insert, and entries are never removed.
		 */
		private final List<String> m_Paths = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			m_Paths.add(values.getAsString(MediaStore.Images.Media.DATA));
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, m_Paths.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(
					new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION});
			// A selection is taken to be an _ID match whose first argument is the id; otherwise
			// the id is the URI's last segment, so after two inserts id 2 answers the second path.
			long id = selection != null ? Long.parseLong(args[0]) : ContentUris.parseId(uri);
			// An unknown id gives an empty cursor rather than an error.
			if (id > 0 && id <= m_Paths.size()) cursor.addRow(new Object[] {m_Paths.get((int) id - 1), 0});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(m_Paths.get((int) ContentUris.parseId(uri) - 1)),
					ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}

	/** Forgets the catalogue, billing, photo and image cache singletons and the billing stand-in's purchases. */
	public static void resetCatalogue() {
		NKImageCache.getInstance().clean();
		// Fresh instances built by reflection replace the singletons, so no loaded groups or
		// purchases survive between tests.
		ReflectionHelpers.setStaticField(NKEGroups.class, "m_instance", ReflectionHelpers.callConstructor(NKEGroups.class));
		ReflectionHelpers.setStaticField(NKPurchase.class, "m_instance", ReflectionHelpers.callConstructor(NKPurchase.class));
		IabHelper.clearPurchasesForTest();
		NKPhoto.getInstance().clear();
	}

	/** Launcher, splash, then the main screen it opens. */
	@SuppressWarnings("unchecked")
	public static ActivityController<NKMainActivity> launchMain() throws ClassNotFoundException {
		ActivityController<? extends Activity> splash = launch();
		idleFor(1000);
		// The splash's next activity is cast to NKMainActivity without a check.
		return (ActivityController<NKMainActivity>) next(splash.get());
	}

	/** Launches the app and lets its first run end: catalogue loaded, group 18 downloaded and owned. */
	public static NKMainActivity firstRun() throws ClassNotFoundException {
		NKMainActivity main = launchMain().get();
		// Each of the three steps can fail the run: no download requested within 20 seconds, the
		// download not finishing, or group 18 not owned after its result is handed back.
		if (!idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000)
				|| !runToEnd(main).isFinishing() || !idleUntil(() -> isOwned(18), 20000)) {
			throw new AssertionError("first run did not end with group 18 owned");
		}
		return main;
	}

	/** Builds the activity that starter asked for last, runs it until it finishes, hands back its result. */
	public static Activity runToEnd(Activity starter) throws ClassNotFoundException {
		ActivityController<? extends Activity> child = next(starter);
		// The wait's result is not checked here, so callers that need the end check isFinishing on
		// the returned activity.
		idleUntil(() -> child.get().isFinishing(), 30000);
		handBack(starter, child.get());
		return child.get();
	}

	/** Whether the catalogue is loaded with the billing inventory: the paid group 40 no longer asks for a reload. */
	public static boolean reloaded() {
		NKEGroup paid = NKEGroups.getInstance().getGroup(40);
		// Also false when group 40 is missing, as it is before the catalogue loads.
		return paid != null && !paid.getEGPrice().equals("please reload...");
	}

	/** Whether the catalogue holds the group as owned (false while it is being reloaded). */
	public static boolean isOwned(int egId) {
		NKEGroup eg = NKEGroups.getInstance().getGroup(egId);
		// The own state is stored as the decimal string of an nk_OWNSTATE ordinal.
		return eg != null && Integer.parseInt(eg.getOwnState()) == NKConfig.nk_OWNSTATE.OWN.ordinal();
	}

	/** The view of the activity that shows the text (a button bound by android:onClick has no id). */
	public static View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches views whose text contains the string, ignoring case; the first
		// match in tree order wins, and no match throws IndexOutOfBoundsException.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}
}
