/*
 * Sets up a shared Google Analytics tracker at startup and keeps launch bookkeeping in
 * preferences. The installed version code goes in the default preferences. The first-boot and
 * last-active date strings go in the "KawaiiCam" preferences. The static send helpers use
 * _tracker, so they need onCreate to have run first.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application
 *
 *
 */

public class NKApp extends Application {

	public boolean m_bIsLogined = false;
	public static GoogleAnalytics _analytics;
	public static Tracker _tracker;


	@Override
	public void onCreate() {
		super.onCreate();
		_analytics = GoogleAnalytics.getInstance(this);
		// Queued hits are sent every 1800 seconds, i.e. 30 minutes.
		_analytics.setLocalDispatchPeriod(1800);
		_tracker = _analytics.newTracker("UA-XXXXXXXX-X");
		_tracker.enableExceptionReporting(true);
		_tracker.enableAdvertisingIdCollection(true);
		_tracker.enableAutoActivityTracking(true);
	}
	 /**
     * バージョンを取ってくる
     */
    public int checkAndSetVersion()
    {
    	// Returns 2 on first run with no stored code, 1 after an upgrade, and -1 otherwise (same
    	// or lower version, or package info not found); e.g. stored 5 with installed 6 stores 6
    	// and returns 1.
    	int result = -1;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int vCode = sp.getInt("VersionCode", -1);
        PackageInfo pi = null;
        try {
			pi = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        if( pi != null ) {
            SharedPreferences.Editor	ed = sp.edit();
            if( pi.versionCode  > vCode && vCode != -1 ) {
                ed.putInt("VersionCode", pi.versionCode);
                ed.commit();
                result = 1;
            } else if( vCode == -1 ) {
                ed.putInt("VersionCode", pi.versionCode);
                ed.commit();
                //first boot day set
                setFirstBootDate();
                result = 2;
            }
        }
    	return result;
    }

    public int getCurrentVersion(){
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// Defaults to 1 here, unlike the -1 used in checkAndSetVersion.
    	return sp.getInt("VersionCode", 1);
    }
	/**
	 * 最初の起動日をセット
	 */
	public void setFirstBootDate(){
	    String dateNow = NKTools.getCurrentDatetime();
	    NKTools.log("dateNow : " + dateNow);
		SharedPreferences pref = getSharedPreferences("KawaiiCam",MODE_PRIVATE);
		String data = pref.getString("strNKFirstBootDate", "-1");
		// The first date is written once and never overwritten.
		if(data.equals("-1")){

		    SharedPreferences.Editor edit = pref.edit();
		    edit.putString("strNKFirstBootDate", dateNow);
		    edit.commit();
		    NKTools.log("dateNow : commit");
		}
	}

	/**
	 * 最初の起動日からの経過日数を返す
	 */
	public int elapsedDaysFromFirstBoot(){

		//今日の日付
	    String strDateNow = NKTools.getCurrentDatetime();

	    //変換フォーマット
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

	    //最初に起動した日
		SharedPreferences	pref = getSharedPreferences("KawaiiCam",MODE_PRIVATE);
		String strFirstBootDate = pref.getString("strNKFirstBootDate", "-1");

		long numberOfDays = 0; //数えてみた結果を入れる用

        try {

            Date today = sdf.parse(strDateNow);
            Date firstbootday = sdf.parse(strFirstBootDate);
            // Divides by 86,400,000 ms per day and truncates, so 36 hours gives 1; if no first
            // date is stored, "-1" fails to parse and 0 is returned.
            numberOfDays = (today.getTime() - firstbootday.getTime()) / (1000*60*60*24);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        NKTools.log("elapsedDaysFromFirstBoot : " + numberOfDays);

		return (int)numberOfDays;
	}


	/**
	 * 今日初めての起動かを返し、前回起動日を更新する
	 */
	public boolean isTodayFirstActive(){
		boolean bRes = false;
		//今日の日付
	    String strDateNow = NKTools.getCurrentDatetime();

	    //前回起動日
		SharedPreferences	pref = getSharedPreferences("KawaiiCam",MODE_PRIVATE);
		String strLastDay = pref.getString("strNKLastActivatedDate", "-1");

		// Also stores today's date, so a second call on the same day returns false.
		if(!strDateNow.equals(strLastDay)){
		    SharedPreferences.Editor edit = pref.edit();
		    edit.putString("strNKLastActivatedDate", strDateNow);
		    edit.commit();

			bRes = true;
		}
		return bRes;
	}

	public static void sendGAScreen(String screenName)
	{
		NKTools.log("NKApp#sendSGScreen " + screenName);
		// The screen name stays on the tracker for later hits too.
		_tracker.setScreenName(screenName);
		_tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void sendGAEvent(String category, String action, String label)
	{
		// An empty label is sent as "-"; the event value is always 0.
		if (label.length() == 0) label = "-";
		_tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(0)
				.build());
	}


}
