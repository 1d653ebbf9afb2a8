/*
 * Keeps the app's list of groups in one shared instance, built from a CSV catalogue that a
 * background task fetches over HTTP. Each CSV line becomes one NKEGroup row holding its columns
 * plus two computed values: an own state, worked out from the billing inventory and the group's
 * files on the SD card, and a price text. init must run first, with the activity as both context
 * and init listener. The first outcome after init goes to that listener and later outcomes go to
 * the reload listener. Offline, the list is rebuilt from the owned groups serialized after the
 * last successful fetch that had an inventory. Queries find rows by ID or SKU with linear scans.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.bradalix.whatifcamera.util.Inventory;
import jp.co.bradalix.whatifcamera.util.SkuDetails;

public class NKEGroups {
	/**
	 * Set by init and cleared after its first success or failure call, so it hears of at most one
	 * outcome per init.
	 */
	private NKTools.onInitTaskListener   	m_onInitTaskListener;
	/**
	 * Cleared after a reload failure, so later reload outcomes reach no one until it is set again.
	 */
	private NKTools.OnReloadDoneListener 	m_OnReloadDoneListener;
	private Context m_Parent;
	/**
	 * Written only by init: false when the network was available, true when the saved groups were
	 * loaded instead.
	 */
	private boolean m_bIsNoNW = true;

	private NKEGroups(){}
	/**
	 * Created eagerly when the class loads; every caller shares this one instance and its list.
	 */
	private static NKEGroups m_instance = new NKEGroups(); 

	public static NKEGroups getInstance(){
		return m_instance;
		
	}
	public void setReloadDoneListener(NKTools.OnReloadDoneListener listner){
		this.m_OnReloadDoneListener = listner;
		
	}
	/**
	 * Each row holds the CSV columns followed by own state and price text; the offline path
	 * replaces the whole list object.
	 */
	private ArrayList<NKEGroup> m_arrGroups = new ArrayList<NKEGroup>();

	/** Loads the groups from the server, or the saved owned groups when offline. */
	public void init(NKMainActivity parent){
		NKTools.log("NKEGroups init >>>");

		m_Parent = parent;
		
		// Emptied so rows from an earlier init do not linger while the new fetch runs.
		if( m_arrGroups != null ){
			m_arrGroups.clear();
		}
		
		// The activity doubles as the context for SD card and saved-state calls and as the
		// receiver of the init outcome.
		m_onInitTaskListener = parent;

		if(NKTools.isNetworkAvailable( parent ) == true ){
			this.m_bIsNoNW = false;
			// With a null inventory no paid group counts as purchased, so unbought files are kept
			// and unowned paid groups show "please reload...".
			asyncUpdate(null);
		}else{
			this.m_bIsNoNW = true;
			// Offline, only the groups saved as owned by an earlier update with an inventory are
			// available. The catalogue could not be fetched, so the init listener hears of a failure
			// and later results go to the reload listener.
			loadOwnStatesForNoNW();
			m_onInitTaskListener.onInitTaskFailed();
			m_onInitTaskListener = null;
		}
	}
	/**
	 * Returns whether the groups were loaded without network.
	 * @return
	 */
	public boolean isNoNWGroups(){
		return m_bIsNoNW;
	}
	/**
	 * Reloads the groups using the given billing inventory. The current groups stay until the new
	 * ones have come in.
	 */
	public void reload(Inventory inventory){
		NKTools.log("NKEGroups reload >>>");
			// The current list is only cleared in onPostExecute after a successful fetch, so a
			// failed reload keeps the old groups.
			asyncUpdate(inventory);
	}

	private void asyncUpdate(Inventory inventory){
		NKTools.log("NKEGroups asyncUpdate >>>");
		try {
			NKTools.log("NKEGroup_csv_update().execute >>>");
			URL url = new URL("http://assets.example/egroups.csv");
			// A new task is created on every call, because an AsyncTask instance can be executed
			// only once.
			new NKEGroup_csv_update().execute(url,inventory);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	private class NKEGroup_csv_update extends AsyncTask<URL, Integer, String> {

		/**
		 * Captured before the task starts and read on the UI thread in onPostExecute.
		 */
		private Inventory m_Inventory;
		
		@Override
		protected String doInBackground(URL... url) {
            NKTools.log("NKEGroup_csv_update#doInBackground() >>>");
			// Runs on a worker thread; any IOException leaves this null, which onPostExecute
			// treats as a failure.
			String strEGroupCsv = null;
			
			InputStream in;
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection)url[0].openConnection();
				in = new BufferedInputStream(urlConnection.getInputStream());

				strEGroupCsv = NKTools.inputStreemToString(in);

				
			} catch (IOException e) {
				    e.printStackTrace();
			} finally {
				// Disconnects on both success and failure.
				if (urlConnection != null) urlConnection.disconnect();
			}
			
			return strEGroupCsv;
		}

		/**
		 * Stores the inventory, then starts the task through the inherited varargs execute with
		 * the single URL.
		 */
		public void execute(URL url, Inventory inventory) {
			m_Inventory = inventory;
			this.execute(url);
		}	
		
		@Override
		protected void onPostExecute(String strCsv) {

			// Runs on the UI thread, so the list is rebuilt here rather than in the background.
			if(strCsv!=null){
				// Cleared only here, after a catalogue arrived, so groups survive a failed fetch.
				m_arrGroups.clear();
				// Index 0 is skipped as the header, and blank lines in the middle are skipped, so
				// row order follows the CSV lines that have content.
				String strLines[] = strCsv.split("\n");
				
				// the first line is the header
				for (int i = 1; i < strLines.length; i++) {
		            String line = strLines[i];
		            if(line.length()>0){
		            	// The -1 limit keeps trailing empty fields, so "a,b," gives three fields
		            	// and later column indexes still exist.
		            	String[] arrCSV = line.split(",", -1);
		            	setEGroupFromCSVLine(arrCSV, i , m_Inventory);	
		            }
				}
				
				// Done after every successful fetch, so the offline list reflects the latest OWN
				// rows computed with an inventory.
				setOwnStatesForNoNW(m_Inventory);
				
				// At most one listener is told: the init listener if it is still set, otherwise
				// the reload listener.
				if( m_onInitTaskListener != null ){
					m_onInitTaskListener.onInitTaskCompleted();
					m_onInitTaskListener = null;
				}
				else if( m_OnReloadDoneListener != null ){
					m_OnReloadDoneListener.OnReloadDone();
				}
				
				
	
			}else{
				if( m_onInitTaskListener != null ){
					m_onInitTaskListener.onInitTaskFailed();
					m_onInitTaskListener = null;
				}
				else if( m_OnReloadDoneListener != null ){
					m_OnReloadDoneListener.OnReloadFailed();
					// After a reload failure the reload listener is dropped and must be set again.
					m_OnReloadDoneListener = null;
				}
			}
		}
	}

	
	private boolean isDetailPosition(int i){
		// Compares a CSV column index with the positions of the three detail columns.
		return i == NKConfig.nk_CSV_EG.valueOf("DETAIL_JA").ordinal() ||
			   i == NKConfig.nk_CSV_EG.valueOf("DETAIL_EN").ordinal() ||
			   i == NKConfig.nk_CSV_EG.valueOf("DETAIL_CH").ordinal();
	}
	
	/** Builds a group from one CSV line; detail columns use the store description when available. */
	private void setEGroupFromCSVLine(String[] arrCSV, int line, Inventory inventory){

		// Gets COUNT CSV values, then own state, then price, so each row has COUNT + 2 entries.
		NKEGroup arrResult = new NKEGroup();

		for(int j = 0; j < NKConfig.nk_CSV_EG.valueOf("COUNT").ordinal(); ++j) {
			String str;
			
			if(isDetailPosition(j)){
				// Looks up the store description by product ID; it is null without an inventory or
				// for an unknown SKU, and then the CSV text is kept.
				str = getDescriptionText(arrCSV[NKConfig.nk_CSV_EG.valueOf("PRID").ordinal()], inventory);
				if (str == null){
					str = arrCSV[j];
				}
			}
			else{
				str = arrCSV[j];
			}
			arrResult.add(str);
		}
		// The NEEDINVITE column must hold an integer; parseInt throws NumberFormatException
		// otherwise.
		arrResult.add(calcOWNSTATE(arrCSV, inventory, Integer.parseInt(arrCSV[NKConfig.nk_CSV_EG.valueOf("NEEDINVITE").ordinal()])));
	    arrResult.add(getPriceText(arrCSV, inventory));

		m_arrGroups.add(arrResult);
	}
	
	/** Works out whether the group is owned, downloadable, paid by tickets or to be bought. */
	private String calcOWNSTATE(String[] arrCSV, Inventory inventory, int needInvitCount){
		int nRes;
		
		String ID = arrCSV[NKConfig.nk_CSV_EG.valueOf("ID").ordinal()];
		
		String PRID = arrCSV[NKConfig.nk_CSV_EG.valueOf("PRID").ordinal()];
		
		// A product ID starting with "nk.free" marks a free group: with files on the card it is
		// OWN, otherwise a NEEDINVITE of 3 gives PAYBYTICKET and 0 gives DL.
		if( PRID.startsWith("nk.free")){
			if(isEGroupFilesExist( Integer.parseInt(ID)) == true){
				NKTools.log("found(alleady owned)" + PRID);
				nRes = NKConfig.nk_OWNSTATE.valueOf("OWN").ordinal();
			}else{
				if( needInvitCount > 0 ){
					nRes = NKConfig.nk_OWNSTATE.valueOf("PAYBYTICKET").ordinal();
				}else{
					NKTools.log("free egroup but need to download. " + PRID);
					nRes = NKConfig.nk_OWNSTATE.valueOf("DL").ordinal();
				}
			}
			
		}else{
			// A paid group is checked against the owned SKUs first, then its files decide between
			// OWN and DL.
			if(isPurchased(PRID, inventory) == true){
				if(isEGroupFilesExist( Integer.parseInt(ID)) == true){
					nRes = NKConfig.nk_OWNSTATE.valueOf("OWN").ordinal();
				}else{
					nRes = NKConfig.nk_OWNSTATE.valueOf("DL").ordinal();
				}
			}else{
				// files of a group that is not purchased are removed
				if(isEGroupFilesExist( Integer.parseInt(ID)) == true){
					// Files are removed only when an inventory is known, because with a null
					// inventory every paid group reads as not purchased and bought groups would
					// lose their files.
					if(inventory != null) cleanEGroup(Integer.parseInt(ID));
				}
				nRes = NKConfig.nk_OWNSTATE.valueOf("BUY").ordinal();
			}
		}
		
		return String.valueOf(nRes);
	}

	private void cleanEGroup( int nEGroupId ){
		// A return of 1 means the card can be read; the media scan below runs either way.
		if(SDCardCtrl.checkSDCardReadable() == 1) {
			for(int i = 0; i < 12; ++i) {
				for(int j = 0; j < NKConfig.nk_part.values().length; ++j) {
					// The file name is ID*1000 + i*10 + j, so group 7 with i = 2 and j = 3 gives
					// "7023.png"; the group's icon file is removed afterwards.
					String strPath = String.valueOf(nEGroupId*1000 + i*10 + j) + ".png";
	    			SDCardCtrl.deleteFile(strPath);
				}
			}
			String strPath = String.valueOf(NKTools.getEGIconPosition(nEGroupId)) + ".png";
			SDCardCtrl.deleteFile(strPath);
			
		}
		SDCardCtrl.doMediaScan(m_Parent);
	}
	
	private String getPriceText(String[] arrCSV, Inventory inventory){
		String strRes = null;
		
		String ID = arrCSV[NKConfig.nk_CSV_EG.valueOf("ID").ordinal()];
		
		String PRID = arrCSV[NKConfig.nk_CSV_EG.valueOf("PRID").ordinal()];

		int needInvitCount = Integer.parseInt(arrCSV[NKConfig.nk_CSV_EG.valueOf("NEEDINVITE").ordinal()]);
		
		// Files on the card are checked first, so a downloaded paid group shows "Free" rather than
		// "Purchased".
		if(isEGroupFilesExist( Integer.parseInt(ID)) == true){
			strRes = "Free";
		}else if( PRID.startsWith("nk.free")){
			if( needInvitCount > 0 ){
				strRes= "need " + needInvitCount + " tickets";
			}else{
				strRes = "Free";
			}
		}else if(isPurchased(PRID, inventory)){
			strRes = "Purchased";
		}else{
			
			// With no inventory there is no store price, and a SKU the store does not list shows
			// "In preparation...".
			if( inventory == null ){
				strRes = "please reload...";
			}else{
			
				SkuDetails dtl = inventory.getSkuDetails( PRID );
				if(dtl != null)
					strRes = dtl.getPrice();
				else
					strRes = "In preparation...";
					
			}	
		}
		return strRes;
	}
	/*
	 * Returns the store description of the product, or null.
	 */
	private String getDescriptionText(String PRID, Inventory inventory){
		String strRes = null;

		if(inventory != null){
			SkuDetails dtl = inventory.getSkuDetails( PRID );
			if(dtl != null){
				strRes = dtl.getDescription();
			}
		}	
			
		return strRes;
	}

	private boolean isPurchased(String PRID, Inventory inventory) {
		boolean bRes = false;
		
		if(inventory != null){
			// Linear scan of the owned SKUs, stopping at the first exact match.
			for(int i = 0; i < inventory.getAllOwnedSkus().size(); ++i) {
				if( PRID.equals(inventory.getAllOwnedSkus().get(i)) == true) {
					bRes = true;
					break;
				}
			}	
		}
		
		return bRes;
	}

	/** A group counts as downloaded when its part file 55 exists. */
	public boolean isEGroupFilesExist(int nEGroupId) {
		boolean bResult = false;
		
		// An unreadable card makes every group count as not downloaded.
		if(SDCardCtrl.checkSDCardReadable() == 1) {
			// Group 7 gives "7055.png".
			String strEGPath = String.valueOf(nEGroupId*1000 + 55) + ".png";
			bResult = SDCardCtrl.isFileExist(strEGPath);
		}
		
		return bResult;
	}
	
	public boolean isEGroupPartFileExist(String strPath) {
		// Adds the extension and checks without the card-readable test that isEGroupFilesExist
		// makes.
		strPath += ".png";
		return SDCardCtrl.isFileExist(strPath);
	}

	public boolean isCampaign(int nEGId){
		boolean bResult = false;
		
		// True only when the ID is in NKConfig.LOGINBONUS_EGIDS.
		for(int EGId : NKConfig.LOGINBONUS_EGIDS){
			if( EGId == nEGId){
				bResult = true;
				break;
			}
		}
		
		return bResult;
	}

	public ArrayList<NKEGroup> getGroups(int nType){
		ArrayList<NKEGroup> result = new ArrayList<NKEGroup>();

		// OWN keeps rows whose own state is OWN; NOTOWN keeps the other rows that are not hidden.
		if( nType == NKConfig.nk_GETEGROUPS.valueOf("OWN").ordinal()){
			if( m_arrGroups != null ){
				for( NKEGroup line : m_arrGroups){
					if(Integer.valueOf(line.getOwnState()).intValue() == NKConfig.nk_OWNSTATE.valueOf("OWN").ordinal()){
						result.add(line);
					}
				}
			}
		}else if( nType == NKConfig.nk_GETEGROUPS.valueOf("NOTOWN").ordinal()){
			if( m_arrGroups != null ){
				for( NKEGroup line : m_arrGroups){
					if(Integer.valueOf(line.getOwnState()).intValue() != NKConfig.nk_OWNSTATE.valueOf("OWN").ordinal() && line.isHide() == false){
						result.add(line);
					}
				}
			}
		}else if( nType == NKConfig.nk_GETEGROUPS.valueOf("NOTOWN_OWN_ORDER").ordinal()){
			// Lists not-owned groups first, then owned ones, each in list order.
			result.addAll(getGroups(NKConfig.nk_GETEGROUPS.valueOf("NOTOWN").ordinal()));
			result.addAll(getGroups(NKConfig.nk_GETEGROUPS.valueOf("OWN").ordinal()));
		}else if( nType == NKConfig.nk_GETEGROUPS.valueOf("NOTOWN_FREE").ordinal()){
			// Also needs isFree; the list is never null here because both init paths leave a list
			// object.
			for( NKEGroup line : m_arrGroups){
				if(Integer.valueOf(line.getOwnState()).intValue() != NKConfig.nk_OWNSTATE.valueOf("OWN").ordinal() && line.isFree() == true && line.isHide() == false){
					result.add(line);
				}
			}
		}else{
			// Any other type returns the live list itself, so callers changing it change the
			// shared groups.
			result = m_arrGroups;
		}		
		return result;
	}
	

	/** Returns the group with the given ID, or null. */
	public NKEGroup getGroup(int nEGId){
		NKEGroup result = null;
		
		for( NKEGroup arrEG : m_arrGroups ){
			String strID = arrEG.get(NKConfig.nk_EGROUP.valueOf("ID").ordinal());
			// The first row whose ID column parses to the given ID wins.
			if(Integer.parseInt(strID) == nEGId){
				result = arrEG;
				break;
			}
		}
		return result;
	}
	/** Returns the group with the given SKU, or null. */
	public NKEGroup getGroup(String strSKU){
		NKEGroup result = null;
		
		for( NKEGroup arrEG : m_arrGroups ){
			String PRID = arrEG.get(NKConfig.nk_EGROUP.valueOf("PRID").ordinal());
			if(strSKU.equals(PRID)){
				result = arrEG;
				break;
			}
		}
		return result;
	}

	public String getOwnState(int nEGId){
		// The ID must be in the list; otherwise the -1 from egId2order makes get throw
		// IndexOutOfBoundsException, as in the getters below.
		int nOrder = egId2order(nEGId);		
		return m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("OWNSTATE").ordinal());
	}
	
	public boolean isNeedBuy(int nEGId) {
		int nOrder = egId2order(nEGId);		
		String strOwnState = m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("OWNSTATE").ordinal());
		return  Integer.parseInt(strOwnState) == NKConfig.nk_OWNSTATE.valueOf("BUY").ordinal();
	}
	public boolean isFree(int nEGId) {
		int nOrder = egId2order(nEGId);
		String strSKU = m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("PRID").ordinal());
		return strSKU.startsWith("nk.free");
	}
	public int HowManyNeedInvite(int nEGId){
		int nOrder = egId2order(nEGId);		
		String strNeedInvite = m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("NEEDINVITE").ordinal());
		return Integer.parseInt(strNeedInvite);
	}
	public String getEGTitle(int nEGId) {
		int nOrder = egId2order(nEGId);
		
		// The only getter here that handles a missing ID, returning the string "-1".
		if(nOrder == -1){
			return "-1";
		}
		
		String result;
		// A "ja" locale picks the Japanese title; any other locale gets English.
		if (NKTools.getLocale().startsWith("ja")) {
			result = m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("TITLE_JA").ordinal());
		} else {
			result = m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("TITLE_EN").ordinal());
		}
		return result;
	}

	public String getEGDetail(int nEGId) {
		int nOrder = egId2order(nEGId);
		// nLang is always 0, so the offset leaves the detail column unchanged; no locale selects
		// the Chinese column here.
		final int EGROUPS_LANG_ID_DETALT = 0;
		int nLang = EGROUPS_LANG_ID_DETALT;
		
		String result;
		if (NKTools.getLocale().startsWith("ja")) {
			result = m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("DETAIL_JA").ordinal() + nLang);
		} else {				
			result = m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("DETAIL_EN").ordinal() + nLang);
		}
		return result;
	}
	
	public String getLicenser(int nEGId) {
		int nOrder = egId2order(nEGId);
		return m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("LICENSER").ordinal());
	}

	public String getCopylightId(int nEGId) {
		int nOrder = egId2order(nEGId);
		return m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("COPYLIGHT_ID").ordinal());
	}

	/** Returns the list position of the group with the given ID, or -1. */
	private int egId2order(int nEGId) {
		int order = -1;

		// Linear scan that returns the first matching position.
		for(int j = 0; j < m_arrGroups.size(); ++j) {
			if(Integer.parseInt(m_arrGroups.get(j).get(NKConfig.nk_EGROUP.valueOf("ID").ordinal())) == nEGId) {
				order = j;
				break;
			}
		}
		
		return order;
	}
	
	public List<String> getPrIds(){
		List<String> result = new ArrayList<String>();
		
		for(NKEGroup line : m_arrGroups){
			// One product ID per group, in list order, duplicates included.
			result.add(line.getEGPrId());	
		}
		return result;
	}
	
	/** Returns the ID of the group at the given position, or -1. */
	public int getEGId(int nOrder) {
		int result = -1;
		// Only the upper bound is checked before reading the row.
		if(nOrder < m_arrGroups.size() ){
			String strID = m_arrGroups.get(nOrder).get(NKConfig.nk_EGROUP.valueOf("ID").ordinal());
			
			result = Integer.parseInt(strID);
		}
		
		return result;
	}
	
	private void loadOwnStatesForNoNW(){
		// Replaces the list object with the saved OWN rows, whose own state and price were
		// computed when they were saved.
		m_arrGroups = getOwnStatesForNoNW();
	}
	
	/** Saves the owned groups for use without network. */
	private void setOwnStatesForNoNW(Inventory inventory){
		
		// A fetch with a null inventory, as in init, leaves the saved list untouched.
		if (inventory != null) {
    		try {
    			// Only the OWN subset is saved, so it is all that stays available offline.
    			String strSerial = ObjectSerializer.serialize(getGroups(NKConfig.nk_GETEGROUPS.valueOf("OWN").ordinal()));
    			NKTools.saveOwnState(m_Parent, strSerial);
			} catch (IOException e) {
				NKTools.log("saveOwnStates : " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	private ArrayList<NKEGroup> getOwnStatesForNoNW(){
	    ArrayList<NKEGroup> result;
	    
	    try {
			// Nothing saved, or saved data that cannot be read, gives an empty list.
			result = (ArrayList<NKEGroup>)ObjectSerializer.deserialize(NKTools.getOwnState(m_Parent));
			// A null result falls through to the empty list below.
			if (result != null) return result;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	    return new ArrayList<NKEGroup>();
	}
}
