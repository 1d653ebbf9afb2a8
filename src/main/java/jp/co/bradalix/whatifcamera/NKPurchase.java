/*
 * Wraps in-app billing around one shared IabHelper. init must run first: it starts asynchronous
 * setup and, when setup succeeds and a network is available, queries the inventory, which reloads
 * NKEGroups. onPurchase stores the group id and a fresh payload, then launches the purchase flow.
 * The host activity must pass its results to handleActivityResult so that the helper reaches
 * m_PurchaseFinishedListener. A successful purchase whose payload matches goes through
 * addPaymentToNKServer to onPostDone, which hands the group to the listener's onDoDownload;
 * failures reach the listener as onComplain or onAlert messages.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.co.bradalix.whatifcamera.util.IabHelper;
import jp.co.bradalix.whatifcamera.util.IabResult;
import jp.co.bradalix.whatifcamera.util.Inventory;
import jp.co.bradalix.whatifcamera.util.Purchase;

/**
 *  アプリ内課金機能
 */
public class NKPurchase {
	
	/*****************************************
	 * static
	 ****************************************/
	private static NKPurchase m_instance = new NKPurchase();
	
	/// sharedを返す
	public static NKPurchase getInstance(){
		return m_instance;
	}

	
	/*****************************************
	 * member
	 ****************************************/
	private IabHelper m_IabHelper;
	private Context m_Context;
	/**
	 * The id of the group being bought, or -1 when no purchase is in progress.
	 */
	private int m_nEGIdOfCurrentIAB = -1;
	/**
	 * The payload sent with the current purchase; it is "-1" until onPurchase sets one and after a
	 * mismatch.
	 */
	private String m_Payload = "-1";
	private onNKPurchaseListener m_Listener;
	
	
	/*****************************************
	 * constructor
	 ****************************************/
	
	/// CONSTRUCTOR
	private NKPurchase(){
		
	}

	
	/*****************************************
	 * methods
	 ****************************************/
	
	 /**
	  * 初期化
	  * @param con コンテキスト
	  */
	public void init(Context con){
		
		// The context is kept so later asynchronous callbacks can load resource strings.
		m_Context     = con;
		String s      = NKConfig.base64EncodedPublicKey;
		
        NKTools.log("Creating IAB helper.");
		m_IabHelper   = new IabHelper(con, s);
		
		m_IabHelper.enableDebugLogging(false);
		
		NKTools.log("Starting setup.");
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		m_IabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Runs later, when setup completes. On failure the listener is told only if one is
			// already set, and the inventory is not queried.
			public void onIabSetupFinished(IabResult result) {
				
		        NKTools.log("Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					if ( m_Listener != null )
					{
						m_Listener.onComplain(m_Context.getResources().getString(R.string.Problem_setting_up_in_app_billing));
					}
					return;
				}
				
				// 在庫を問い合わせる
		        NKTools.log("Setup successful. Querying inventory.");
				
				try {
					IABqueryInventoryAsync();
					
				} catch (Exception e) {
					m_Listener.onComplain(e.getMessage());
				}
			}
		});
	}
	
	
	
    public void IABqueryInventoryAsync()
    {
    	// With no network the query is skipped silently. Passing true asks the helper to include
    	// product details in the inventory.
    	if (true == NKTools.isNetworkAvailable(m_Context))
    	{
    		m_IabHelper.queryInventoryAsync(true, m_GotInventoryListener);
    	}
    }

	
	
	/*****************************************
	 * IabHelper.handleActivityResultに返す
	 ****************************************/

	IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener
			= new IabHelper.OnIabPurchaseFinishedListener() {
		private String m_strSkuForAlreadyOwned = null;

		public void setSkuForAlreadyOwned(String strSku) {
			m_strSkuForAlreadyOwned = strSku;
		}
		
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        NKTools.log("Purchase finished: " + result + ", purchase: " + purchase);

	        if (result.isFailure()) {
	            // Every failure clears the current group id before the listener is told.
	            m_nEGIdOfCurrentIAB = -1;

	            // Response 7 shows a thank-you alert and then starts the download of the group
	            // stored in m_strSkuForAlreadyOwned, after which that field is cleared.
	            if (result.getResponse() == 7) {
					m_Listener.onAlert(
							m_Context.getResources().getString(R.string.Thank_you),
							m_Context.getResources().getString(R.string.YouAlreadyPurchased));
					m_Listener.onDoDownload(
							NKEGroups.getInstance().getGroup(m_strSkuForAlreadyOwned));
					m_strSkuForAlreadyOwned = null;
					
	            } else if ( result.getResponse() == -1005 ) // User cancel
				{
	            	m_Listener.onComplain(m_Context.getResources().getString(R.string.BILLING_RESPONSE_RESULT_USER_CANCELED));
				}
	            else
	            {
	            	m_Listener.onComplain(m_Context.getResources().getString(R.string.BILLING_RESPONSE_AuthFailed));
	            }

				return;

			} else if (!verifyDeveloperPayload(purchase)) {
				// A payload that does not match is reported the same way as an authentication
				// failure.
				m_nEGIdOfCurrentIAB = -1;
				m_Listener.onComplain(m_Context.getResources().getString(R.string.BILLING_RESPONSE_AuthFailed));
				return;
			}

	        NKTools.log("Purchase successful. : " + purchase.getSku());

	        // A SKU with no matching group is only logged, and the listener gets no callback.
	        if (NKEGroups.getInstance().getGroup(purchase.getSku()) != null) {

				NKTools.log(purchase.getSku() + " purchase finished.");
				
				// 支払処理
				addPaymentToNKServer(NKEGroups.getInstance().getGroup(purchase.getSku()).getEGId(),
						purchase.getOrderId());
	        }

		}
	};
	

	IabHelper.QueryInventoryFinishedListener m_GotInventoryListener
			= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			NKTools.log("onQueryInventoryFinished() >>> ");

			if (result.isFailure()) {
				// On failure NKEGroups is left as it was.
				m_Listener.onComplain(m_Context.getResources().getString(R.string.Failed_to_query_inventory));
				return;
			}
			NKTools.log("Query inventory was successful.");
			
			// 取得したインベントリでグループ一覧を更新する
			NKEGroups.getInstance().reload(inventory);
			
			NKTools.log("onQueryInventoryFinished() <<< ");
		}
	};

	
	
	
	/*****************************************
	 * listener
	 ****************************************/
	/// listener
	public interface onNKPurchaseListener {
		void onAlert(String strTitle,String strMessage);
		void onComplain(String strMessage);
		void onDoDownload(NKEGroup eg); /// アラート後に自動でダウンロード作業へ移行する
	}
	
	
	/*****************************************
	 * 
	 ****************************************/
	
	/**
	 * Listenerをセットする
	 * @param l listener
	 */
	public void setListener(onNKPurchaseListener l){
		NKTools.log(getClass()+"#setListener()");
		m_Listener = l;
	}

	/**
	 * 課金処理を行う
	 * @param act 親アクティビティ
	 * @param eg グループ
	 */
	public void onPurchase(Activity act,NKEGroup eg)
	{
		// The group id is stored before the flow starts so that later callbacks know which group
		// is being bought.
		m_nEGIdOfCurrentIAB = eg.getEGId();
		
		// nanoTime makes each payload differ between purchases; verifyDeveloperPayload compares it
		// to the payload returned with the purchase.
		m_Payload = String.valueOf(System.nanoTime());		
		
		// 20001 is the request code the helper will match when handleActivityResult is called.
		m_IabHelper.launchPurchaseFlow(act,
				eg.getEGPrId(),            // 商品ID
				20001,                     // リクエストコード
				m_PurchaseFinishedListener,// 購入終了リスナー
				m_Payload                  // 引き継ぎ情報
		);
	}
	
	
	/**
	 * 課金後の処理を行う
	 * @param nEGId EGID
	 * @param strOrderId オーダーID
	 * @return 常にtrue
	 */
	public boolean addPaymentToNKServer(int nEGId,String strOrderId){
		
	
		// Replaces the stored id with the group resolved from the purchased SKU.
		m_nEGIdOfCurrentIAB = nEGId;

		// No server request is made here: the download step runs at once with a null response, so
		// the method always returns true.
		onPostDone(null);
		
		return true;
	}
	
	
	/**
	 * 購入時に渡した添付情報と一致するかどうかを検証します。
	 * @param p 購入成功が渡される
	 * @return 正常:true、異常:false
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// An exact string match is required. On a mismatch the stored payload goes back to "-1".
		if ( m_Payload.equals(payload) )
		{
			return true;
		}
		else
		{
			m_Payload = "-1";
			return false;
		}
	}
	
	/**
	 * 処理完了
	 * @param res レスポンス
	 */
	public void onPostDone(String res){

		NKTools.log("onPostDone() >>> /payments/success");
		NKTools.log("listener : "+m_Listener);
		
		// Looks up the group by the stored id and then resets it to -1, the value used when no
		// purchase is in progress.
		m_Listener.onDoDownload(NKEGroups.getInstance().getGroup((int)m_nEGIdOfCurrentIAB));
		
		m_nEGIdOfCurrentIAB = -1;
	}

	
	/*****************************************
	 * ActivityResult
	 ****************************************/
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns the helper's answer, which tells whether it handled this activity result.
		return m_IabHelper.handleActivityResult(requestCode, resultCode, data);
	}

}
