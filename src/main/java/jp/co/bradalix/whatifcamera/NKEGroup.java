/*
 * One group record stored as a list of strings, each field at the position given by an nk_EGROUP
 * constant's ordinal; the accessors read, parse or compare those strings. The product id, own
 * state and hidden flag together decide whether the group is hidden and which hidden-and-bought
 * state it reports. Numeric fields go through Integer.parseInt, so a non-numeric value throws
 * NumberFormatException.
 */
package jp.co.bradalix.whatifcamera;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.bradalix.whatifcamera.NKConfig.nk_EGHIDDEN_AND_BOUGHT_STATE;
import jp.co.bradalix.whatifcamera.NKConfig.nk_EGROUP;
import jp.co.bradalix.whatifcamera.NKConfig.nk_OWNSTATE;

public class NKEGroup extends ArrayList<String> implements Serializable {
    
	private static final long serialVersionUID = 1L;

	public boolean isEGroupFilesExist() {
		
		boolean bRet = false;
		String strEGPath = "";

		// The file check runs only when checkSDCardReadable returns 1; any other result reports
		// false.
		if (SDCardCtrl.checkSDCardReadable() == 1) {
			final int nEGroupId = Integer.valueOf(
					this.get(nk_EGROUP.valueOf("ID").ordinal()));
			// The probe file name is id*1000 + 55, so group 7 is found through "7055.png".
			strEGPath = String.valueOf( nEGroupId * 1000 + 55 ) + ".png";
			bRet = SDCardCtrl.isFileExist( strEGPath );
		}
		
		return bRet;
	}
	
	public String getOwnState() {
		return (String) this.get(nk_EGROUP.valueOf("OWNSTATE").ordinal());
	}
	
	public boolean isNeedBuy() {
		boolean bRet = false;
		
		String strOwnState = (String) this.get(nk_EGROUP.valueOf("OWNSTATE").ordinal());
		// The stored state is a number compared with the ordinal of the nk_OWNSTATE constant BUY.
		bRet = (Integer.parseInt(strOwnState) == nk_OWNSTATE.valueOf("BUY").ordinal());
		
		return bRet;
	}

	public boolean isFree() {
		boolean bRet = false;

		String strFree = (String) this.get(nk_EGROUP.valueOf("PRID").ordinal());
		// A group counts as free when its product id begins with "nk.free".
		bRet = strFree.startsWith( "nk.free" );
		
		return bRet;
	}
	
	public int HowManyNeedInvite() {
		int nRet = 0;  // 必要招待数！
		
		String strFree = (String) this.get(nk_EGROUP.valueOf("NEEDINVITE").ordinal());
		nRet = Integer.parseInt(strFree);
		
		return nRet;
	}
	
	public String getEGTitle() {
		// Any locale string starting with "ja" picks the Japanese field; every other locale gets
		// the English one.
		return NKTools.getLocale().startsWith( "ja" ) 
				? this.get(nk_EGROUP.valueOf("TITLE_JA").ordinal()) 
				: this.get(nk_EGROUP.valueOf("TITLE_EN").ordinal());
	}
	
	public String getEGDetail() {
		return NKTools.getLocale().startsWith( "ja" ) 
				? this.get(nk_EGROUP.valueOf("DETAIL_JA").ordinal()) 
				: this.get(nk_EGROUP.valueOf("DETAIL_EN").ordinal());
	}
	
	public String getLicenser() {
		return this.get(nk_EGROUP.valueOf("LICENSER").ordinal());
	}

	public String getCopylightId() {
		return this.get(nk_EGROUP.valueOf("COPYLIGHT_ID").ordinal());
	}

	public int getHiddenAndBoughtState() {
		// A hidden free group whose state equals BUY maps to YES_BOUGHT_YES; any other hidden
		// group maps to YES_BOUGHT_NO, and a visible one maps to NO.
		return isHide() ? 
				 (getEGPrId().startsWith("nk.free")
                     && Integer.parseInt(this.getOwnState()) == nk_OWNSTATE.valueOf("BUY").ordinal()) 
					 	? nk_EGHIDDEN_AND_BOUGHT_STATE.valueOf("YES_BOUGHT_YES").ordinal() 
					 	: nk_EGHIDDEN_AND_BOUGHT_STATE.valueOf("YES_BOUGHT_NO").ordinal() 
				          : nk_EGHIDDEN_AND_BOUGHT_STATE.valueOf("NO").ordinal();
	}
	
	private String getHidden() {
		return this.get(nk_EGROUP.valueOf("HIDDEN").ordinal()).toString();
	}

	public boolean isHide() {
		
		// A free group is hidden whenever HIDDEN is "1". A paid group is hidden only when HIDDEN
		// is "1" and its own state is not the OWN ordinal, so owning it makes it visible.
		if (this.getEGPrId().startsWith("nk.free")) {
			return this.getHidden().equals("1") ? true : false;
		} else {
			return this.getHidden().equals("1") ? (((getOwnState().equals(String.valueOf(nk_OWNSTATE.valueOf("OWN").ordinal())) ? false : true)) ? true : false) : false;
		}
	}

	public int getEGId() {
		final String strId = this.get(nk_EGROUP.valueOf("ID").ordinal());
		// Throws NumberFormatException if the stored id is not an integer.
		return Integer.parseInt( strId );
	}

	public String getEGPrId() {
		return ((String) this.get(nk_EGROUP.valueOf("PRID").ordinal())).toString();
	}

	public String getEGPrice() {
		return ((String) this.get(nk_EGROUP.valueOf("PRICE").ordinal())).toString();
	}

}
