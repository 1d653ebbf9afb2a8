/*
 * Shows the login-bonus image for the day number passed in the intent, and asks the user to tap. A
 * touch anywhere on the layout finishes with RESULT_OK, and a click finishes with RESULT_CANCELED.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class NKLoginBonusActivity extends Activity implements View.OnClickListener, View.OnTouchListener{

	
	private int m_nDay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nkloginbonus);

		// A missing extra gives -1, which selects the "login0" image.
		m_nDay = this.getIntent().getIntExtra("nLoginBonus", -1);
		
		findViewById(R.id.nkloginbonus).setOnTouchListener(this);
		
		setImage();
		
		NKTools.alert(
				this,
				getString(R.string.YouGetTodayBonus),
				getString(R.string.LetTapAndDownloadBonus));
		
	}
	
	private void setImage() {
		
		String strLangPart = "";
		if (NKTools.getLocale().startsWith("ja")) {
			strLangPart = "_ja";
		}
		
		ImageView iv = (ImageView)findViewById(R.id.logindialog);
		// Day 2 in a Japanese locale builds "login_ja3"; if no such drawable exists, getIdentifier
		// returns 0.
		String strName = "login" + strLangPart + (m_nDay+1);
		int imageResId = getResources().getIdentifier(strName, "drawable", getPackageName());
		iv.setImageResource(imageResId);
	}

	@Override
	public void onClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		setResult(RESULT_OK);
		finish();
		// The activity is already finishing, so returning false only lets other handlers see the
		// event.
		return false;
	}

}
