/*
 * Shows a shop list of groups taken from the NKEGroups singleton, with three tabs that filter the
 * list by a group-type name. A background banner lookup can add a clickable banner. onCreate
 * builds the adapter, registers for reload notices and starts the banner task, but only when the
 * network is up. onResume registers again, checks storage and shows the free tab. A finished
 * reload shows the combined owned-and-not-owned order. Purchase or download buttons go through
 * NKPurchase, which reports back to this activity through its listener methods.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NKShopViewActivity extends Activity implements NKTools.OnReloadDoneListener, View.OnClickListener, AsyncTaskWithInterface.AsyncTaskCallbackFinish, NKPurchase.onNKPurchaseListener{
    protected static final String LOGOUT = "logout";
    private ListView m_ShopView=null;
    /**
     * Written by the banner task's background step and read in onAsyncTaskWithInterfaceFinish. It
     * stays null unless a digits-only entry was found.
     */
    private String m_strBnr=null;
    NKEGroupsViewShopAdapter m_shopAdapter=null; 
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nkshop);
		createShopList();
        findViewById(R.id.text_left).setOnClickListener(this);
        findViewById(R.id.text_middle).setOnClickListener(this);
        findViewById(R.id.text_right).setOnClickListener(this);
		NKEGroups.getInstance().setReloadDoneListener(this);
	    // Without a network the list is hidden and no banner is requested. reloadUI shows the list
	    // again once a network is available.
	    if (!NKTools.isNetworkAvailable(getApplicationContext())) {
	    	findViewById(R.id.shopview).setVisibility(View.GONE);
	    }
	    
	    if (NKTools.isNetworkAvailable(getApplicationContext())) {
	    	setBunner();
	    }
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	    NKApp.sendGAScreen(this.getLocalClassName());
	}
	
	private void setBunner(){
		NKTools.log("setBunner() >>>");
	
	    AsyncTaskWithInterface bannerTask = new AsyncTaskWithInterface(new AsyncTaskWithInterface.AsyncTaskCallback(){
	        @Override
	        public void preExecute(){}
	
	        @Override
	        public void postExecute(ArrayList<String> result){}
	
	        @Override
	        public void progressUpdate(int progress){}
	
	        @Override
	        public void cancel(){}
	
	        @Override
	        public void doInBackground(String... params){				
		    	String strJsonData = NKTools.getJsonFromUrl("http://app.example/egroups/bunner_json");
		    	try {
	                JSONArray arr = new JSONArray(strJsonData);
	                // The entry is kept only if isEGId accepts it. An index past the array's end
	                // makes get throw a JSONException, which leaves m_strBnr unchanged.
	                String strBnr = arr.get(NKTools.getRandom(4)).toString();
	                if (isEGId(strBnr)) {
	                    m_strBnr = strBnr;
	                }
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
		    }
	
	        @Override
	        public void failed(){}
	    }
	    , this);
	    bannerTask.execute();
	}
	
	/**
	 * Accepts only digit strings that fit in an int. Example: "12" passes, "12a" fails the regex,
	 * and "99999999999" passes the regex but fails parseInt.
	 */
	private static boolean isEGId(String str) {
	    if (str == null || !str.matches("[0-9]+")) {
	        return false;
	    }
	    try {
	        Integer.parseInt(str);
	        return true;
	    } catch (NumberFormatException e) {
	        return false;
	    }
	}
	
	/**
	 * strType must be the name of an nk_GETEGROUPS constant, otherwise valueOf throws
	 * IllegalArgumentException. The constant's ordinal selects the group list that replaces the
	 * adapter's contents.
	 */
	private void reloadUI(String strType){
	    NKTools.log("NKShopView reloadUI() >>> ");
	    if (NKTools.isNetworkAvailable(getApplicationContext())) {
	    	findViewById(R.id.shopview).setVisibility(View.VISIBLE);
	    }
	    m_shopAdapter.clear();
	       
        for (NKEGroup eg: NKEGroups.getInstance().getGroups(NKConfig.nk_GETEGROUPS.valueOf(strType).ordinal())) {
            m_shopAdapter.add(eg);
        }
        m_shopAdapter.notifyDataSetChanged();
	}
    
    private void createShopList(){
        NKTools.log("showShopList");
        m_ShopView = (ListView)findViewById(R.id.shopview);
        // Before the first reload the list holds the NOTOWN_OWN_ORDER groups.
        m_shopAdapter = new NKEGroupsViewShopAdapter(this.getApplicationContext(),
	        NKEGroups.getInstance().getGroups(NKConfig.nk_GETEGROUPS.valueOf("NOTOWN_OWN_ORDER").ordinal()));
	    m_shopAdapter.setParent(this);
	    m_ShopView.setAdapter(m_shopAdapter);
	}
    
    /** Inside the main screen opens the detail there; opened on its own returns the group as "showegdetail". */
    public void showEGDetailView(int nEGId) {
    	// The cast requires any parent activity to be an NKMainActivity.
    	NKMainActivity parentActivity = (NKMainActivity)this.getParent();
    	if (parentActivity == null) {
    		setResult(RESULT_OK, new Intent().putExtra("showegdetail", nEGId));
    		finish();
    		return;
    	}
    	parentActivity.showEGDetailView(NKEGroups.getInstance().getGroup(nEGId));
    }
    
    public void pushedPurchaseOrDownloadBtn(int nEGId) {
    	NKEGroup eg = NKEGroups.getInstance().getGroup(nEGId);
	    // The listener is set again before each action so that onDoDownload, onComplain and
	    // onAlert come back to this screen. Paid groups go through the purchase flow. Free ones
	    // are recorded on the server with a name like "nk.free.7." plus the installation id for
	    // group 7.
	    NKPurchase.getInstance().setListener(this);
	    if (eg.isNeedBuy()) {
	        NKPurchase.getInstance().onPurchase(this, eg);
		} else {
			NKPurchase.getInstance().addPaymentToNKServer(eg.getEGId(), "nk.free." + eg.getEGId() + "." + Installation.id());
		}    
    }
	
	@Override
	public void onPause() {
		super.onPause();
		NKTools.log(getClass() + "#onPause");
	}

	
    @Override
    protected void onResume() {
		super.onResume();
		NKTools.log(getClass() + "#onResume");
	    NKEGroups.getInstance().setReloadDoneListener(this);
	    
        int res = SDCardCtrl.checkAll();
        // A value of -1 means storage is usable. Any other value is a string resource shown before
        // the screen finishes.
        if (res != -1) {
            NKTools.showToast(this, this.getResources().getString(res));
            finish();
        }
        
        NKTools.memoryInfo(this, NKConfig.TAG);
        // Every resume switches the list back to the free groups.
        reloadUI("NOTOWN_FREE");
    }
    
    @Override
    protected void onDestroy() {
        NKTools.log("onDestroy");
        super.onDestroy();
        // Detaches the adapter, the parent link and the listeners so they no longer point at this
        // destroyed activity.
        m_ShopView.setAdapter(null);
        m_shopAdapter.setParent(null);
        m_shopAdapter.clear();
        findViewById(R.id.text_left).setOnClickListener(null);
        findViewById(R.id.text_middle).setOnClickListener(null);
        findViewById(R.id.text_right).setOnClickListener(null);
        findViewById(R.id.bnr).setOnClickListener(null);
        NKEGroups.getInstance().setReloadDoneListener(null);
        NKTools.cleanupView(findViewById(R.id.nkshop));
    }

    @Override
    public void OnReloadDone() {
        NKTools.log(getClass() + "#OnReloadDone");
        // After a reload the list shows NOTOWN_OWN_ORDER, whichever tab was selected before.
        reloadUI("NOTOWN_OWN_ORDER");
    }

    @Override
    public void OnReloadFailed() {
        Toast.makeText(getApplicationContext(), getString(R.string.Failed_to_get_data), Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onClick(View v) {
        NKTools.log("OnTabClicked >>>");        
        switch(v.getId()){
          case R.id.text_left:
        	  reloadUI("NOTOWN_FREE");
        	  break;
          case R.id.text_middle:
        	  reloadUI("NOTOWN");
        	  break;
          case R.id.text_right:
        	  reloadUI("OWN");
        	  break;
          case R.id.bnr:
        	  // The banner listener is only set when m_strBnr is non-null, and isEGId ensured the
        	  // value fits in an int.
        	  showEGDetailView(Integer.valueOf(m_strBnr));
        	  break;   
        }
    }
    
	@Override
	public void onAsyncTaskWithInterfaceFinish(){
		NKTools.log("onAsyncTaskWithInterfaceFinish() >>>");
        // The previous banner bitmap is released before loading the new image. Its URL is the
        // group id followed by "201.png".
        NKTools.RecycleImageView((ImageView) findViewById(R.id.bnr));
	    
	    if(m_strBnr != null){
    		NKTools.ImageOperations(getApplicationContext(),
    				"http://app.example/egroups/parts/"+m_strBnr+"201.png",
    				(ImageView)findViewById(R.id.bnr));	
    		findViewById(R.id.bnr).setOnClickListener(this);
    	}
        NKTools.log("onAsyncTaskWithInterfaceFinish() <<<");
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        NKTools.log(getClass() + "#onActivityResult() >>> requestCode:" + requestCode + " resultCode:" + resultCode);
        // Results with code 20001 go to NKPurchase. Code 114 is only logged.
        if (requestCode == 20001) {
            NKTools.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);    
            if (NKPurchase.getInstance().handleActivityResult(requestCode, resultCode, data)) {
                NKTools.log("onActivityResult handled by IABUtil.");                
            }
        } else if (requestCode == 114) {
            NKTools.log("onActivityResult DODOWNLOAD!!!!!!!!!!!");
        }
    }
	
    @Override
    public void onDoDownload(NKEGroup eg) {
        NKTools.log(getLocalClassName() + "#onDoDownload() ");
        // A null group is ignored, so no download starts.
        if (eg != null) {
            NKTools.doDownload(this, eg.getEGId());
        }
    }
    
	@Override
	public void onComplain(String strMsg)
	{
		NKTools.complain(this, strMsg);
	}


	@Override
	public void onAlert(String strTitle, String strMsg)
	{
		NKTools.alert(this, strTitle, strMsg);		
	}

}
