package jp.co.bradalix.whatifcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host shadows (robolectric.properties): Robolectric's legacy TabActivity/TabHost shadows give a
 * detached TabHost, and the real LocalActivityManager needs a device's ActivityThread. These let
 * the real tab classes run and build each tab's activity as a phone would, with the tab host's
 * activity as its parent.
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
		final Map<String, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
		String currentId;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// as on a phone, the tab left is paused and a tab shown again is resumed
			ActivityController<? extends Activity> left = id.equals(currentId) ? null : controllers.get(currentId);
			if (left != null) left.pause();
			ActivityController<? extends Activity> controller = controllers.get(id);
			if (controller != null && left != null) {
				controller.resume();
			} else if (controller == null) {
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				controller = Robolectric.buildActivity(cls, intent);
				shadowOf(controller.get()).setParent(parent);
				controllers.put(id, controller);
				controller.create().start().postCreate(null).resume();
			}
			currentId = id;
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = controllers.get(id);
			return controller == null ? null : controller.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : getActivity(currentId);
		}

		@Implementation
		protected void removeAllActivities() {
			for (ActivityController<? extends Activity> controller : controllers.values()) {
				controller.pause().stop().destroy();
			}
			controllers.clear();
			currentId = null;
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			removeAllActivities();
		}
	}
}
