/*
 * Manages the list of stamps on the edit canvas, along with a "current" bitmap and part number
 * that each new stamp takes. setCurrentStamp loads the current image from the SD card folder for a
 * theme, and addStamp then creates a stamp that refers to that same Bitmap object. The index-based
 * methods forward to the matching NKStamp and throw on an index out of range; getStamp instead
 * returns null for indexes past the end. resetStampParts reloads every stamp's image for a new
 * theme, or removes them all when the theme is -1, and release also recycles the current bitmap.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class NKStampCtrl {
	
	//Masterelements
	private ArrayList<NKStamp> m_Stamps = new ArrayList<NKStamp>();
	
	//ツール
	private Bitmap m_CurrentStampBitmap = null;
	private int m_nCurrentPartsNumber = -1;
	
	public void addStamp(RectF newrect) {
		
		NKTools.log("addStamp() >>> stamps count = "+ String.valueOf(m_Stamps.size()));
		// The new stamp refers to the current Bitmap object itself, together with the current part
		// number.
		NKStamp stamp = new NKStamp(newrect);
		stamp.setImage(m_CurrentStampBitmap);
		stamp.setPartsNumber(m_nCurrentPartsNumber);
		m_Stamps.add(stamp);
	}

	/**
	 * 新しいオブジェクトに結びつく画像をセットする
	 * @param con
	 * @param nETheme
	 * @param nStampNumber (head0 からの位置)
	 */
	public void setCurrentStamp(Context con, int nETheme, int nStampNumber) {

		NKTools.log("setCurrentStamp >>> nETheme="+nETheme+" stampno="+nStampNumber);
		
		// nStampNumber is an offset from head0; only the upper end is checked. If the PNG is
		// missing, the previous current bitmap and part number stay.
		int nPartsNumber  = NKConfig.nk_part.head0.ordinal()   +   nStampNumber;
		if (NKConfig.nk_part.values().length > nPartsNumber) { //範囲チェック
			
	        String strPartName = NKConfig.nk_part.values()[nPartsNumber].toString();
	        String name = NKTools.getEPartPosition(nETheme,strPartName)+".png";
	        File StampImageFile = new File(SDCardCtrl.EGroupsImgsDir+name);
	        if (StampImageFile.exists()) {
	           m_CurrentStampBitmap = NKBitmapFactory.getBitmap(con, Uri.fromFile(StampImageFile), Bitmap.Config.RGB_565, 1);

	           m_nCurrentPartsNumber = nPartsNumber;
	        }  
		}
	}

	public Bitmap getCurrentStamp() {
		
		return m_CurrentStampBitmap;
	}
	
	public boolean changeImage(int nIndex, Context con, int nETheme) {
		
		return m_Stamps.get(nIndex).changeImage(con, nETheme);
	}

	public PointF isTapped(int nIndex, float fx, float fy) {
			
		return m_Stamps.get(nIndex).isTapped(fx, fy);
	}
	
	public boolean isTappedCtrl(int nIndex, float fx, float fy) {
		
		return m_Stamps.get(nIndex).isTappedCtrl(fx, fy);
	}
		
	/**
	 * 消去
	 * @param nIndex
	 * @param fx
	 * @param fy
	 * @return
	 */
	public boolean isTappedDel(int nIndex, float fx, float fy) {
		
		return m_Stamps.get(nIndex).isTappedDel(fx, fy);
	}
	
	public void setCenter(int nIndex, float fx, float fy) {
		
		m_Stamps.get(nIndex).setCenter(fx, fy);
	}
	
	/**
	 * nIndex is forwarded too, but NKStamp.getCenter does not use it.
	 */
	public PointF getCenter(int nIndex) {
		
		return m_Stamps.get(nIndex).getCenter(nIndex);
	}
	
	public void move(int nIndex, float fx, float fy) {
		
		m_Stamps.get(nIndex).move(fx, fy);
	}
	
	public void setScaleAndRotate(int nIndex, float fx, float fy) {
		
		m_Stamps.get(nIndex).setScaleAndRotate(fx, fy);
	}
	
	/**
	 * オブジェクトを１コ除外する
	 * @param nIndex
	 */
	public void remove(int nIndex) {

		NKTools.log("remove() >>> nIndex ="+nIndex);
		// The bitmap is recycled before the entry is removed, and later stamps shift down by one
		// index.
		m_Stamps.get(nIndex).cleanBitmap();
		m_Stamps.remove(nIndex);
	}

	/**
	 * テーマに合わせてスタンプ画像を読み直す。テーマが-1ならすべて外す
	 */
	public void resetStampParts(Context con, int nETheme) {

		// stamp0's ordinal is passed as an offset, so the part loaded is head0.ordinal() +
		// stamp0.ordinal(); this also runs when the theme is -1.
		setCurrentStamp(con, nETheme, NKConfig.nk_part.stamp0.ordinal());

		if (nETheme != -1) {
			for (int i = 0;i < m_Stamps.size(); i++) {

		        // Each stamp reloads its own part under the new theme; a stamp whose PNG is
		        // missing keeps its old bitmap.
		        String strPartName = NKConfig.nk_part.values()[m_Stamps.get(i).getPartsNumber()].toString();
		        String name = NKTools.getEPartPosition(nETheme,strPartName)+".png";
		        File StampImageFile = new File(SDCardCtrl.EGroupsImgsDir+name);
		        if (StampImageFile.exists()) {
	        		   Bitmap bitmap = NKBitmapFactory.getBitmap(con, Uri.fromFile(StampImageFile), Bitmap.Config.RGB_565, 1);
	        		   m_Stamps.get(i).setImage(bitmap);
			    }  
			}
		} else {
			removeAll();
		}
	}
	
	/**
	 * オブジェクトをすべて外す
	 */
	public void removeAll() {

		NKTools.log("removeAll");
		// Removes from the front until the list is empty, recycling each bitmap first.
		for (;m_Stamps.size() > 0; ) {
			
			m_Stamps.get(0).cleanBitmap();
			m_Stamps.remove(0);
		}
	}
	
	/**
	 * 現在数を確認
	 * @return
	 */
	public int howmanystamps() {
		
		return m_Stamps.size();
	}
	
	public NKStamp getStamp(int nIndex) {
		
		// Returns null for an index at or past the end; a negative index still throws.
		return m_Stamps.size() > nIndex ? m_Stamps.get(nIndex) : null;
	}
	
	/**
	 * インスタンスのクリーン
	 */
	public void release() {

		this.removeAll();
		// The current bitmap is recycled only after every stamp has been removed.
		if (m_CurrentStampBitmap != null) {
			m_CurrentStampBitmap.recycle();
			m_CurrentStampBitmap = null;
		}
	}
}
