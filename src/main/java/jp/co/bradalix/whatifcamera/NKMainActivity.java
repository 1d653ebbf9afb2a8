/*
 * Hosts the app's main screen: a four-tab host whose tabs run embedded activities, a separate
 * WebView (m_WebIF) for a single web page and SNS login, and an ad banner. The capture flow runs
 * through child activities started with request codes: camera or gallery, then trimming, then
 * editing, then sharing or uploading. Their results all come back through onActivityResult. The
 * picture being worked on lives in the NKPhoto singleton for the whole flow. On the first
 * activation of each day it notifies the server and may offer a login bonus, which becomes a free
 * transaction through NKPurchase. It registers for GCM push once per app version, caching the ID
 * in private preferences.
 */
package jp.co.bradalix.whatifcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public  class NKMainActivity extends TabActivity implements View.OnClickListener,
																														NKTools.onInitTaskListener,
																														TabHost.OnTabChangeListener,
																														NKPurchase.onNKPurchaseListener,
																														HttpMultipartRequestWithPhoto.onHttpMultipartRequestWithPhotoListener {

	ProgressDialog			m_ProgressDialog;
	public int					m_nTutCnt = -1;
	public WebView 			m_WebIF = null;
	public String 			m_SaveImageFName;
	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both sides must use
	 * the same constant.
	 */
	private static final String KEY_PHOTO 			= "KEY_PHOTO";
	private static final String KEY_IMAGE_FNAME	= "KEY_IMAGE_FNAME";
	/**
	 * The only change shown here drops the last entry when a share finishes, and that removal is
	 * guarded because LinkedList.removeLast throws on an empty list.
	 */
	public LinkedList<String> m_arr_strUrlHist = new LinkedList<String>();
	/**
	 * A shared client instance; initWebIf points it at this activity before attaching it to
	 * m_WebIF.
	 */
	public NKWebViewClient m_WebViewClient = NKWebViewClient.getInstance();

	///////////////// GCM //////////
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Set in initGCM, or lazily inside the background registration task if it is still null there.
	 */
	private GoogleCloudMessaging m_Gcm;
	AtomicInteger msgId = new AtomicInteger();
	/**
	 * Stored together with PROPERTY_APP_VERSION, so an ID saved under an older versionCode is
	 * treated as absent.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	///////////////// GCM //////////

	/**
	 * Life cycle functions
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NKTools.log(getLocalClassName() + "#onCreate() >>>" + getIntent().getIntExtra("BOOTTYPE", -1));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// init must run before onResume, which reads m_Tabs and assumes the tab host is already
		// set up.
		init();

		// A BOOTTYPE of 3 keeps the current NKPhoto because onResume then goes straight to
		// cropping it; any other value, including a missing extra (-1), starts with a cleared
		// photo.
		if( getIntent().getIntExtra("BOOTTYPE", -1) != 3 ) {
			NKPhoto.getInstance().clear();
		}

		makeAdBnr();

		FacebookSdk.sdkInitialize(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		NKApp.sendGAScreen(this.getLocalClassName());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		NKTools.log(getLocalClassName() + "#onNewIntent() >>>" + intent.getIntExtra("BOOTTYPE", -1));
		super.onNewIntent(intent);
		// Without setIntent, onResume would keep reading BOOTTYPE from the original launching
		// intent instead of this one.
		setIntent(intent);
	}

	private void makeAdBnr() {
		AdView adView = (AdView) findViewById(R.id.adview);
		// A plain request with no targeting; onResume and onTabChanged set the banner to GONE
		// afterwards.
		AdRequest adRequest = new AdRequest.Builder().
				build();
		adView.loadAd(adRequest);
	}

	/**
	 * Order matters: the WebView and groups are prepared first, and the tab host must have setup()
	 * called before showNKTabView adds tabs to it. It returns false only when there is no network,
	 * in which case GCM registration is skipped; the retry button calls init again.
	 */
	private boolean init() {
		boolean bRtn = true;

		initWebIf();

		NKEGroups.getInstance().init(this);

		m_Tabs = getTabHost();
		m_Tabs.setup();
		showNKTabView();
		// The listener is attached after the first population, and showNKTabView detaches it
		// itself while rebuilding.
		m_Tabs.setOnTabChangedListener(this);

		m_ProgressDialog = new ProgressDialog(this);
		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_ProgressDialog.setMessage("Loading...");
		m_ProgressDialog.setCancelable(true);

		if( NKTools.isNetworkAvailable(this) ) {
			initGCM();
		} else {
			bRtn = false;
		}

		return bRtn;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		NKTools.showToast(this, "NKMainActivity#onResume() >>> boottype = " + getIntent().getIntExtra("BOOTTYPE", -1));

		NKTools.checkPlayServices(this);

		// setup tabview height
		m_Tabs.getTabWidget().getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				48.0F, getResources().getDisplayMetrics());

		// checkAll returns -1 when storage is usable; otherwise it returns a string resource id
		// for the message shown before finishing.
		int res = SDCardCtrl.checkAll();
		if( res != -1 ) {
			NKTools.complain(this, getResources().getString(res));
			finish();
		}

		if( !NKTools.isNetworkAvailable(this) ) {
			Toast.makeText(this, getResources().getString(R.string.bad_network_circumstance), Toast.LENGTH_SHORT).show();
		} else {
			refreshWebViews();
		}


		if (getIntent().getIntExtra("BOOTTYPE", -1) == 3) {
			// The extra is removed so that later resumes, such as the return from the trimming
			// activity, do not start cropping again.
			getIntent().removeExtra("BOOTTYPE");
			startCrop();

		} else {
			// Runs at most once per day, as decided by NKApp.isTodayFirstActive.
			if( ((NKApp)getApplication()).isTodayFirstActive() ) {
				showNKTabView();
				postDidBecomeActive();

				// getNextLoginBonus returns an index into NKConfig.LOGINBONUS_EGIDS, or -1 when
				// every bonus group is already present.
				showLoginBonus( getNextLoginBonus() );
			}
		}

		findViewById(R.id.adview).setVisibility(View.GONE);
		NKTools.showToast(this, "NKMainActivity#onResume() <<<");
	}

	/**
	 * Shows the bonus only when an index exists, the sign-up cutoff has not passed, and at least
	 * one day has elapsed since first boot. The result comes back as request 120: OK claims the
	 * bonus, and cancel opens the entrance.
	 */
	private void showLoginBonus( int nNextLoginBonus ) {
		if( nNextLoginBonus != -1 && !isStopShowSignUpBanner(nNextLoginBonus) && ((NKApp) getApplication()).elapsedDaysFromFirstBoot() > 0 ) {
			NKTools.log("nLoginBonus =" + nNextLoginBonus );
			Intent i = new Intent(this, NKLoginBonusActivity.class);
			i.putExtra("nLoginBonus", nNextLoginBonus );
			startActivityForResult(i, 120);
		}
	}

	/**
	 * True only for a user who is not logged in and has passed more than two days since first
	 * boot. For example, an unlogged user on day 3 gets true, so no bonus is shown.
	 */
	private boolean isStopShowSignUpBanner(int nNextLoginBonus) {
		NKTools.log("elapsedDay " + ((NKApp)getApplication()).elapsedDaysFromFirstBoot() );
		boolean bRtn;
		if( !((NKApp)getApplication()).m_bIsLogined &&
				((NKApp)getApplication()).elapsedDaysFromFirstBoot() > 2
		) {
			bRtn = true;
		} else {
			bRtn = false;
		}
		return bRtn;
	}

	/**
	 * Sends the installation id and "android" with the login cookie; the request has no listener,
	 * so its response is not handled here.
	 */
	private void postDidBecomeActive() {
		NKTools.log("postDidBecomeActive");
		// setup params
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("data[uuid]", Installation.id()));
		postData.add(new BasicNameValuePair("data[os]", "android"));

		// execute async
		HttpMultipartRequest request = new HttpMultipartRequest("https://www.api-server.example/users/did_become_active/", postData);
		request.setCookie(NKTools.getLoginCookie(this));
		request.execute("");
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * GCM functions
	 *
	 */
	private void initGCM() {
		// Check device for Play Services APK. If check succeeds, proceed with
		//  GCM registration.
		if (NKTools.checkPlayServices(this)) {
			m_Gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			String regId = getRegistrationId();
			// An empty ID means none was stored or it was stored under another app version; both
			// cases lead to a fresh registration.
			if (regId.isEmpty()) {
				registerInBackground();
			}
		} else {
			NKTools.log("No valid Google Play Services APK found.");
		}
	}

	private String getRegistrationId() {
		String ret = "";
		final SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			NKTools.log("Registration not found.");
			return ret;
		}
		// Check if app was updated; if so, the stored registration ID
		//  is not used.

		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(getApplicationContext());
		if (registeredVersion != currentVersion) {
			NKTools.log("App version changed.");
			return ret;
		}

		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// GoogleCloudMessaging.register blocks on the network, so it runs on an AsyncTask thread
		// instead of the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (m_Gcm == null) {
						m_Gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					String regId = m_Gcm.register(NKConfig.GCM_SENDER_ID);

					NKTools.log("regId is " + regId);

					// The ID goes to the app server with the login cookie before it is stored
					// locally. If register throws IOException, storing is skipped, so the next
					// initGCM tries again.
					GCMServerUtilities.register(getApplicationContext(), regId, NKTools.getLoginCookie(getApplicationContext()));

					// Persist the regID - no need to register again.
					storeGCMRegistrationId(regId);
				} catch (IOException ex) {
					NKTools.log("error " + ex.getMessage());
				}
				return null;
			}

		}.execute();
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param regId registration ID
	 */
	private void storeGCMRegistrationId(String regId) {
		// commit writes synchronously; here it is called from the background thread of
		// registerInBackground.
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Removes the stored GCM registration ID
	 */
	private void removeGCMRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PROPERTY_REG_ID);
		editor.remove(PROPERTY_APP_VERSION);
		editor.commit();
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("package not found : " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences() {
		// The preference file is named after the class's simple name, so renaming the class would
		// lose the stored ID and force a new registration.
		return getSharedPreferences(NKMainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * WebView functions
	 *
	 */
	private void initWebIf() {
		NKTools.log(getClass()+"#initWebIf() >>>");
		m_WebIF = (WebView)findViewById(R.id.nkwebifview);
		NKTools.prepareNKWebView(this, m_WebIF);
		m_WebViewClient.setParent(this);
		m_WebIF.setWebViewClient(m_WebViewClient);
	}

	/**
	 * TabView functions
	 *
	 */
	private TabHost m_Tabs;

	/**
	 * The tags "0" to "3" are what refreshWebViews, photoPostDone, showEditDone and changeTab use
	 * to find tabs. Tabs are added in tag order, so tag "1" is also tab index 1. Each tab's intent
	 * carries its own tag as the "TAB" extra.
	 */
	private TabHost setLoginedTabs(TabHost tabs)
	{
		//Shop
		TabHost.TabSpec spec = tabs.newTabSpec("0");
		Intent intent = new Intent().setClass(this, 	NKShopViewActivity.class);
		intent.putExtra("TAB", "0");
		spec.setContent(intent);
		View childview1 = new CustomTabContentView( this, R.drawable.tab_selector1);
		spec.setIndicator(childview1);
		tabs.addTab(spec);

		//Cover
		spec = tabs.newTabSpec("1");
		intent = new Intent().setClass(this, NKCoverViewActivity.class);
		intent.putExtra("TAB", "1");
		spec.setContent(intent);
		View childview2 = new CustomTabContentView( this, R.drawable.tab_selector2);
		spec.setIndicator(childview2);
		tabs.addTab(spec);

		spec = tabs.newTabSpec("2");
		intent = new Intent().setClass(this, NKWebViewActivity.class);
		intent.putExtra("TAB", "2");
		spec.setContent(intent);
		View childview3 = new CustomTabContentView( this, R.drawable.tab_selector3);
		spec.setIndicator(childview3);
		tabs.addTab(spec);

		spec = tabs.newTabSpec("3");
		intent = new Intent().setClass(this, 	NKIGViewActivity.class);
		intent.putExtra("TAB", "3");
		spec.setContent(intent);
		View childview4 = new CustomTabContentView( this, R.drawable.tab_selector4);
		spec.setIndicator(childview4);
		tabs.addTab(spec);

		return tabs;
	}

	/**
	 * Acts only while the tab panel is hidden. Tabs are built only when there are none, for
	 * example after showSoloWebView cleared them. The change listener is detached during the build
	 * so that addTab and setCurrentTabByTag do not fire onTabChanged.
	 */
	public void showNKTabView() {
		NKTools.log("showNKTabView");
		LinearLayout ll1 = (LinearLayout)findViewById(R.id.nktabview);
		if( ll1.getVisibility() != View.VISIBLE ) {
			try {
				if( m_Tabs.getTabWidget().getTabCount()==0 ){
					m_Tabs.setOnTabChangedListener(null);
					m_Tabs = setLoginedTabs(m_Tabs);
					m_Tabs.setCurrentTabByTag("1"); // Tab1
					m_Tabs.setOnTabChangedListener(this);
				}
			} catch (Exception e) {
				NKTools.log(e.toString());
			}
			refreshWebViews();

			findViewById(R.id.solo_webview).setVisibility(View.GONE);
			ll1.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The activity for tag "2" exists only once that tab has been started; until then the lookup
	 * returns null and nothing is reloaded.
	 */
	private void refreshWebViews() {
		NKTools.log("refreshWebViews() >>>");
		NKWebViewActivity wva = (NKWebViewActivity)getLocalActivityManager().getActivity("2");
		if( wva != null ) {
			wva.setTopPage("2");
		}
		NKTools.log("refreshWebViews() <<<");
	}

	public void showNoNetworkView() {
		findViewById(R.id.no_network_view).setVisibility(View.VISIBLE);
	}

	public void showSoloWebView() {
		NKTools.log(getClass()+"#showSoloWebView() >>>");
		// Tabs are cleared only above API 10. On older devices they are kept, and showNKTabView
		// later skips rebuilding because the tab count is not zero.
		if( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ) {
			m_Tabs.clearAllTabs();
		}
		findViewById(R.id.solo_webview).setVisibility(View.VISIBLE);
		findViewById(R.id.nktabview).setVisibility(View.GONE);
	}

	public void showNotLoginView() {
		if( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ) {
			m_Tabs.clearAllTabs();
		}
		NKTools.log(getClass()+"#showNotLoginView() >>>");
		findViewById(R.id.solo_webview).setVisibility(View.GONE);
		findViewById(R.id.nktabview).setVisibility(View.GONE);
	}

	private void hideSoloWebView() {
		findViewById(R.id.solo_webview).setVisibility(View.GONE);
	}

	/**
	 * Being logged in is judged here only by the tab panel being visible.
	 */
	private boolean isLoginedViewShow() {
		LinearLayout ll = (LinearLayout)findViewById(R.id.nktabview);
		if( ll.getVisibility() == View.VISIBLE ) return true;
		return false;
	}

	/**
	 * View functions
	 *
	 */
	public void showEditView() {
		NKTools.log(getClass()+"#showEditView() >>>");
		// When no effect group has been chosen yet (-1) and owned groups exist, the first owned
		// group becomes the photo's group. The editor's result comes back as request 111 and may
		// carry a "showegdetail" group id.
		if( NKPhoto.getInstance().getEGroupId() == -1 &&
				NKEGroups.getInstance().
						getGroups(NKConfig.nk_GETEGROUPS.OWN.ordinal()).size() > 0 ) {
			int nEGId = NKEGroups.getInstance().getGroups(NKConfig.nk_GETEGROUPS.OWN.ordinal()).get(0).getEGId();
			NKPhoto.getInstance().setEGroupId(nEGId);
		}
		System.gc();
		Intent i = new Intent(this, NKEditActivity.class);
		startActivityForResult(i, 111);
	}

	/**
	 * Builds the transaction id as "nk.free.", the group id, ".", and the installation id; group
	 * 18, for example, gives "nk.free.18." followed by the id. This activity becomes the purchase
	 * listener, so onDoDownload, onComplain and onAlert come back here.
	 */
	public void onAddFreeTransactionToNKServer( int nEGId ) {
		NKTools.log("onAddFreeTransactionToNKServer() >>>");
		NKPurchase.getInstance().setListener(this);
		NKPurchase.getInstance().addPaymentToNKServer(nEGId, "nk.free." + nEGId + "." + Installation.id() );
	}

	@Override
	public void onDoDownload( NKEGroup eg ) {
		NKTools.log("onDoDownload >>>");
		// The switch to tab "1" happens even when eg is null; only the download is skipped.
		m_Tabs.setCurrentTabByTag("1");
		if( eg != null ) NKTools.doDownload( this, eg.getEGId() );
	}

	public void showShareView( String strSnsLoginState ) {
		NKTools.log(getClass() + "#showShareView : " + strSnsLoginState );
		Intent intent = new Intent(this, NKShareViewActivity.class);
		intent.putExtra("strSnsLoginState", strSnsLoginState );
		// Any request-103 result not caught by an earlier result-code branch in onActivityResult
		// ends in the share-finished branch.
		startActivityForResult(intent, 103);
	}

	public void showEGDetailView( NKEGroup eg ) {
		Intent intent = new Intent(this, EGroupDetailActivity.class);
		intent.putExtra("NKEGroupId", eg.getEGId());
		startActivityForResult(intent, 124);
	}

	/**
	 * Key events
	 *
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		NKTools.log(getClass()+"#onKeyDown");

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Activity result handlers
	 *
	 */
	public void startCamera( int nEGId ){
		NKTools.log("NKEGroupsViewActivity startCamera nEGId : " + nEGId );

		System.gc();

		NKPhoto.getInstance().setEGroupId(nEGId);
		// A millisecond-timestamp name gives each capture its own file; the name is kept in
		// m_SaveImageFName and saved across process death.
		m_SaveImageFName = System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(this, NKCameraActivity.class);
		intent.putExtra( getResources().getString(R.string.IntentSaveImgFileName),
				m_SaveImageFName );
		startActivityForResult(intent, 100);
	}

	private void startGallery() {
		NKTools.showGallery(this);
	}

	/**
	 * Does nothing visible beyond a toast when the photo is cleared. Otherwise it replaces
	 * m_SaveImageFName with a new name for the trimmed output, which the request-102 handler then
	 * loads from SDCardCtrl.NKAlbumDir.
	 */
	private void startCrop() {
		NKTools.log(getClass()+"#startCrop() >>> ");

		if( NKPhoto.getInstance().isCleared() ) {

			NKTools.showToast(this, "startCrop isCleared() = yes ");
		}else{

			m_SaveImageFName = System.currentTimeMillis() + ".jpg";
			Intent intent = new Intent(this, TrimingActivity.class);
			intent.putExtra("output", m_SaveImageFName );
			startActivityForResult(intent, 102);
		}
	}



	/**
	 * The first three branches key on request codes 100 (camera), 101 (gallery) and 102 (crop).
	 * After that, result codes are tested before the remaining request codes, so branch order
	 * decides the outcome. For example, request 103 returning 112 hits the "Saved" branch, not the
	 * share-finished one.
	 */
	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent	data
	) {
		NKTools.log(getClass()+
				"#onActivityResult() requestCode:"+requestCode+
				" resultCode:"+resultCode);
		if (requestCode == 100) {
			NKTools.log("REQUEST_IMAGE_CAPTURE");
			if( resultCode == RESULT_OK ) {
				startCrop();
			} else if( resultCode == 116 ) {
				// the camera asked for the gallery instead
				startGallery();
			}
		} else if( requestCode == 101 ) {
			NKTools.showToast(this, "REQUEST_PHOTO_GALLERY");
			if( resultCode == RESULT_OK ) {

				// A RESULT_OK from the gallery is assumed to carry data with a content Uri, which
				// is turned into a file path and stored with state original.
				Uri uri = data.getData();

				NKPhoto.getInstance().setPhoto(
						NKTools.getRealPathFromURI(getApplicationContext(), uri),
						NKConfig.nkphoto_states.original.ordinal() );

				startCrop();
			}
		} else if (requestCode == 102) {
			NKTools.showToast(this, "REQUEST_IMAGE_CROP");
			if (resultCode == RESULT_OK) {
				// The cropped file is the name startCrop chose, under the album directory; it
				// replaces the original in NKPhoto before editing.
				NKPhoto.getInstance().setPhoto( SDCardCtrl.NKAlbumDir + "/" + m_SaveImageFName,
						NKConfig.nkphoto_states.cropped.ordinal() );
				showEditView();
			}
		} else if( resultCode == 112 ) {
			Toast.makeText(this, getResources().getString(R.string.Saved), 
					Toast.LENGTH_SHORT).show();
			showShareView("0");
		} else if( resultCode == 113 ) {
			NKPhoto.getInstance().clear();
		} else if( resultCode == 104 ) {
			// upload the photo, or share the one already on the server
			if( ((NKApp)getApplication()).m_bIsLogined ) {
				showNKTabView();
				m_Tabs.setCurrentTabByTag("2");
			}
			try {
				// A server-side id of -1 means the photo has not been uploaded, so it is sent as a
				// new upload. Otherwise the existing server photo is shared and the id is reset to
				// -1, so the next one uploads.
				if( NKPhoto.getInstance().getServerSidePhotoId() == -1 ) {
					uploadPhoto(NKPhoto.getInstance().getPhotoFile().getCanonicalPath());
				} else {
					sharePhoto( NKPhoto.getInstance().getServerSidePhotoId() );
					NKPhoto.getInstance().setServerSidePhoto( -1 );
				}
			} catch (IOException e) {
				e.printStackTrace();
				NKTools.log("before photoPost error :" + e.toString());
			}
		} else if( resultCode == 106 ||
				resultCode == 107 ||
				resultCode == 108
		) {
			// SNS login (see showSNSLogin)
			showSNSLogin( resultCode );
		} else if( resultCode == 109 ) {
			showEntrance();
		} else if( resultCode == 105 ||
					requestCode == 103 ) {
			NKTools.log("resultCode == NKConfig.DO_SHARE");
			NKPhoto.getInstance().clear();
			if( m_arr_strUrlHist.size() > 0 ) m_arr_strUrlHist.removeLast();
			showNKTabView();
		} else if( resultCode == 110 ) {
			// nothing to do
		} else if( requestCode == 114 ) {
			hideSoloWebView();
			showNKTabView();
			// BOOTTYPE 1 and 2 choose which thank-you message to show; any other value shows none.
			switch( getIntent().getIntExtra("BOOTTYPE",-1) ) {
			case 1:
				NKTools.alert(this, getResources().getString(R.string.Thank_you), getResources().getString(R.string.ThankYouForUpgrading));
				break;
			case 2:
				NKTools.alert(this, getResources().getString(R.string.Thank_you), getResources().getString(R.string.TutorialFinished));
				break;
			default:
				break;
			}

			if( !NKPhoto.getInstance().isCleared() ) {
				showEditView();
			}
		} else if( requestCode == 20001 ) {
			// Pass on the activity result to the helper for handling
			if (NKPurchase.getInstance().handleActivityResult(requestCode, resultCode, data)) {
				NKTools.log("onActivityResult handled by IABUtil.");
			}
		} else if( requestCode == 117 ) {
			NKTools.log("requestCode = NKConfig.REQUEST_SHOW_ENTRANCE");
			NKTools.log("IsLogined = " + ((NKApp)getApplication()).m_bIsLogined);
		} else if( requestCode == 120 ) {
			if( resultCode == RESULT_OK ) {
				// The index is recomputed here rather than passed back, so it points at the first
				// bonus group still missing when the bonus screen closes.
				if( getNextLoginBonus() != -1 )
					onAddFreeTransactionToNKServer(NKConfig.LOGINBONUS_EGIDS[getNextLoginBonus()]);
			} else if( resultCode == RESULT_CANCELED ) {
				NKTools.log("REQUEST_LOGINBONUS, RESULT_CANCELED");
				showEntrance();
			}
		} else if( requestCode == 111 ) {
			// The editor may ask for a group's detail screen by returning that group's id; -1
			// means no request.
			if( data != null && resultCode == RESULT_OK ) {
				int nEGId = data.getIntExtra("showegdetail", -1);
				if( nEGId != -1 ) showEGDetailView(NKEGroups.getInstance().getGroup(nEGId));
			}
		}
	}

	/**
	 * Walks LOGINBONUS_EGIDS in order and returns the index of the first group whose files are
	 * missing. For example, if entries 0 and 1 exist and 2 does not, it returns 2. It returns -1
	 * when all exist or the array is empty.
	 */
	private int getNextLoginBonus() {
		int nRtn = 0;
		for( int nV : NKConfig.LOGINBONUS_EGIDS ) {
			if( !NKTools.isEGroupFilesExist( nV ) ) {
				NKTools.log("file not exist " + nV);
				return nRtn;
			}
			nRtn++;
		}
		return -1;
	}

	private void showSNSLogin(int nSNSType) {
		NKTools.showToast(this, getClass()+"#showSNSLogin() >>>");
		// The solo view is shown first so that the login page loads into a visible m_WebIF; result
		// codes 106, 107 and 108 select the URL, and any other value loads nothing.
		showSoloWebView();
		switch(nSNSType){
		case 106:
			m_WebIF.loadUrl("https://www.api-server.example/users/fb_login/0");
			break;
		case 107:
			m_WebIF.loadUrl("https://www.api-server.example/users/tw_login/0");
			break;
		case 108:
			m_WebIF.loadUrl("https://www.api-server.example/users/mixi_login/0");
			break;
		default:
			break;
		}
	}

	private void sharePhoto( int nPhotoId ) {
		// Posts through m_WebIF, so the server's reply is displayed in that WebView. The SNS
		// choice from NKPhoto forms the last path segment.
		String strUrl =
				"https://www.api-server.example//photos/doshare/" + nPhotoId + "/" +
						NKPhoto.getInstance().getWhichSnsUse();
		String strTitle = NKPhoto.getInstance().getTitle();
		try {
			// String.valueOf turns a null title into the text "null" before encoding. If encoding
			// fails, the raw title is sent; after encoding the body is plain ASCII, so getBytes is
			// not affected by the default charset.
			strTitle = URLEncoder.encode(String.valueOf(strTitle), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			NKTools.log(e.toString());
		}
		String data = "data[Photo][title]=" + strTitle;
		m_WebIF.postUrl( strUrl, data.getBytes() );
	}

	private void uploadPhoto( String strSavedImagePath ) {

		// setup params
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		// Sends the title, the photo's group id and a fixed lang_id of 1. The SNS choice is
		// appended to the URL, and the reply arrives in photoPostDone through the listener.
		postData.add( new BasicNameValuePair("data[Photo][title]", NKPhoto.getInstance().getTitle() ) );
		postData.add( new BasicNameValuePair("data[Photo][egroup_id]", String.valueOf(NKPhoto.getInstance().getEGroupId()) ) );
		postData.add( new BasicNameValuePair("data[Photo][lang_id]", "1") );
		HttpMultipartRequestWithPhoto request = new HttpMultipartRequestWithPhoto(
				"https://www.api-server.example/photos/add/" + NKPhoto.getInstance().getWhichSnsUse(),
				postData );
		request.setListerner(this);
		request.setCookie(NKTools.getLoginCookie(this));
		request.execute("");
	}

	@Override
	public void photoPostDone( String strResponse ) {
		NKTools.showToast(this, "photoPostDone() >>> response:" + strResponse );
		// A failed request gives no response.
		Toast.makeText(getApplicationContext(),
				getResources().getString(strResponse == null ? R.string.Post_failure : R.string.SendingDone),
				Toast.LENGTH_SHORT).show();
		// The photo is cleared on success and on failure alike. After that, a logged-in user sees
		// the feed in tab "2", and anyone else gets the tab panel.
		NKPhoto.getInstance().clear();
		if( ((NKApp)getApplication()).m_bIsLogined ){
			((NKWebViewActivity)getLocalActivityManager().getActivity("2")).loadUrl("https://www.api-server.example/users/feed");
		}else{
			showNKTabView();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history, the whole NKPhoto object and the pending output file name, so
		// a crop or camera result can still be matched to its file after process death.
		if( m_WebIF != null ) m_WebIF.saveState(outState);
		outState.putSerializable(KEY_PHOTO, NKPhoto.getInstance());
		outState.putString(KEY_IMAGE_FNAME, m_SaveImageFName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		NKTools.showToast(this, "onRestoreInstanceState");
		m_WebIF.restoreState(savedInstanceState);
		m_SaveImageFName = (String)savedInstanceState.get(KEY_IMAGE_FNAME);
		NKTools.showToast(this,"m_SaveImageFileName = " + m_SaveImageFName );
		// A new process starts with the photo cleared: take back the saved one. A photo that a
		// screen opened since then has set stays.
		NKPhoto savedPhoto = (NKPhoto)savedInstanceState.get(KEY_PHOTO);
		// Restores only the path, state and group id; other fields of the saved photo, such as the
		// server-side id or title, are not copied back.
		if( NKPhoto.getInstance().isCleared() && savedPhoto != null && !savedPhoto.isCleared() ) {
			NKPhoto.getInstance().setPhoto( savedPhoto.getPhotoFile().getPath(), savedPhoto.getState() );
			NKPhoto.getInstance().setEGroupId( savedPhoto.getEGroupId() );
		}
	}

	/**
	 * Other methods
	 *
	 */
	public void showProgressDialog() {
		m_ProgressDialog.show();
	}

	public void hideProgressDialog() {
		// hide keeps the dialog instance, so showProgressDialog can show the same one again.
		m_ProgressDialog.hide();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_retry:
			// Retrying reruns all of init, including getTabHost().setup(); showNKTabView only
			// rebuilds if the panel is hidden.
			init();
			break;
		default:
			break;
		}
	}

	public void moveToMailer(String strUrl) {
		Uri uri = Uri.parse(strUrl);
		Intent i = new Intent(Intent.ACTION_SENDTO, uri);
		startActivity(i);
	}

	@Override
	public void onInitTaskCompleted() {
		// Runs when the init task reports success: purchases are initialised first, then group 18
		// is claimed for free if the file "18000.png" is missing and the network is up.
		NKPurchase.getInstance().init( getApplicationContext() );

		String strEGPath = String.valueOf(18000) + ".png";
		if( !SDCardCtrl.isFileExist(strEGPath) ) {
			if ( NKTools.isNetworkAvailable(this) ) {
				onAddFreeTransactionToNKServer(18);
			}
		}
	}

	@Override
	public void onInitTaskFailed() {
		Toast.makeText(this,
				getString(R.string.Failed_to_get_data),
				Toast.LENGTH_SHORT).show();
	}

	public void showEditDone(boolean b) {
		if( b ) {
			Toast.makeText(this, getResources().getString(R.string.Saved),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.EditFailure),
					Toast.LENGTH_SHORT).show();
		}

		// Looks up the embedded activity of the current tab by its tag.
		NKWebViewActivity activity = ((NKWebViewActivity)getLocalActivityManager().getActivity(m_Tabs.getCurrentTabTag()));
	}

	public void changeTab(String strTag) {
		// Takes one of the tags "0" to "3" set in setLoginedTabs.
		m_Tabs.setCurrentTabByTag(strTag);
	}

	@Override
	public void onDestroy(){
		NKTools.log("NKMainActivity onDestroy >>>");
		// Tabs and the WebView are torn down before super.onDestroy. removeAllViews comes before
		// destroy so the WebView is detached from child views first. The photo is cleared so the
		// next start begins empty.
		m_Tabs.removeAllViews();
		m_Tabs.clearAllTabs();
		m_WebIF.removeAllViews();
		m_WebIF.destroy();
		
		NKPhoto.getInstance().clear();
		super.onDestroy();
	}

	/**
	 * A tab indicator that inflates R.layout.mytabwidget and puts the given drawable into its
	 * image view. Passing a selector drawable lets the icon follow the tab's selected state. As an
	 * inner class it uses the activity's application context for the inflater.
	 */
	public class CustomTabContentView extends FrameLayout {
		LayoutInflater inflater;

		public CustomTabContentView(Context context) {
			super(context);
			inflater = (LayoutInflater)getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public CustomTabContentView(Context context, int icon) {
			this(context);
			View v = inflater.inflate(R.layout.mytabwidget, null);
			ImageView iv1 = (ImageView)v.findViewById(R.id.imageview);
			iv1.setImageResource(icon);
			iv1.setScaleType(ImageView.ScaleType.FIT_START);
			addView(v);
		}
	}

	public void showEndDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle( getResources().getString(R.string.DoYouCloseThisApp) );
		// Choosing item 0 of R.array.ENDOpts finishes the activity; item 1 only closes the dialog.
		alertDialogBuilder.setItems(R.array.ENDOpts,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							dialog.dismiss();
							finish();
						}else if(which == 1){
							dialog.dismiss();
						}
					}
				});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void onTabChanged(String tabId) {
		NKTools.log("onTabChanged:" + tabId);
    	// Every tab switch hides the ad banner again.
    	findViewById(R.id.adview).setVisibility(View.GONE);
	}

	public void showEntrance() {
		NKTools.log(getClass() + "#showEntrance() >>>");
		Intent i = new Intent(getApplication(), NKEntranceActivity.class);
		// Request 117 results are only logged in onActivityResult. Tab index 1 and tag "1" are the
		// same tab because tabs are added in order.
		startActivityForResult(i, 117);
		if (m_Tabs.getCurrentTab() != 1){
			m_Tabs.setCurrentTabByTag("1"); // Tab1
		}
		NKTools.log(getClass() + "#showEntrance() <<<");
	}

	/**
	 * Lets the user re-download as many bonus groups as days have passed since first boot, counted
	 * from the start of LOGINBONUS_EGIDS. For example, after 3 days only the first three entries
	 * are checked, and the missing ones among them are queued. It returns true when a download is
	 * started, and otherwise shows a nothing-to-restore alert.
	 */
	public Boolean eg_restore() {
		ArrayList<Integer> array = new ArrayList<Integer>();
		int nDownloadable = ((NKApp) getApplication()).elapsedDaysFromFirstBoot();
		for (int nEGId : NKConfig.LOGINBONUS_EGIDS) {
			if (nDownloadable <= 0 ) break;
			if (!NKTools.isEGroupFilesExist(nEGId)) array.add(nEGId);
			nDownloadable--;
		}

		Boolean b = false;
		if(array.size() > 0 ) {
			NKTools.doDownload(this, array );
			b = true;
		} else {
			NKTools.alert(this, getString(R.string.Thank_you), getString(R.string.ThereIsNoRestorableItems) );
			refreshWebViews();
		}
		return b;
	}

	@Override
	public void onComplain(String strMsg) {
		NKTools.complain(this, strMsg);
	}

	@Override
	public void onAlert(String strTitle,String strMsg) {
		NKTools.alert(this, strTitle, strMsg);
	}
}
