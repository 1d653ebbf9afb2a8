/*
 * Follows an edited photo from main through the share screen to Facebook, Twitter and the app's
 * own upload. It also checks the login toggles, the buttons beside sending, and main's saved
 * state. Requests are read back from the Facebook SDK's executed list and from StubServer's
 * recorded requests, and completion shows through toasts. shareFromMain puts a three-band photo on
 * the card, runs main's hand-off from edit and returns the built share activity, so later checks
 * can compare uploaded bytes with m_Bytes.
 */
package jp.co.bradalix.whatifcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.twitter.sdk.android.Twitter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Share, upload to the own server. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Toast text shown for each upload that finishes.
	 */
	private static final String SENT = "Sending done";
	private File m_Photo;
	/**
	 * Exact bytes written to the card, which every uploaded photo must equal.
	 */
	private byte[] m_Bytes;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Signs out of both services and empties the recorded Facebook requests, so every test
		// starts logged out with nothing sent.
		AccessToken.setCurrentAccessToken(null);
		Twitter.logOut();
		GraphRequest.executed.clear();
		NKPhoto.getInstance().clear();
		NKPhoto.getInstance().prepare(0);
	}

	/** An edited photo on the card, as edit leaves it: red | green | blue thirds, 300x200. */
	private void editedPhoto() throws Exception {
		Bitmap bm = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		for (int x = 0; x < 300; x++) {
			// colors[x / 100] gives red for x 0 to 99, green for 100 to 199 and blue for 200 to
			// 299.
			for (int y = 0; y < 200; y++) bm.setPixel(x, y, colors[x / 100]);
		}
		m_Photo = new File(SDCardCtrl.NKAlbumDir, "edited.jpg");
		m_Photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(m_Photo)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// Read back after writing, since the JPEG bytes, not the pixels, are what uploads must
		// match.
		m_Bytes = Files.readAllBytes(m_Photo.toPath());
		NKPhoto.getInstance().setPhoto(m_Photo.getPath(), NKConfig.nkphoto_states.edited.ordinal());
		// Group 18 is what the own-server upload is later expected to send.
		NKPhoto.getInstance().setEGroupId(18);
	}

	/** Main after edit's 112: the share screen it starts for 103. */
	private Activity shareFromMain(Activity main) throws Exception {
		editedPhoto();
		((NKMainActivity) main).showEditView();
		// Answers the edit screen that main started; the share intent then follows on main's
		// queue.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 112, null);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(NKShareViewActivity.class.getName(), share.getComponent().getClassName());
		return Host.start(share).get();
	}

	/** Taps a toggle or row button and hands the login screen's answer back. */
	private static void login(Activity share, int id, int result) {
		share.findViewById(id).performClick();
		// The login screen started by the tap is answered at once with the given result code.
		shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivity(), result, null);
	}

	private static boolean checked(Activity a, int id) {
		return ((ToggleButton) a.findViewById(id)).isChecked();
	}

	private static long toasts(String text) {
		return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
				.filter(t -> text.equals(ReflectionHelpers.getField(shadowOf(t), "text"))).count();
	}

	@Test
	public void shareLogsInPostsToFacebookAndTwitterAndUploadsToOwnServer() throws Exception {
		Activity main = Host.main().get();
		Activity share = shareFromMain(main);
		// Both services start unchecked, because setUp signed out of them.
		assertFalse(checked(share, R.id.nkshare_tb0) || checked(share, R.id.nkshare_tb1));
		login(share, R.id.nkshare_tb0, Activity.RESULT_OK);
		login(share, R.id.nkshare_tb1, Activity.RESULT_OK);
		((EditText) share.findViewById(R.id.nkshare_edittext)).setText("Our cat, edited");
		share.findViewById(R.id.btn_title_right).performClick();
		// Sending finishes the share screen, and main does the sending once the result is handed
		// back.
		assertTrue(share.isFinishing());
		Host.handBack(main, share);
		// Three sent toasts, one each for the Facebook, Twitter and own-server requests checked
		// below.
		assertTrue(Host.idleUntil(() -> toasts(SENT) == 3, 20000));
		assertFalse(ShadowToast.showedToast(share.getString(R.string.Post_failure)));

		GraphRequest fb = GraphRequest.executed.get(0);
		assertEquals("me/photos", fb.getGraphPath());
		// The Facebook post carries the file's exact bytes and the caption typed above.
		assertArrayEquals(m_Bytes, fb.getParameters().getByteArray("picture"));
		assertEquals("Our cat, edited", fb.getParameters().getString("caption"));
		// Twitter: the upload, then the status with the media id the upload answered
		StubServer.Request upload = StubServer.last("api.twitter.com", "/1.1/media/upload.json");
		StubServer.Request status = StubServer.last("api.twitter.com", "/1.1/statuses/update.json");
		// Twitter gets the image in Base64; the MIME decoder ignores any line breaks in it.
		assertArrayEquals(m_Bytes, Base64.getMimeDecoder().decode(upload.field("media_data")));
		assertTrue(StubServer.REQUESTS.indexOf(upload) < StubServer.REQUESTS.indexOf(status));
		assertEquals("Our cat, edited", status.field("status"));
		assertTrue(status.field("media_ids").matches("\\d+"));
		// main uploads the photo with the caption as its title
		StubServer.Request r = StubServer.last("www.api-server.example", "/photos/add/0");
		assertTrue(r.https);
		assertEquals("Our cat, edited", r.field("data[Photo][title]"));
		// The group and title come from editedPhoto and from the text box.
		assertEquals("18", r.field("data[Photo][egroup_id]"));
		assertArrayEquals(m_Bytes, r.fields.get("data[Photo][photo]"));
		byte[] small = r.fields.get("data[Photo][sphoto]");
		Bitmap bm = BitmapFactory.decodeByteArray(small, 0, small.length);
		// The second, smaller photo is a 200 by 200 square.
		assertEquals(200, bm.getWidth());
		assertEquals(200, bm.getHeight());
		// A finished upload clears the shared photo.
		assertTrue(NKPhoto.getInstance().isCleared());
	}

	@Test
	public void togglesFollowLoginOutcomeAndLogout() throws Exception {
		Activity share = Host.start(new Intent(RuntimeEnvironment.getApplication(), NKShareViewActivity.class)).get();
		login(share, R.id.nkshare_tb0, Activity.RESULT_CANCELED);
		login(share, R.id.nkshare_btn1, Activity.RESULT_CANCELED);
		// Cancelled logins, whether from a toggle or a row button, leave both toggles off.
		assertFalse(checked(share, R.id.nkshare_tb0) || checked(share, R.id.nkshare_tb1));
		login(share, R.id.nkshare_btn0, Activity.RESULT_OK);
		login(share, R.id.nkshare_tb1, Activity.RESULT_OK);
		assertTrue(checked(share, R.id.nkshare_tb0) && checked(share, R.id.nkshare_tb1));
		// A Facebook login leaves a current access token.
		assertNotNull(AccessToken.getCurrentAccessToken());
		// a second start keeps the toggles of signed-in services
		Activity again = Host.start(new Intent(share, NKShareViewActivity.class)).get();
		assertTrue(checked(again, R.id.nkshare_tb0) && checked(again, R.id.nkshare_tb1));

		for (int id : new int[] {R.id.nkshare_btn0, R.id.nkshare_btn1}) {
			share.findViewById(id).performClick();
			// Each row button asks for confirmation, and the positive button logs out.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// One idle step lets the logout finish before the next button.
			Host.idleFor(1);
		}
		assertFalse(checked(share, R.id.nkshare_tb0) || checked(share, R.id.nkshare_tb1));
		assertTrue(AccessToken.getCurrentAccessToken() == null && Twitter.getSessionManager().getActiveSession() == null);
	}

	@Test
	public void sendWithoutServiceStaysAndOtherButtons() throws Exception {
		editedPhoto();
		Activity share = Host.start(new Intent(RuntimeEnvironment.getApplication(), NKShareViewActivity.class)).get();
		// With no service chosen, sending shows an alert and the screen stays open.
		share.findViewById(R.id.btn_title_right).performClick();
		assertEquals(share.getString(R.string.Please_set_sharing_preferences),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(share.isFinishing());
		Host.idleFor(100);
		// A null from StubServer.last means no Twitter request was recorded.
		assertTrue(GraphRequest.executed.isEmpty() && StubServer.last("api.twitter.com", "/") == null);

		share.findViewById(R.id.btn_copytag).performClick();
		ClipboardManager cm = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("#kawaiicam", cm.getPrimaryClip().getItemAt(0).getText().toString());
		share.findViewById(R.id.btn_instagram).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent for Instagram whose stream is the edited file.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.instagram.android", send.getPackage());
		assertEquals(Uri.fromFile(m_Photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
		share.findViewById(R.id.btn_title_left).performClick();
		assertEquals(105, shadowOf(share).getResultCode());
		assertTrue(share.isFinishing());
	}

	/** Multipart body: fields, then the photo parts; the CAKEPHP cookie; centre square; feed after login. */
	@Test
	public void loggedInUploadSendsCookieCentreSquareAndOpensFeed() throws Exception {
		Activity main = Host.main().get();
		Activity share = shareFromMain(main);
		// A stored session cookie and the logged-in flag make the upload carry that cookie.
		main.getSharedPreferences("NK_COOKIE", 0).edit().putString("CAKEPHP", "c00k1e").commit();
		((NKApp) main.getApplication()).m_bIsLogined = true;
		// Only Facebook is on, so two sent toasts are expected: Facebook's and the upload's.
		login(share, R.id.nkshare_tb0, Activity.RESULT_OK);
		share.findViewById(R.id.btn_title_right).performClick();
		Host.handBack(main, share);
		assertTrue(Host.idleUntil(() -> toasts(SENT) == 2, 20000));
		StubServer.Request r = StubServer.last("www.api-server.example", "/photos/add/0");
		assertEquals("CAKEPHP=c00k1e", r.headers.getFirst("Cookie"));
		// ISO-8859-1 maps every byte to one char, so the binary parts don't break the string
		// search.
		String body = new String(r.body, "ISO-8859-1");
		// The title part comes first and is empty, since no caption was typed.
		assertTrue(body.startsWith("------------V2ymHFg03ehbqgZCaKO6jy\r\nContent-Disposition: form-data; name=\"data[Photo][title]\"\r\n\r\n\r\n"));
		assertTrue(body.indexOf("name=\"data[Photo][lang_id]\"") < body.indexOf("name=\"data[Photo][photo]\"; filename=\"photo\""));
		byte[] small = r.fields.get("data[Photo][sphoto]");
		Bitmap bm = BitmapFactory.decodeByteArray(small, 0, small.length);
		// The 300x200 photo's centre square spans x 50 to 249 and maps one to one onto the
		// 200-pixel square. So x 20 is source 70 (red), x 100 is 150 (green) and x 180 is 230
		// (blue).
		assertEquals(Color.GREEN, dominant(bm.getPixel(100, 100)));
		assertEquals(Color.RED, dominant(bm.getPixel(20, 100)));
		assertEquals(Color.BLUE, dominant(bm.getPixel(180, 100)));

		// After a logged-in upload, main switches to tab 2, whose web view loads the feed.
		assertEquals("2", ((NKMainActivity) main).getTabHost().getCurrentTabTag());
		WebView feed = ((NKMainActivity) main).getLocalActivityManager().getActivity("2").findViewById(R.id.webview);
		assertEquals("https://www.api-server.example/users/feed", shadowOf(feed).getLastLoadedUrl());
	}

	@Test
	public void uploadToAServerThatIsDownSaysPostingFailed() throws Exception {
		Activity main = Host.main().get();
		Activity share = shareFromMain(main);
		login(share, R.id.nkshare_tb0, Activity.RESULT_OK);
		// From here on, StubServer refuses the app's own server host.
		StubServer.DOWN.add("www.api-server.example");
		share.findViewById(R.id.btn_title_right).performClick();
		Host.handBack(main, share);
		// The refused upload shows exactly one failure toast.
		assertTrue(Host.idleUntil(() -> toasts(main.getString(R.string.Post_failure)) == 1, 20000));
		assertEquals(1, toasts(SENT)); // Facebook's
	}

	/** Main made anew in a new process, from the state it saved, takes back the photo and its group. */
	@Test
	public void mainRestoredInANewProcessTakesBackItsPhoto() throws Exception {
		ActivityController<? extends Activity> main = Host.main();
		editedPhoto();
		Bundle saved = new Bundle();
		main.saveInstanceState(saved);
		Parcel parcel = Parcel.obtain();
		// Writing the bundle to a parcel and reading it back keeps only what survives process
		// death.
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Clearing the photo and setting group -1 means the values checked below can only come
		// from the saved state.
		NKPhoto.getInstance().clear();
		NKPhoto.getInstance().setEGroupId(-1);
		Robolectric.buildActivity(NKMainActivity.class, main.get().getIntent()).setup(Bundle.CREATOR.createFromParcel(parcel));
		assertEquals(m_Photo, NKPhoto.getInstance().getPhotoFile());
		assertEquals(NKConfig.nkphoto_states.edited.ordinal(), NKPhoto.getInstance().getState());
		assertEquals(18, NKPhoto.getInstance().getEGroupId());
	}

	private static int dominant(int c) {
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		// Returns a pure colour only when one channel beats both others by more than 100; for
		// example (240, 10, 20) gives RED. Otherwise it returns c itself, so a failing assert
		// shows the pixel.
		return r > g + 100 && r > b + 100 ? Color.RED : g > r + 100 && g > b + 100 ? Color.GREEN
				: b > r + 100 && b > g + 100 ? Color.BLUE : c;
	}
}
