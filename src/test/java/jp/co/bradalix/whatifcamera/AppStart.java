/*
 * Drives one cold start through Host and prints what shows at each step instead of asserting:
 * splash, main screen, the loaded catalogue with each group's own state, then any first-run
 * download run to its end with its result handed back, and finally the main tabs, with screenshots
 * of splash and main.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its users do (mvn -B test -Dtest=AppStart): the launcher's splash, then the
 * main screen and what it starts on a first run. Prints what is up and writes screenshots to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.setUp();
		ActivityController<? extends Activity> splash = Host.launch();
		System.out.println("screen: " + splash.get().getLocalClassName()
				+ " -> " + Host.screenshot(splash.get(), "1-splash"));
		// The splash opens the main screen on a delayed post, and a second of looper time lets
		// that post run.
		Host.idleFor(1000);
		ActivityController<? extends Activity> main = Host.next(splash.get());
		NKMainActivity activity = (NKMainActivity) main.get();
		System.out.println("screen: " + activity.getLocalClassName() + " BOOTTYPE="
				+ activity.getIntent().getIntExtra("BOOTTYPE", -1));
		// An argument of -1 asks for every group; the list stays empty until the catalogue has
		// loaded, so this waits up to ten seconds.
		Host.idleUntil(() -> !NKEGroups.getInstance().getGroups(-1).isEmpty(), 10000);
		for (NKEGroup group : NKEGroups.getInstance().getGroups(-1)) {
			System.out.println("catalogue: " + group.getEGId() + " " + group + " state=" + group.getOwnState());
		}
		ActivityController<? extends Activity> download = Host.nextOrNull(activity);
		if (download != null) {
			System.out.println("screen: " + download.get().getLocalClassName());
			Host.idleUntil(() -> download.get().isFinishing(), 30000);
			System.out.println("group 18 on the card: " + NKTools.isEGroupFilesExist(18));
			Host.handBack(activity, download.get());
		}
		TabHost tabs = activity.getTabHost();
		System.out.println("tabs: " + tabs.getTabWidget().getTabCount() + ", current " + tabs.getCurrentTabTag());
		System.out.println("screenshot: " + Host.screenshot(activity, "2-main"));
	}
}
