/*
 * Replaces Robolectric's handling of tabs and the camera for these tests. HostLocalActivityManager
 * keeps one ActivityController per tab id and builds a tab's activity the first time startActivity
 * names it. From then on it pauses and resumes those controllers as tabs switch, and as the parent
 * pauses, resumes and is destroyed, tracking this with only two fields: the shown id and a paused
 * flag. HostCamera answers autofocus on the main looper and answers the shutter at once with the
 * host photo, turned by the camera's orientation.
 */
package jp.co.bradalix.whatifcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TabHost;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host shadows (robolectric.properties): Robolectric's legacy TabActivity/TabHost shadows give a
 * detached TabHost, and the real LocalActivityManager needs a device's ActivityThread. These let
 * the real tab classes run and build each tab's activity as a phone would, with the tab host's
 * activity as its parent and that activity's window as its window's container, so a tab draws no
 * title bar of its own. The camera focuses and its shutter returns the test photo.
 */
public class HostShadows {

	/** Lets the real TabActivity methods run. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	/** Lets the real TabHost methods run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** Lets the real TabSpec methods run. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Builds the embedded activities with Robolectric's controllers. */
	@Implements(LocalActivityManager.class)
	public static class HostLocalActivityManager {
		@RealObject LocalActivityManager real;
		/**
		 * One controller per tab id, kept in the order tabs were first shown, so teardown stops
		 * them in that order; entries stay until removeAllActivities clears the map.
		 */
		final Map<String, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
		/**
		 * Id of the tab shown last; null before any tab starts and after teardown.
		 */
		String currentId;
		/**
		 * True between the parent's pause and resume, so the shown activity is never paused or
		 * resumed twice.
		 */
		boolean paused;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// as on a phone, the tab left is paused and a tab shown again is resumed
			ActivityController<? extends Activity> left = id.equals(currentId) ? null : controllers.get(currentId);
			// Only a running tab is paused; if the parent is already paused, the tab was paused
			// then.
			if (left != null && !paused) left.pause();
			ActivityController<? extends Activity> controller = controllers.get(id);
			// A tab shown again is resumed only when a running tab was just left. Showing the
			// current id again changes nothing, and while the parent is paused the tab waits for
			// dispatchResume.
			if (controller != null && left != null && !paused) {
				controller.resume();
			} else if (controller == null) {
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				// The intent must name its component and that class must be an Activity, or this
				// throws.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				controller = Robolectric.buildActivity(cls, intent);
				shadowOf(controller.get()).setParent(parent);
				// as Activity.attach does for a child; a window with a container has no title
				controller.get().getWindow().setContainer(parent.getWindow());
				controllers.put(id, controller);
				// The full start sequence, so the returned window belongs to a resumed activity.
				controller.create().start().postCreate(null).resume();
			}
			// Set after the switch, so dispatchPause and dispatchResume act on the tab now shown.
			currentId = id;
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = controllers.get(id);
			// Null for an id never started or dropped at teardown.
			return controller == null ? null : controller.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : getActivity(currentId);
		}

		/** The parent's onPause pauses the shown activity, as on a phone. */
		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (currentId != null && !paused) controllers.get(currentId).pause();
			paused = true;
		}

		/** The parent's onResume resumes the shown activity again. */
		@Implementation
		protected void dispatchResume() {
			if (currentId != null && paused) controllers.get(currentId).resume();
			paused = false;
		}

		@Implementation
		protected void removeAllActivities() {
			// Pauses the shown tab first, so every controller is stopped from a paused state.
			dispatchPause(true);
			for (ActivityController<? extends Activity> controller : controllers.values()) {
				controller.stop().destroy();
			}
			// Reset so that a tab started after teardown is built and resumed anew.
			paused = false;
			controllers.clear();
			currentId = null;
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			removeAllActivities();
		}
	}

	/** Autofocus ends; the shutter gives the test photo as the sensor sees it (turned back). */
	@Implements(Camera.class)
	public static class HostCamera extends ShadowCamera {
		@RealObject Camera real;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Posted rather than called, so focus ends only when the test idles the main looper,
			// and it always reports success.
			new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, real));
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(getLastOpenedCameraId(), info);
			byte[] photo = Host.photo();
			Bitmap upright = BitmapFactory.decodeByteArray(photo, 0, photo.length);
			Matrix turn = new Matrix();
			// Turns the upright photo against the sensor orientation, so code that rotates by
			// info.orientation gets it upright again; with 90, a W by H photo comes out H by W.
			turn.postRotate(-info.orientation);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), turn, true)
					.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Both callbacks run inside takePicture, shutter first; raw is never called, and jpeg
			// must not be null.
			if (shutter != null) shutter.onShutter();
			jpeg.onPictureTaken(out.toByteArray(), real);
		}
	}
}
