/*
 * Static helpers for picture storage under the external storage root. The check methods test that
 * storage is mounted and has at least 10 MB free, then create the app's directories. The three
 * check methods signal success differently: checkSDCardWritable and checkSDCardReadable return 1,
 * while checkAll returns -1. Their failures return string resource IDs. Other helpers save a
 * Bitmap as a JPEG through MediaStore into NKAlbumDir, delete files under EGroupsImgsDir or a
 * given directory, and broadcast media scans.
 */
package jp.co.bradalix.whatifcamera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class SDCardCtrl {
	/**
	 * Read once when the class loads, so every path below is fixed from then on.
	 */
	private static String SDCardDir = Environment.getExternalStorageDirectory().toString(); ///< 画像保存場所のスタート地点
	
	/**
	 * Same path as EGroupsImgsDir, so creating either creates both.
	 */
	public static String InstallationDir = SDCardDir + "/Pictures/WhatIfCamera" + "/.data/.imgs/egroups/";
	public static String EGroupsImgsDir = SDCardDir + "/Pictures/WhatIfCamera" + "/.data/.imgs/egroups/";
	public static String CoverImgsDir      = SDCardDir + "/Pictures/WhatIfCamera" + "/.data/.imgs/coverimgs/";
	public static String NKAlbumDir = SDCardDir  + "/Pictures" + "/" + "KawaiiCam" + "/";
	/**
	* SDcardに新規にディレクトリを作成する
	*/
	public static boolean CreateNewDirectoryOnSDcard(String strNewDirName){
		File  fileNewDir = new File(strNewDirName);
		// True if the directory already exists or mkdirs creates it. A regular file at the path
		// gives false.
		return (fileNewDir.exists() && fileNewDir.isDirectory() ) || fileNewDir.mkdirs();
	}
	
	private static boolean CheckSDcardMount() {
		return  Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * 
	 * @return R.string.SDCardErrorのint値 Successの場合は1.
	 */
	public static int checkSDCardWritable() {
		int nResult =  R.string.SDCardMountMessage;
	
		if(CheckSDcardMount()){
			if(CheckSDcardAvailableSpace()){
				String[] Directorys = new String[]{EGroupsImgsDir,  InstallationDir,CoverImgsDir, NKAlbumDir};
				for ( int i = 0; i < Directorys.length; i++) {
					// The first directory that fails returns the mount message at once.
					// Directories created earlier are kept.
					if(CreateNewDirectoryOnSDcard(Directorys[i])){
					
						// Index 2 (CoverImgsDir) gets a .nomedia file; the album NKAlbumDir stays in the
						// gallery.
						if ( i == 2) {
							// .nomediaを作成してギャラリーから無視させる
							CreateNoMediaFile(Directorys[i]);
						}
						
					}else{
						return nResult;
					}
				}
				nResult = 1;
			}else{
				nResult = R.string.SDCardNoSpaceErrorMessage;
			}
		}
		return nResult;
		
	}
	/**
	 * checkSDCardWritableとの違いはディレクトリの作成を行わないこと。
	 * @return R.string.SDCardErrorのint値 Success(true)の場合は1.
	 */
	public static int checkSDCardReadable() {
		int nResult =  R.string.SDCardMountMessage;
	
		if(CheckSDcardMount()){
			nResult = 1;
		}
		return nResult;
	}
	private static void CreateNoMediaFile(String FilePath){
		// FilePath is joined without a separator, so it must end in "/", as every path constant
		// here does.
		File NomediaFile = new File(FilePath+".nomedia");
		if(!NomediaFile.exists()){
			try { NomediaFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	
	public static boolean CheckSDcardAvailableSpace() {
		
		String strSDcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs statFs = new StatFs(strSDcardPath);
		// Free space in KB, computed in double. Example: 2000 free blocks of 4096 bytes give 8000
		// KB, which is below 10240 KB (10 MB), so the check fails.
		double dblSDCardRestMem = (double) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1024.0;
	
		if (  dblSDCardRestMem >= 1024.0 * 10 ){
			return true;
		}
		else{
			
			return false;
		}
	
	}
	/**
	 * SDカードに画像が存在するかどうかを返却します。
	 * @return 存在の有無
	 */
	public static boolean isFileExist(String strEGPath) {

		File file = new File(EGroupsImgsDir + strEGPath);
		return file.exists();
	} 
	/** 
	 * すべてのディレクトリが作成できたかをチェック<br>
	 * @return 失敗理由のリソースID。プロジェクト側はそのIDからエラーメッセージを取得する。 成功時:-1
	 */
	public static int checkAll() {
		int nResult = R.string.SDCardMountMessage;	
		if(CheckSDcardMount()){
			if(CheckSDcardAvailableSpace()){
				String[] Directorys = new String[]{EGroupsImgsDir, NKAlbumDir};
				for ( int i = 0; i < Directorys.length; i++) {
					if(CreateNewDirectoryOnSDcard(Directorys[i])){
						if ( i > 1) {  // ギャラリーから無視
							 CreateNoMediaFile(Directorys[i]);
						}
					}else{
						return nResult;
					}
				}
				nResult = -1;
			}else{
				nResult = R.string.SDCardNoSpaceErrorMessage;
			}
		}
		return nResult;
	}
	public static boolean deleteFile(String strPartName) {
		boolean deleteSuccess;
		// A missing file returns false and logs an error.
		if (isFileExist(strPartName) ) {
			File file = new File(EGroupsImgsDir + strPartName);
			deleteSuccess = file.delete();
		} else {
			deleteSuccess = false;
			Log.e(NKConfig.TAG, "delete failed");
		}	

		return deleteSuccess;
	}
	public static void doMediaScan(Context con){
	    try
	    { 
	        String path = "file://" + Environment.getExternalStorageDirectory();  
	        // Broadcasts a media-mounted intent for the storage root. Any exception is only
	        // logged.
	        con.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(path))); 
	    }
	    catch(Exception e)
	    { 
	        Log.e(NKConfig.TAG, e.getMessage());
	    } 
	}
	/**
	 * Sdカードに動的に保存を行う<br> 
	 * @param context
	 * @param strFileName
	 * @param bitmap
	 * @return Sdカードに正常に保存されたなら真になります。
	 */
	public static boolean saveOnExternalSD(Context context, String strFileName, Bitmap bitmap) {
		NKTools.log("saveOnExternalSD >>> w" + bitmap.getWidth() + "h" + bitmap.getHeight());
		boolean bResult = false;
		// The MediaStore DATA column points at this file in NKAlbumDir, and the bytes are written
		// through the URI returned by insert.
		File file = new File(NKAlbumDir,strFileName);
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.ImageColumns.TITLE, strFileName);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, strFileName);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
		values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		// The stream is closed by try-with-resources. Any exception while opening or writing
		// returns false.
		try ( OutputStream outStream = contentResolver.openOutputStream(uri) ) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			
			// メディアスキャニングの命令を送信
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			bResult = true;
		} catch (Exception e) {
			bResult = false;
		}
		return bResult;
	}

	/**
	 * 
	 * @param strDirName 
	 */
	public static void deleteAllFile(String strDirName) {
		NKTools.log("deleteAllFile >>>");
		File dir = new File(strDirName);
		// Deletes only the direct children and ignores the delete results. Subdirectories that are
		// not empty are left in place.
		if ( dir.isDirectory() ) {
			String[] children = dir.list();
			for( int i = 0; i < children.length; i++) {
				NKTools.log(children[i].toString());
				new File(strDirName, children[i]).delete();
			}
		}
		
		NKTools.log("deleteAllFile <<<");
	}
}
