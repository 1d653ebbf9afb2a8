/*
 * Shows one group looked up by the id in the intent and loads its icon from the server. On every
 * resume it redraws the texts and the download button from the group's own state. Clicks go to
 * NKPurchase with this activity as listener, whose callbacks onDoDownload, onComplain and onAlert
 * come back here. A purchase result that arrives through onActivityResult is passed on to
 * NKPurchase.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Detail of one group (extra "NKEGroupId"): icon, title, detail, licenser, copyright id and price.
 * Its button gets the group the way the shop's download button does.
 */
public class EGroupDetailActivity extends Activity implements View.OnClickListener, NKPurchase.onNKPurchaseListener {
	private int m_nEGId = -1;
	private NKEGroup m_EGroup = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.egroupdetail);

		// -1 when the extra is missing; the lookup may then give null, and onResume only draws
		// when a group is known.
		m_nEGId = getIntent().getIntExtra("NKEGroupId", -1);
		m_EGroup = NKEGroups.getInstance().getGroup(m_nEGId);
		NKTools.log(getLocalClassName() + "#onCreate() nEGId = " + m_nEGId);

		findViewById(R.id.egdetail_download).setOnClickListener(this);
		// The icon file is named by the position NKTools.getEGIconPosition gives for the id, not
		// by the id itself.
		NKTools.ImageOperations(this,
				"http://assets.example/egroups/parts/" + String.valueOf(NKTools.getEGIconPosition(m_nEGId)) + ".png",
				(ImageView) findViewById(R.id.egdetail_icon));
	}

	@Override
	protected void onStart() {
		super.onStart();
		NKApp.sendGAScreen(getLocalClassName());
	}

	/**
	 * The texts and the button are set again on every resume, so a group bought or downloaded
	 * meanwhile shows its new state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A failed lookup keeps the group from onCreate rather than clearing it.
		NKEGroup eg = NKEGroups.getInstance().getGroup(m_nEGId);
		if (eg != null) {
			m_EGroup = eg;
		}
		if (m_EGroup != null) {
			showEGroup();
		}
	}

	private void showEGroup() {
		((TextView) findViewById(R.id.egdetail_title)).setText(m_EGroup.getEGTitle());
		((TextView) findViewById(R.id.egdetail_detail)).setText(m_EGroup.getEGDetail());
		((TextView) findViewById(R.id.egdetail_licenser)).setText(m_EGroup.getLicenser());
		((TextView) findViewById(R.id.egdetail_copyright)).setText(m_EGroup.getCopylightId());
		TextView price = (TextView) findViewById(R.id.egdetail_price);
		price.setText(m_EGroup.getEGPrice());

		// the button depends on the own state, as in the shop cell
		ImageButton download_btn = (ImageButton) findViewById(R.id.egdetail_download);
		// The own state is stored as text holding an nk_OWNSTATE ordinal, so "1" means DL; a
		// non-numeric value throws NumberFormatException here.
		int nOwnState = Integer.parseInt(m_EGroup.getOwnState());
		if (NKConfig.nk_OWNSTATE.valueOf("OWN").ordinal() == nOwnState) {
			// An owned group shows the already-downloaded text in place of its price, with no
			// button.
			price.setText(R.string.already_downloaded);
			download_btn.setVisibility(View.INVISIBLE);
		} else if (NKConfig.nk_OWNSTATE.valueOf("DL").ordinal() == nOwnState) {
			download_btn.setVisibility(View.VISIBLE);
			download_btn.setImageResource(R.drawable.eg_cell_btn2);
		} else if (NKConfig.nk_OWNSTATE.valueOf("PAYBYTICKET").ordinal() == nOwnState) {
			download_btn.setVisibility(View.INVISIBLE);
		} else {
			// BUY and any unknown ordinal end up here, showing the first button image.
			download_btn.setVisibility(View.VISIBLE);
			download_btn.setImageResource(R.drawable.eg_cell_btn1);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.egdetail_download) {
			// same as NKShopViewActivity.pushedPurchaseOrDownloadBtn
			NKPurchase.getInstance().setListener(this);
			// The listener set just above makes NKPurchase's callbacks come back to this activity;
			// paid groups go through billing.
			if (m_EGroup.isNeedBuy()) {
				NKPurchase.getInstance().onPurchase(this, m_EGroup);
			} else {
				// Free groups skip billing and are recorded on the server under "nk.free.<group
				// id>.<installation id>", for example "nk.free.21.<uuid>".
				NKPurchase.getInstance().addPaymentToNKServer(m_EGroup.getEGId(), "nk.free." + m_EGroup.getEGId() + "." + Installation.id());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NKTools.log(getClass() + "#onActivityResult() >>> requestCode:" + requestCode + " resultCode:" + resultCode);
		// Only this request code goes to NKPurchase; other results are ignored and super is not
		// called.
		if (requestCode == 20001) {
			if (NKPurchase.getInstance().handleActivityResult(requestCode, resultCode, data)) {
				NKTools.log("onActivityResult handled by IABUtil.");
			}
		}
	}

	@Override
	public void onDoDownload(NKEGroup eg) {
		NKTools.log(getLocalClassName() + "#onDoDownload() ");
		// A null group is ignored; otherwise the download runs by group id.
		if (eg != null) {
			NKTools.doDownload(this, eg.getEGId());
		}
	}

	@Override
	public void onComplain(String strMsg) {
		NKTools.complain(this, strMsg);
	}

	@Override
	public void onAlert(String strTitle, String strMsg) {
		NKTools.alert(this, strTitle, strMsg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the click listener and recycles the icon bitmap so the views of the destroyed
		// activity release their references and memory.
		findViewById(R.id.egdetail_download).setOnClickListener(null);
		NKTools.RecycleImageView((ImageView) findViewById(R.id.egdetail_icon));
		NKTools.cleanupView(findViewById(R.id.egroupdetail));
	}
}
