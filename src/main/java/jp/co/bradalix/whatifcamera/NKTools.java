/*
 * Static helpers shared across the app: logging and memory reports, reading streams and files,
 * downloading to storage, opening the image picker, sizing layouts against a 640-by-920 baseline,
 * cropping and releasing bitmaps, and small preference stores for a login cookie and a state
 * string. The methods hold no state of their own except one shared Random. The three resize
 * methods all start from getDisplaySize and compare its aspect ratio with the baseline. The
 * preference helpers come in groups: saveCookie writes what getLoginCookie reads and removeCookie
 * blanks, and saveOwnState, getOwnState and removeOwnState do the same for OWNSTATES.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Every member is static, so callers use these helpers without creating an instance.
 */
public class NKTools
{
	public interface onInitTaskListener {
		void onInitTaskCompleted();
		void onInitTaskFailed();
	}

	public interface OnReloadDoneListener {
		void OnReloadDone();
		void OnReloadFailed();
	}

	/**
	 * *** constants
	 */
	// these constants are baseline for all developments!
	private final static float BASE_DISPLAY_WIDTH = 640f;
	private final static float BASE_DISPLAY_HEIGHT = 920f;
	/**
	 * Width over height of the baseline, about 0.696; the resize methods pick their branch by
	 * comparing the display's aspectRatio with this value.
	 */
	private final static float BASE_ASPECT_RATIO = BASE_DISPLAY_WIDTH / BASE_DISPLAY_HEIGHT;
	/**
	 * Used by getDisplayResizeNoNavigationBar in place of 920, which gives a taller target with a
	 * width-to-height ratio of 640/960, about 0.667.
	 */
	private final static float BASE_DISPLAY_NONAVIGATIONBAR_HEIGHT = 960f;
	/**
	 * Request code handed to the Play Services error dialog so the activity can recognise that
	 * dialog's result.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * One generator shared by getRandom and getRandomBool.
	 */
	static private final Random m_random = new Random();

	public static void log(final String message)
	{
		// Null messages are skipped, so callers can pass e.getMessage() straight in even when an
		// exception carries no message.
		if ( message != null )
		{
			Log.d(NKConfig.TAG,message);
		}
	}

	public static void logHeap()
	{
		// The native heap sizes are in bytes, and dividing by 1048576 (2^20) turns them into
		// megabytes.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
		Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;

		DecimalFormat df = new DecimalFormat();
		// Minimum and maximum are both two, so every figure prints with exactly two decimals; 1.5
		// prints as "1.50".
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d("tag", "debug. =================================");
		Log.d("tag", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
		// Here the Java heap figures are divided as longs before the Double is built, so they come
		// out in whole megabytes; for example, 3,670,016 bytes prints as "3.00".
		Log.d("tag", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) +"MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) +"MB free)");
	}

	public static String inputStreemToString(InputStream in) throws IOException
	{
		// The caller keeps ownership of the stream, because neither the reader nor the stream is
		// closed here.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		String str;
		StringBuffer buf = new StringBuffer();

		while ((str = reader.readLine()) != null)
		{
			// readLine drops the original line breaks; a line break is appended after every
			// line, the last included. An empty stream gives "".
			buf.append(str).append("\n");
		}
		return buf.toString();
	}

	public static Bitmap file2bitmap(File file)
	{
		Bitmap bmp = null;
		try ( FileInputStream in = new FileInputStream(file) )
		{
			// decodeStream gives null when the bytes are not a decodable image, and a missing file
			// lands in the IOException catch below, so either failure returns null.
			bmp = BitmapFactory.decodeStream(in);
		}catch(IOException e)
		{
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Reads the whole file into a byte array.
	 * @param file file to read
	 * @return bytes read so far
	 */
	public static byte[] getImageBytes(File file)
	{
		log("getImageBytes start0");
		FileInputStream is = null;
		// With a 10-byte buffer a large file takes many reads; the loop ends when read returns -1
		// at end of file.
		byte[] b = new byte[10];
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		try {
			log("byte read start0");
			is = new FileInputStream(file);
			log("byte read start");
			int nRead;
			while( (nRead = is.read(b)) > 0){
				bo.write(b, 0, nRead);
			}
			log("byte read end");

		} catch (FileNotFoundException e) {
			log(e.getMessage());
		} catch (IOException e) {
			log(e.getMessage());
		}finally{
			try {
				// Closing a ByteArrayOutputStream has no effect, so toByteArray still works after
				// the finally block. When the file cannot be opened, the result is an empty array.
				bo.close();
			} catch (IOException e) {
				log(e.getMessage());
			}
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					log(e.getMessage());
				}
			}
		}
		return bo.toByteArray();
	}

	public static boolean isNetworkAvailable(Context context)
	{
		// A network that is still connecting counts as available.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if ( netInfo != null && netInfo.isConnectedOrConnecting() )
		{
			return true;
		}
		else
		{
			// When offline, the method also shows a short toast asking the user to go online, so
			// callers need no message of their own.
			Toast.makeText(context,context.getResources().getString(R.string.Please_Use_App_Under_Online), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	public static boolean isURLExist(String strUrl)
	{
		boolean bResult = false;
		try
		{
			// This setting is static and applies to every HttpURLConnection in the process. With
			// redirects off, a 301 or 302 answer returns false, because only 200 counts.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection)new URL(strUrl).openConnection();
			// HEAD asks for the status without the body.
			con.setRequestMethod("HEAD");
			if ( con.getResponseCode() == HttpURLConnection.HTTP_OK )
			{
				bResult = true;
			}
		} catch ( Exception e)
		{
			log("isURLExist:"+e.toString() );
			e.printStackTrace();
		}

		return bResult;
	}

	public static void memoryInfo(Context con,String mes)
	{
		// Divided by 1024, so the logged figure is in kilobytes.
		Log.d(NKConfig.TAG,"NativeHeapAllocatedSize = " + (Debug.getNativeHeapAllocatedSize() / 1024));
		ActivityManager activityManager = (ActivityManager)con.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		Log.d("ActivityManager", "memoryInfo availMem  :" + memoryInfo.availMem);
	}


	public static void showToast(Activity act,String message)
	{
		log(message);
	}


	/**
	 * Keeps the entries of the directory whose names pass both filters; a null filter places no
	 * limit on that end. For example, "IMG" and ".jpg" keep "IMG_1.jpg" but drop "IMG_1.png". A
	 * directory that does not exist gives an empty list.
	 */
	public static ArrayList<File> FileStringFilter(String FileDirPath, String StartFilterStr, String EndFilterStr)
	{
		File file = new File(FileDirPath);
		ArrayList<File> FileList = new ArrayList<File>();

		boolean bFilter;

		if (file.exists())
		{
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				bFilter = true;

				if (StartFilterStr != null) {
					if (! files[i].getName().startsWith(StartFilterStr)) {
						bFilter = false;
					}
				}
				if (EndFilterStr != null) {
					if (! files[i].getName().endsWith(EndFilterStr)) {
						bFilter = false;
					}
				}

				if (bFilter) {
					FileList.add(files[i]);
				}
			}
		}
		return FileList;
	}

	/**
	 * Resolves two URI shapes to a file path from the DATA column. One is a documents-provider URI
	 * whose id holds a colon, looked up by _ID in the external images table. The other is a URI
	 * under media/external, queried directly. Any other URI returns null.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		Cursor cursor = null;
		int column_index=-1;
		String filePath = null;
		try {
			// A document id with no colon, such as a download's, names no media row.
			if (uri.toString().matches(".*com.android.providers.*") && DocumentsContract.getDocumentId(uri).contains(":"))
			{
				// api 19 over case
				String id = DocumentsContract.getDocumentId(uri).split(":")[1];
				// The part after the colon is used as the media _ID; for example, the id
				// "image:42" queries _ID = 42.
				String[] column = {MediaStore.Images.Media.DATA};
				String sel = MediaStore.Images.Media._ID + "=?";
				cursor = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
				column_index = cursor.getColumnIndex(column[0]);
			}
			else if (uri.toString().matches(".*media/external.*"))
			{
				// api 19 under case
				String[] proj = { MediaStore.Images.Media.DATA };
				cursor = context.getContentResolver().query(uri, proj, null, null, null);
				column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			}

			// When the query matched no row, moveToFirst is false and the method returns null.
			if( cursor != null && cursor.moveToFirst() )
			{
				filePath = cursor.getString(column_index);
			}
		} finally {
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		return filePath;
	}


	/**
	 * Returns the number of bytes written, or -1 when storage is not writable or any IOException
	 * occurs. Only a URL whose protocol is exactly "http" is fetched over the network. Any other
	 * URL has the leading slash removed from its path, and the rest is opened from the app's
	 * assets; for example, a path of "/images/a.png" opens the asset "images/a.png".
	 */
	public static long DownloadAndSaveToSDCardFromUrl(String string_url,String filename,Context con)
	{
		log("NKTools#DownloadAndSaveToSDCardFromUrl >>>");

		// SDカードの読み取りと書き込みが可能か最初に判定する。
		if ( SDCardCtrl.checkSDCardWritable() != 1 )
		{
			return -1;
		}

		try
		{
			long total = 0;
			InputStream is = null;
			URL url = new URL(string_url);
			File file = new File(filename);

			if ( file.exists() )
			{
				log("file exist");
			}

			log("file.createNewFile:"+filename);
			// createNewFile leaves an existing file alone, and the FileOutputStream opened below
			// truncates it, so an earlier file with this name is overwritten.
			file.createNewFile();
			log("file.createNewFile ok");

			if ( url.getProtocol().equals("http") )
			{
				URLConnection ucon = url.openConnection();
				is = ucon.getInputStream();
			}
			else
			{
				// Assetsファイルの場合には、InputStreamへカスタマイズ
				AssetManager as = con.getResources().getAssets();
				is = as.open(url.getFile().substring(1)); // 注意：先頭の/を削る。
			}

			log("Connection Opened");

			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			// Reads one byte at a time and holds the whole body in memory. The file is written
			// only after the whole source has been read.
			while( (current = bis.read()) != -1 )
			{
				baf.append((byte)current);
				total++;
			}

			log("Connection Opened");

			FileOutputStream fos = new FileOutputStream(file);

			fos.write(baf.toByteArray());
			fos.close();
			is.close();

			log("DownloadAndSaveToSDCardFromUrl <<< total: "+total);

			return total;
		}
		catch (IOException e)
		{
			log("DownloadAndSaveToSDCardFromUrl <<< error:"+e.toString());

			return -1;
		}
	}


	public static DisplayMetrics getMetrics(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return metrics;
	}

	public static int getEGIconPosition(int nEGId)
	{
		// The group id fills the thousands; for example, group 3 gives 3200.
		return nEGId*1000+200;
	}

	public static int getEPartPosition(int nETheme,String strPartName)
	{
		// Packs the position as group × 1000 + theme × 10 + part ordinal; group 3, theme 4 and
		// part ordinal 2 give 3042. The fields stay separate only while the theme is below 100 and
		// the ordinal below 10. valueOf throws IllegalArgumentException for a name that is not one
		// of the enum's constants.
		return (NKPhoto.getInstance().getEGroupId() *1000 +nETheme*10 + NKConfig.nk_part.valueOf(strPartName).ordinal());
	}

	public static int getEPartPosition(int nEGId,int nETheme,String strPartName)
	{
		// Same packing as above, but the caller supplies the group instead of taking it from the
		// NKPhoto instance.
		return (nEGId*1000 +nETheme*10 + NKConfig.nk_part.valueOf(strPartName).ordinal());
	}


	public static String getFilePath(String file_extention)
	{

		String strFilePath = new String();
		String strTempName = new String();

		// Tries names until one is not on disk. The first pass has no counter, and later passes
		// append "_1", "_2" and so on. The time is read again on each pass, so the counter keeps
		// going even if the second changes. The file is not created here.
		for ( int i = 0 ; ; i ++ )
		{
			String strExtDir = SDCardCtrl.NKAlbumDir;
			String strPrefix = "IMG";
			long dateTaken = System.currentTimeMillis();

			if ( i == 0 )
			{
				strTempName = strPrefix + DateFormat.format("IMG_yyyyMMdd_kkmmss", dateTaken).toString() + file_extention;
			}
			else
			{
				strTempName = strPrefix + DateFormat.format("IMG_yyyyMMdd_kkmmss", dateTaken).toString() +"_" + i + file_extention;
			}

			// The album directory is joined by plain concatenation, so it must end with a
			// separator.
			strFilePath = strExtDir + strTempName;


			File file = new File(strFilePath);
			if ( file.exists() == false)
			{
				return strFilePath;
			}
		}
	}

	public static boolean saveFileFromData(String strFilePath,byte[] data)
	{
		// try-with-resources closes the stream even when write fails. Any exception, a null data
		// array included, returns false.
		try ( FileOutputStream fos = new FileOutputStream(strFilePath) )
		{
			fos.write(data);
		}
		catch ( Exception ex){
			log(ex.getMessage());
			ex.printStackTrace();
			return false;
		}

		return  true;
	}


	/** Shows an error message dialog. */
	public static void complain(Activity act,String message) {
		Log.e(NKConfig.TAG, "**** WhatIfCamera Error: " + message);
		// "-1" is the marker that alert treats as "no title".
		alert(act,"-1",message);
	}

	/** Shows an alert message dialog. */
	public static void alert(Activity act,String strTitle,String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(act);
		bld.setMessage(message);
		if (!strTitle.equals("-1") ){
			bld.setTitle(strTitle);
		}
		// A null listener means OK only dismisses the dialog.
		bld.setNeutralButton("OK", null);
		log("Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Notifies the user that the GCM message is received.
	 */
	public static void displayGCMMessage(Context context, String message)
	{
		Intent intent = new Intent("DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		// Any receiver registered for the "DISPLAY_MESSAGE" action gets the text under the
		// "message" extra.
		context.sendBroadcast(intent);
	}

	public static String getLoginCookie(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("NK_COOKIE", Activity.MODE_PRIVATE);
		if ( pref != null )
			return pref.getString("CAKEPHP", "");
		else
			return null;
	}

	public static String getTopPage(int nTab)
	{
		String targetPage = null;

		// Only tab 2 maps to a page; every other value returns null.
		switch (nTab)
		{
			case 2:
				targetPage = "http://m.facebook.com/example.page";
				break;
		}

		return targetPage;
	}

	public static CGSize getDisplaySize(Context con)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)con.getSystemService(Context.WINDOW_SERVICE);

		wm.getDefaultDisplay().getMetrics(displayMetrics);

		// Full pixel width and height of the default display; the three resize methods below all
		// start from this.
		return new CGSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}


	/**
	 * *** ResizeRatioを元に、画面サイズを決定する
	 * @param con
	 * @return CGSize
	 */
	public static CGSize getDisplayResize(Context con)
	{
		CGSize displaySize = getDisplaySize(con);
		float w,h;

		// 基準となるAspectRatioが、現在のdisplayより大きければ、Heightを合わせる。
		// 基準となるAspectRatioが、現在のdisplayより小さければ、Widthを合わせる。
		if ( BASE_ASPECT_RATIO > displaySize.aspectRatio )
		{
			// 画像幅を基準幅に合わせる計算
			w = displaySize.width;
			h = displaySize.width * BASE_DISPLAY_HEIGHT / BASE_DISPLAY_WIDTH;
		}
		else if ( BASE_ASPECT_RATIO < displaySize.aspectRatio )
		{
			// 画像高さを基準高さに合わせる計算
			w = displaySize.height * BASE_DISPLAY_WIDTH / BASE_DISPLAY_HEIGHT;
			h = displaySize.height;
		}
		else
		{
			// どっちも同じであれば、計算不要
			w = displaySize.width;
			h = displaySize.height;
		}

		return new CGSize(w, h);
	}

	/**
	 * *** ResizeRatioを元に、画面サイズ(NotNavigationBar)を決定する
	 * @param con
	 * @return CGSize
	 */
	public static CGSize getDisplayResizeNoNavigationBar(Context con)
	{
		CGSize displaySize = getDisplaySize(con);
		float w,h;

		// 基準となるAspectRatioが、現在のdisplayより大きければ、Heightを合わせる。
		// 基準となるAspectRatioが、現在のdisplayより小さければ、Widthを合わせる。
		if ( BASE_ASPECT_RATIO > displaySize.aspectRatio )
		{
			// 画像幅を基準幅に合わせる計算
			w = displaySize.width;
			// With the 960 baseline height, a display 720 pixels wide gets 720 by 720 × 960 / 640
			// = 1080.
			h = displaySize.width * BASE_DISPLAY_NONAVIGATIONBAR_HEIGHT / BASE_DISPLAY_WIDTH;
		}
		else if ( BASE_ASPECT_RATIO < displaySize.aspectRatio )
		{
			// 画像高さを基準高さに合わせる計算
			w = displaySize.height * BASE_DISPLAY_WIDTH / BASE_DISPLAY_NONAVIGATIONBAR_HEIGHT;
			h = displaySize.height;
		}
		else
		{
			// どっちも同じであれば、計算不要
			w = displaySize.width;
			h = displaySize.height;
		}

		return new CGSize(w, h);
	}



	public static float getDisplayResizeRatio(Context con)
	{
		CGSize displaySize = getDisplaySize(con);
		float sizeRatio = 1f;

		// 基準となるAspectRatioが、現在のdisplayより大きければ、Heightを合わせる。
		// 基準となるAspectRatioが、現在のdisplayより小さければ、Widthを合わせる。
		if ( BASE_ASPECT_RATIO >= displaySize.aspectRatio )
		{
			// 画像幅を基準幅に合わせる計算
			sizeRatio = displaySize.width/BASE_DISPLAY_WIDTH;
		}
		else
		{
			// 画像高さを基準高さに合わせる計算
			sizeRatio = displaySize.height/BASE_DISPLAY_HEIGHT;
		}

		return sizeRatio;
	}


	// retrieve image orientation using URI
	public static int getImageOrientation(Uri uri,Context con)
	{
		try
		{
			// con must be an Activity. A failed cast, a missing column or any other exception
			// falls through to 0, as does an empty cursor. The cursor comes from managedQuery, so
			// the activity takes care of it.
			Cursor cursor = ((Activity)con).managedQuery(uri, null, null, null, null);
			int orientation_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
			if (cursor.moveToFirst())
			{
				return(cursor.getInt(orientation_ColumnIndex));
			}
		} catch (Exception e)
		{

		}

		return(0);
	}


	/**
	 * @name showGallery
	 * @desc アルバムインテントで写真画像セレクト画面へ移動します
	 * @param act 呼び出しもとacitivity
	 */
	public static void showGallery(Activity act)
	{
		// photo from gallery
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			Intent i = new Intent();
			i.setAction(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			act.startActivityForResult(i, 101);
		} else
		{
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			act.startActivityForResult(intent, 101);
		}
	}

	/**
	 * pure gallery
	 */
	public static void showPureGallery(Activity act)
	{
		// Each ActivityNotFoundException falls through to the next choice: two named gallery
		// activities, then the media images URI, then a third named activity, and last a plain
		// GET_CONTENT. That last attempt is not caught, so a device with no image picker throws to
		// the caller. Every attempt uses request code 101.
		try
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.setClassName("com.android.gallery3d", "com.android.gallery3d.app.Gallery");
			act.startActivityForResult(intent, 101);
		}
		catch (ActivityNotFoundException e)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				intent.setClassName("com.cooliris.media", "com.cooliris.media.Gallery");
				act.startActivityForResult(intent, 101);
			}
			catch (ActivityNotFoundException e1)
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.setData(Uri.parse("content://media/external/images/media"));
					act.startActivityForResult(intent, 101);
				}
				catch (ActivityNotFoundException e2)
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						intent.setClassName("com.htc.album", "com.htc.album.AlbumTabSwitchActivity");
						act.startActivityForResult(intent, 101);
					}
					catch (ActivityNotFoundException e3)
					{
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						act.startActivityForResult(intent, 101);
					}
				}
			}
		}
	}

	/**
	 * Aspect比を考えての画像リサイズ、シンプルにViewに合わせる．
	 * @param bmp Bitmap
	 * @return Bitmap
	 */
	public static Bitmap trimSquareAspectToFit(Bitmap bmp,boolean bMirror)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();

		log("w-"+w+" h-"+h);

		// Both factors reduce to 640 divided by the shorter side, so the centred square is scaled
		// to 640 by 640. For example, 1280 by 960 crops a 960 square starting at x = 160 and
		// scales it by 0.667.
		float scale = Math.max(BASE_DISPLAY_WIDTH/w,640.0f/h);
		int size = Math.min(w, h);

		Matrix matrix = new Matrix();

		matrix.postScale(scale,scale);
		if ( bMirror )
			matrix.preScale(-1.0f,1.0f);

		Bitmap ansBmp = Bitmap.createBitmap(bmp,(w-size)/2,(h-size)/2, size, size,matrix,true);
		// The input bitmap is recycled here, so callers must not draw or reuse it after this call.
		// createBitmap hands back the input itself when nothing changes, and that one is kept.
		if ( ansBmp != bmp )
			bmp.recycle();

		return ansBmp;
	}

	static public String convertInputStream2String(InputStream is)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				"UTF-8"));
		StringBuilder sb = new StringBuilder();
		char[] b = new char[1024];
		int nRead;
		// Copies characters in 1024-character blocks and keeps the original line breaks, unlike
		// inputStreemToString, which rebuilds them. The stream is not closed here.
		while (0 <= (nRead = reader.read(b))) {
			sb.append(b, 0, nRead);
		}
		return sb.toString();
	}


	/**
	 * 現在のロケールを取得する
	 * @return Locale
	 */
	public static final String getLocale() {
		Locale locale = Locale.getDefault();
		// Gives the language and country joined by an underscore, such as "en_US".
		return locale.toString();
	}

	public  static void do_mediascan(Context con, String path, MediaScannerConnection.OnScanCompletedListener scanCompletedListener)
	{
		final String[] paths = new String[]{path};
		// The MIME type is always image/jpeg, whatever the path points to.
		final String[] mimeTypes = new String[]{"image/jpeg"};

		MediaScannerConnection.scanFile(
				con,
				paths,
				mimeTypes,
				scanCompletedListener
		);
	}

	public static void getUserMailAddr(Activity act)
	{

	}

	public static void saveCookie(Context con,WebView view, String url)
	{
		// Only cookies for URLs that contain the site prefix are examined.
		if( url.indexOf("https://www.app-site.example/") > -1 )
		{
			String cookieSet = CookieManager.getInstance().getCookie(url);
			// A page that has set no cookie yet gives null.
			if( cookieSet == null ) return;
			// A cookie string such as "a=1; CAKEPHP=xyz" splits into pairs, and each pair is
			// trimmed and split at '='.
			String[] pairs = cookieSet.split(";");

			for( String pair : pairs ){
				String[] set = pair.trim().split("=");
				set[0] = set[0].trim();

				// The length check skips pairs with no '=' in them. If several CAKEPHP pairs have
				// a non-empty value, each one overwrites the last.
				if( set.length > 1 && set[0].equals("CAKEPHP") && !set[1].equals("") )
				{
					set[1] = set[1].trim();

					android.content.SharedPreferences.Editor editor = con.getSharedPreferences("NK_COOKIE",Activity.MODE_PRIVATE).edit();
					editor.putString("CAKEPHP", set[1]);
					// commit writes to disk before it returns, so getLoginCookie sees the value
					// right away.
					editor.commit();
				}
			}
		}
	}

	public static void saveOwnState(Context con,String state)
	{
		SharedPreferences pref = con.getSharedPreferences("OWNSTATES",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("OWNSTATES", state);
		editor.commit();
	}

	public static String getOwnState(Context con)
	{
		SharedPreferences pref = con.getSharedPreferences("OWNSTATES",Activity.MODE_PRIVATE);
		return pref.getString("OWNSTATES", "");
	}

	public static void removeOwnState(Context con)
	{
		SharedPreferences pref = con.getSharedPreferences("OWNSTATES",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// An empty string is stored instead of removing the key, so getOwnState returns "" both
		// before any save and after removal.
		editor.putString("OWNSTATES", "");
		editor.commit();
	}

	public static void removeCookie(Context con)
	{
		SharedPreferences pref = con.getSharedPreferences("NK_COOKIE",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Blanked rather than removed, so getLoginCookie returns "" afterwards.
		editor.putString("CAKEPHP", "");
		editor.commit();
	}

	public static boolean isEGroupFilesExist(int nEGroupId)
	{
		boolean isEGFilesExsist = false;

		// するまえにSDカードの読み取りが有効かチェックする。
		if( SDCardCtrl.checkSDCardReadable() == 1 )
		{
			// フォルダからパーツデータの読み込み
			String strEGPath = String.valueOf(nEGroupId * 1000 + 55) + ".png";

			log("strEGPath " + strEGPath);

			isEGFilesExsist = SDCardCtrl.isFileExist(strEGPath);
		}

		return isEGFilesExsist;
	}

	public static String getCurrentDatetime(){
		final Calendar currentDate = Calendar.getInstance();
		// The date is formatted as MM/dd/yyyy using the default locale and time zone.
		final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

		return sdf.format(currentDate.getTime());
	}


	public static String getJsonFromUrl(String strUrl)
	{
		// Stays null when the request fails, when the status is not 200, or when reading the body
		// fails.
		String json = null;

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(strUrl);
		HttpResponse httpResponse = null;

		try {
			httpResponse = httpClient.execute(request);
		} catch (Exception e) {
			Log.d("JSONSampleActivity", "Error Execute");
			return json;
		}

		int status = httpResponse.getStatusLine().getStatusCode();
		if (HttpURLConnection.HTTP_OK == status) {
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(outputStream);
				// toString decodes the body with the platform's default charset.
				json = outputStream.toString();
			} catch (Exception e) {
				Log.d("JSONSampleActivity", "Error" + e.toString());
			}
		} else {
			Log.d("JSONSampleActivity", "Status" + status);
		}

		return json;
	}


	/**
	 * 0から指定した値のランダム値を得る
	 * @param nMax 最大値
	 * @return ランダム値
	 */
	public static int getRandom(int nMax)
	{
		// Returns a value from 0 up to and including nMax; nMax 5 gives 0 to 5. An nMax of -1 or
		// lower, or Integer.MAX_VALUE (nMax + 1 overflows), throws IllegalArgumentException.
		return (m_random.nextInt(nMax+1));
	}

	/**
	 * ランダムなbooleanを得る
	 * 指定したパーセンテージ以下の頻度でtrueを得る
	 * @param nPercentage パーセンテージ
	 * @return ランダムboolean
	 */
	public static boolean getRandomBool(int nPercentage)
	{
		// nextInt(100) returns 0 to 99, so 30 gives true for 30 of the 100 values. Zero or less
		// never gives true, and 100 or more always does.
		return (m_random.nextInt(100) < nPercentage ? true : false);
	}

	public static ImageFileDLTask ImageOperations(Context ctx, String url,ImageView imageView)
	{
		// The spacer is shown first so the view does not keep an old image while the download
		// runs.
		imageView.setImageResource(R.drawable.spacer);
		ImageFileDLTask task = new ImageFileDLTask(ctx,url);
		try
		{
			task.execute(imageView);
		}
		catch ( RejectedExecutionException ex){
			return null;
		}
		return task;
	}

	/**
	 * 再帰的にViewのbitmapを解放する
	 * @param view root view
	 */
	public static final void cleanupView(View view)
	{
		// ImageButton is tested first even though it extends ImageView; both branches clear the
		// image the same way.
		if (view instanceof ImageButton)
		{
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		}
		else if (view instanceof ImageView)
		{
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		}
		else if (view instanceof SeekBar)
		{
			SeekBar sb = (SeekBar) view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}

		// Backgrounds are cleared on every view, groups included, before the method recurses
		// depth-first into the children. Bitmaps are only detached here, not recycled.
		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++)
			{
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	public static void releaseImageView(ImageView iv)
	{
		if( iv != null )
		{
			// The cast requires a BitmapDrawable or null; any other drawable type throws
			// ClassCastException. Removing the callback stops the drawable from referring back to
			// the view. The bitmap itself is not recycled.
			BitmapDrawable bitmapDrawable = (BitmapDrawable)iv.getDrawable();
			if ( bitmapDrawable != null )
			{
				bitmapDrawable.setCallback(null);
			}
			iv.setImageBitmap(null);
		}
		else
		{
			Log.d(NKConfig.TAG,"releaseImageView null");
		}
	}

	public static void RecycleImageView(ImageView obj)
	{
		if(obj!=null)
		{
			Drawable d=obj.getDrawable();
			if(d!=null)
			{
				// The drawable is removed from the view before its bitmap is recycled, so the view
				// never draws a recycled bitmap. The caller must own that bitmap, because anything
				// else sharing it can no longer draw it.
				obj.setImageDrawable(null);
				RecycleDrawable(d);
			}
		}
	}

	public static void RecycleDrawable(Drawable obj)
	{
		if(obj!=null)
		{
			// Like releaseImageView, this works only for BitmapDrawable.
			RecycleBitmap(((BitmapDrawable)obj).getBitmap());
		}
	}

	public static void RecycleBitmap(Bitmap obj)
	{
		if(obj!=null)
		{
			obj.recycle();
		}
	}


	public static void doDownload(Activity act,int nEGId)
	{
		log("doDownload >>> nIds ="+nEGId);

		ArrayList<Integer> array = new ArrayList<Integer>();
		// Wraps the single id in a list so both overloads start the same activity.
		array.add(nEGId);
		doDownload(act,array);
	}

	public static void doDownload(Activity act,ArrayList<Integer> nIds)
	{
		log("doDownload() >>> ");

		// An empty list starts nothing. Otherwise the ids go under "nEGROUP_IDs", and the result
		// comes back with request code 114.
		if ( nIds.size() > 0 )
		{
			Intent intent = new Intent(act, NKEGDLViewActivity.class);
			intent.putIntegerArrayListExtra("nEGROUP_IDs", nIds);
			act.startActivityForResult(intent, 114);
		}
	}


	public static void doPortAndLandPartsDownload(Activity act)
	{
		Intent intent = new Intent(act, NKEGDLViewActivity.class);
		intent.putExtra("PORT_AND_LAND_DL_FOR_UPDATE",true);
		// Uses request code 123, separate from the 114 used by doDownload.
		act.startActivityForResult(intent, 123);
	}

	public static void prepareNKWebView(Activity act,WebView wv)
	{
		log("prepareNKWebView");
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.setVerticalScrollBarEnabled(false); // not display scroll bar
		wv.setHorizontalScrollBarEnabled(false);

		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);

		DisplayMetrics mtx = NKTools.getMetrics(act);
		// Percentage scale that fits a 640-pixel-wide page to the screen width; a screen 1080
		// pixels wide gives floor(168.75) = 168.
		int nScale = (int)Math.floor(mtx.widthPixels/640.0f*100f);

		wv.setInitialScale(nScale);

		// js support
		wv.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	public static boolean checkPlayServices(Activity act) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
		// 0 is the success code. Any other result returns false, whether or not a recovery dialog
		// is shown.
		if (resultCode != 0) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, act,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(NKConfig.TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

}
