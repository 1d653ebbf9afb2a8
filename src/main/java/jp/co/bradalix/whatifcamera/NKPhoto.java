/*
 * Holds one shared photo for the whole app, together with its title, emoji group id, server-side
 * photo id, SNS choice and a state ordinal. setPhoto records the file path and state, and the
 * byte, bitmap, aspect and size readers each decode that file again on demand instead of caching
 * pixels. getSPhoto decodes the file, crops a square with getSquareImgByTrimming (which reads
 * getAspect and places an NKRect), scales it to 200x200 and JPEG-encodes it. clear resets the
 * file, server id and state, and isCleared reports empty only when both the file and the server id
 * are unset.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

/**
 * Photo 保持クラス
 */
public class NKPhoto implements Serializable {

	
	/*****************************************
	 * static
	 ****************************************/
	private static final long serialVersionUID = 1L;
	/**
	 * Created when the class loads, and every caller gets this same object, so a value set on one
	 * screen is seen on every other.
	 */
	private static NKPhoto m_instance = new NKPhoto();
	
	/// sharedを返す
	public static NKPhoto getInstance()
    {
        return m_instance;
    }
	
	
	/*****************************************
	 * member
	 ****************************************/

	private File m_Photo;
	private String m_strTitle;
	private int m_nEGroupId;
	private int m_nServerSidePhotoId;
	private String m_strWhichSnsUse;
	private int m_nState;
	
	
	/*****************************************
	 * constructor
	 ****************************************/

	/// CONSTRUCTOR
	private NKPhoto() {
		m_Photo              = null;
		// -1 means no server-side photo, and it is also the value isCleared tests for. The state
		// starts at the ordinal of "noset", which is the same value clear restores.
		m_nServerSidePhotoId = -1;
		m_strWhichSnsUse     = "0";
		m_nEGroupId          = -1;
		m_strTitle           = "";
		m_nState             = NKConfig.nkphoto_states.valueOf("noset").ordinal();
	}
	
	/**
	 * 初期化
	 * @param nSize フォトサイズ
	 */
	public void prepare(int nSize) {
		// nSize is not read. Only the title, group id and server id are reset; the file, state and
		// SNS choice are kept.
		m_strTitle           = "";
		m_nEGroupId          = -1;
		m_nServerSidePhotoId = -1;
	}
	
	
	/**
	 * 撮影した写真のファイルをセットする
	 * @param strPath 写真のあるパス
	 * @param nState タイプ
	 */
	public void setPhoto(String strPath,int nState) {
		NKTools.log(getClass()+"#setPhoto() strPath="+strPath+" state="+nState);

		// The state is always replaced, but a null path keeps the previous file, so setPhoto(null,
		// s) changes only the state.
		m_nState = nState;
		if(strPath != null){
			m_Photo = new File(strPath);
		}
	}
	
	/**
	 * 写真の名前を取得する
	 * @return 名前
	 */
	public String getName() {
		return "Photo";
	}
	
	/**
	 * 写真をbyte配列で取得する
	 * @return 写真のバイト配列
	 */
	public byte[] getPhoto() {
		// Passes the current file, which is null before any setPhoto and after clear.
		return NKTools.getImageBytes(m_Photo);
	}
	
	/**
	 * 写真のファイルを取得する
	 * @return 写真のFile
	 */
	public File getPhotoFile() {
		return m_Photo;
	}

	/**
	 * 写真の状態を取得する
	 * @return 写真の状態
	 */
	public int getState() {
        return m_nState;
    }
	
	/**
	 * 写真を取得する
	 * @return 写真のBitmap
	 */
	public Bitmap getPhotoBitmap(Context con){
		// Returns null without decoding when isCleared is true; otherwise decodes the file URI
		// through NKBitmapFactory as ARGB_8888.
		return (isCleared() ? null : NKBitmapFactory.getBitmap(con, Uri.fromFile(m_Photo), Bitmap.Config.ARGB_8888, 1));
	}

	/**
	 * 200x200の正方形写真を取得する
	 * @return 写真のバイト配列
	 */
	public byte[] getSPhoto() {
		NKTools.log("getSPhoto");			
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(m_Photo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Bitmap bm = BitmapFactory.decodeStream(fis);
		// The stream is closed right after decoding, because the bitmap is already fully in
		// memory.
		try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
		// A file that is missing or cannot be decoded gives no photo.
		if (bm == null) return null;
		// The square is cropped before scaling so the 200x200 result keeps its proportions. For
		// example, 3000x2000 is cropped to 2000x2000 and then scaled to 200x200.
		Bitmap bmCropped = getSquareImgByTrimming(bm);
		NKTools.log("getSPhoto w"+bm.getWidth()+"h"+bm.getHeight());			
		Bitmap scaledBm = Bitmap.createScaledBitmap(bmCropped, 200, 200, true);
		// The full and cropped bitmaps are recycled once the scaled copy exists, which frees their
		// pixel memory early.
		bm.recycle();
		bmCropped.recycle();
		
		NKTools.log("compress");
		ByteArrayOutputStream scaledStrm = new ByteArrayOutputStream();
		// JPEG at quality 100; if compress reports failure the method returns null instead of a
		// partial byte array.
		boolean bSuccess = scaledBm.compress(Bitmap.CompressFormat.JPEG, 100, scaledStrm);
		scaledBm.recycle();
		NKTools.log("compressed");
		
		if(bSuccess) {
			return scaledStrm.toByteArray();
		}else{
			return null;
		}
	}


	/**
	 * 画像を正方形に切り抜く
	 * @param org 元画像
	 */
	private Bitmap getSquareImgByTrimming(Bitmap org) {
		// The aspect is taken by decoding the photo bytes again through getAspect(null), not from
		// org.
		float fAspect = getAspect(null);
		// The side of the square is the shorter dimension, so the crop always fits inside the
		// image.
		int nSize = (org.getWidth()<org.getHeight() ? org.getWidth() : org.getHeight());
		NKRect rect = new NKRect(0, 0, nSize, nSize);
		
		// For a portrait image (aspect below 1) the square stays at the origin, so the top part is
		// kept. Otherwise it is centred horizontally: for 3000x2000, nSize is 2000,
		// setCenterX(1500) sets x to 500, and the crop spans 500 to 2500.
		if(fAspect<1.0f){
			/// 縦長
		}else{
			rect.setCenterX(org.getWidth()/2);
		}

		return Bitmap.createBitmap(org, (int)rect.getLeft(), (int)rect.getTop(), (int)rect.getWidth(), (int)rect.getHeight(), null, true);
	}
	
	/**
	 * 写真をクリアする
	 */
	public void clear() {
		// The title, group id and SNS choice are left as they were.
		m_Photo = null;
		m_nServerSidePhotoId = -1;
		m_nState = NKConfig.nkphoto_states.valueOf("noset").ordinal();
	}
	
	/**
	 * 写真をクリアしているか確認する
	 * @return クリア済み:true
	 */
	public boolean isCleared() {
		return (m_Photo==null && m_nServerSidePhotoId==-1);
	}

	/**
	 * タイトルをセットする
	 * @param strTitle タイトル
	 */
	public void setTitle(String strTitle) {
		m_strTitle = strTitle;
	}
	
	/**
	 * タイトルをゲットする
	 * @return タイトル
	 */
	public String getTitle() {
		return m_strTitle;
	}

	/**
	 * 絵文字GroupIDをゲットする
	 * @return EGID
	 */
	public int getEGroupId() {
		return m_nEGroupId;
	}
	
	/**
	 * 絵文字GroupIDをセットする
	 * @param nEGroupId EGID
	 */
	public void setEGroupId(int nEGroupId) {
		m_nEGroupId = nEGroupId;
	}
	
	
	/**
	 * サーバ側のフォトIDをセットする
	 * @param nPhotoId フォトID
	 */
	public void setServerSidePhoto(int nPhotoId) {
		m_nServerSidePhotoId = nPhotoId;
	}
	
	
	/**
	 * フォトIDをゲットする
	 * @return フォトID
	 */
	public int getServerSidePhotoId() {
		return m_nServerSidePhotoId;
	}
	
	
	/**
	 * SNS選択をセットする
	 * @param strWhichSnsUse SNS選択
	 */
	public void setWhichSnsUse(String strWhichSnsUse) {
		m_strWhichSnsUse = strWhichSnsUse;
	}
	
	/**
	 * SNS選択をゲットする
	 * @return SNS選択
	 */
	public String getWhichSnsUse() {
		return m_strWhichSnsUse;
	}
	

	/**
	 * 画像の縦横比を取得する
	 * @param con Context。「横×縦」でAspectを取得する
	 * @return 縦横比
	 */
	public float getAspect(Context con) {
		Bitmap bmp = null;
		float f = 1.0f;
		// con指定無しの場合はバイト配列からデコードする
		if (con == null) {
			// With no context the photo is decoded from getPhoto's bytes, and the file is read
			// twice because getPhoto is called twice.
			bmp = BitmapFactory.decodeByteArray(getPhoto(), 0, getPhoto().length);
		} else {
			bmp = getPhotoBitmap(con);
		}
		if(bmp==null){
			Log.e(NKConfig.TAG, getClass()+"#getAspect() bmp is null.");
			// A failed decode falls back to 1.0, which getSquareImgByTrimming treats as not
			// portrait.
			f = 1.0f;
		} else {
			// Width divided by height: 4000x3000 gives about 1.333. The bitmap is recycled because
			// only its size was needed.
			f = (float)bmp.getWidth() / (float)bmp.getHeight();
			bmp.recycle();
		}
		
		return f;
	}

	/**
	 * 画像の幅を取得する
	 * @param con Context
	 * @return 幅
	 */
	public int getWidth(Context con) {
		Bitmap bmp = null;
		// con指定無しの場合はバイト配列からデコードする
		if (con == null) {
			// The whole image is decoded just to read its width, then recycled; getHeight works
			// the same way.
			bmp = BitmapFactory.decodeByteArray(getPhoto(), 0, getPhoto().length);
		} else {
			bmp = getPhotoBitmap(con);
		}
		int nRes = bmp.getWidth();
		bmp.recycle();
		return nRes;
	}

	/**
	 * 画像の高さを取得する
	 * @param con Context
	 * @return 高さ
	 */
	public int getHeight(Context con) {
		Bitmap bmp = null;
		// con指定無しの場合はバイト配列からデコードする
		if (con == null) {
			bmp = BitmapFactory.decodeByteArray(getPhoto(), 0, getPhoto().length);
		} else {
			bmp = getPhotoBitmap(con);
		}
		int nRes = bmp.getHeight();
		bmp.recycle();
		return nRes;
	}	
}
