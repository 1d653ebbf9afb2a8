/*
 * Runs the photo edit screen. onCreate builds three rows of square icons (filters, effects, owned
 * effect groups) and the cancel/done buttons around an NKEditPreviewView sized to the photo's
 * aspect, then splits the leftover screen height between two spacer views. Icon taps reach the
 * preview through the three listener fields, which read each icon's integer tag, and picking a
 * group rebuilds the effect row. Done saves the preview bitmap and finishes with a result code,
 * while cancel and back ask first and clear NKPhoto. onDestroy detaches the listeners and releases
 * every icon bitmap and the preview.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

public class NKEditActivity extends Activity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.nkedit);
		setUI();

	}
	@Override
	protected void onStart()
	{
		super.onStart();
		NKApp.sendGAScreen(getLocalClassName());
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		NKTools.log("NKEditActivity onResume");
		NKTools.memoryInfo(this, NKConfig.TAG);
	}

	/**
	 * The rows are sized first because their heights (icon side plus 12 px of margin) feed the
	 * leftover-space sum. For example, on a 720x1280 screen, three 132 px rows and a 480 px
	 * preview for aspect 1.5 leave 404 px, so each spacer gets 202.
	 */
	private void setUI()
	{
		int nFbtnsHeight = setFilterBtns();
		int nEbtnsHeight = setEffectBtns();
		setBtns(nFbtnsHeight);
		int nIpvHeight = setPreviewImgView();
		int nFooterHeight = setEGBtns();

		DisplayMetrics mt = NKTools.getMetrics(this);
		int nSpace = mt.heightPixels - (nFooterHeight+nIpvHeight + nFbtnsHeight+nEbtnsHeight);
		setSpaces(nSpace);
	}

	/**
	 * Fits the preview to the screen width. A portrait photo (aspect below 1) gets the screen
	 * width as its height and a scaled-down width, so aspect 0.75 on a 720 px screen gives
	 * 540x720, while aspect 1.5 gives 720x480. The height is returned for the space sum.
	 */
	private int setPreviewImgView()
	{
		NKTools.log(getClass()+"#setPreviewImgView >>>");

		int nHeight, nWidth;
		DisplayMetrics mt = NKTools.getMetrics(this);
		if(NKPhoto.getInstance().getAspect(getApplicationContext()) < 1 ){
			nHeight = mt.widthPixels;
			nWidth = (int)((float)nHeight * NKPhoto.getInstance().getAspect(getApplicationContext()));
		}else{
			nWidth = mt.widthPixels;
			nHeight = (int)((float)nWidth / NKPhoto.getInstance().getAspect(getApplicationContext()));
		}

		// The preview gets its size and then init before the first layout pass, because its
		// onSizeChanged uses the objects that init creates.
		FrameLayout.LayoutParams	params = new FrameLayout.LayoutParams(nWidth , nHeight );
		params.gravity = Gravity.CENTER;
		((NKEditPreviewView)findViewById(R.id.nkedit_preview)).setLayoutParams(params);
		((NKEditPreviewView)findViewById(R.id.nkedit_preview)).init(getApplicationContext());
		return nHeight;
	}

	/**
	 * Wires the fixed filter icons with ids edit_ficn0 up to the filter count. Each icon gets its
	 * index as a tag, which m_ficnListener passes to doFilter. Icons are width/6 with 6 px margins
	 * on every side, so the row is nSize+12 tall.
	 */
	private int setFilterBtns()
	{
		DisplayMetrics mt = NKTools.getMetrics(this);
		int nSize = (int)((float)mt.widthPixels/6);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(nSize, nSize);
		lp.setMargins(6, 6, 6, 6);

		for(int n = 0;n < NKConfig.nk_FILTER.COUNT.ordinal();n++){
			int nResId = getResources().getIdentifier("edit_ficn"+n, "id",
											getPackageName());
			ImageView iv = (ImageView) findViewById(nResId);
			iv.setOnClickListener(m_ficnListener);
			iv.setTag(n);
			iv.setLayoutParams(lp);
		}

		return nSize+12;
	}

	/**
	 * Rebuilds the effect row from scratch so it can run again when the group changes. Old icons
	 * are released first, then slots 0 to 11 get an icon only where that slot's icon file exists
	 * on storage, each tagged with its slot number for m_eicnListener.
	 */
	private int setEffectBtns()
	{
		 cleanEIconList();
		 LinearLayout ll = (LinearLayout)findViewById(R.id.edit_eicons_list);

		DisplayMetrics mt = NKTools.getMetrics(this);
		int nSize = (int)((float)mt.widthPixels/6);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(nSize, nSize);
		lp.setMargins(6, 6, 6, 6);

		for(int n = 0; n < 12;n++){
				String strEIconPath = NKTools.getEPartPosition(n, "icon")+".png";
				File file = new File(SDCardCtrl.EGroupsImgsDir + strEIconPath );
				if(file.exists()){
					ImageView iv = new ImageView(getApplicationContext());
					iv.setLayoutParams(lp);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					iv.setImageBitmap(NKBitmapFactory.getBitmap(this, Uri.fromFile(file), Bitmap.Config.ARGB_8888,1));
					iv.setOnClickListener(m_eicnListener);
					iv.setTag(n);
					ll.addView(iv);
				}
		}
		// A last icon tagged -1 with the base drawable is always appended, so the row is never
		// empty even when no slot file exists; tapping it passes -1 to setETheme.
		setEmptyEIcon(ll, lp);

		return nSize+12;
	}

	/**
	 * Adds one icon per owned effect group whose icon file exists, tagged with the group id for
	 * m_egicnListener and cleanEGIconList. Unlike the effect row it does not clear the row first,
	 * so callers run cleanEGIconList before calling it again.
	 */
	private int setEGBtns()
	{
		NKTools.log("setEGBtns");
		LinearLayout ll = (LinearLayout)findViewById(R.id.edit_egicons_list);

		DisplayMetrics mt = NKTools.getMetrics(this);
		int nIcnSize = (int)((float)mt.widthPixels/6);
		int nHeight = nIcnSize + 12;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(nIcnSize, nIcnSize);
		lp.setMargins(6, 6, 6, 6);

		for(NKEGroup eg:NKEGroups.getInstance().getGroups(NKConfig.nk_GETEGROUPS.OWN.ordinal())){
			String strEIconPath = NKTools.getEGIconPosition(eg.getEGId())+".png";
			File file = new File(SDCardCtrl.EGroupsImgsDir + strEIconPath);
			if(file.exists()){
				ImageView iv = new ImageView(getApplicationContext());
				iv.setLayoutParams(lp);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageBitmap(NKBitmapFactory.getBitmap(this, Uri.fromFile(file), Bitmap.Config.ARGB_8888,1));
				iv.setOnClickListener(m_egicnListener);
				iv.setTag(eg.getEGId());
				ll.addView(iv);
			}
		}

		return nHeight;
	}

	private void setEmptyEIcon(LinearLayout ll,LinearLayout.LayoutParams lp)
	{
		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new ViewGroup.LayoutParams(0,0));
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.egicon_base));
		iv.setOnClickListener(m_eicnListener);
		iv.setLayoutParams(lp);
		iv.setTag(-1);
		ll.addView(iv);
	}

	/**
	 * Cancel and done take the filter row's height so they line up with it, while the frame button
	 * keeps its layout size.
	 */
	private int setBtns(int nFbtnsHeight)
	{
		int nSize = nFbtnsHeight;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,nSize);
		findViewById(R.id.edit_cancel).setOnClickListener(this);
		findViewById(R.id.edit_cancel).setLayoutParams(lp);
		findViewById(R.id.edit_done).setOnClickListener(this);
		findViewById(R.id.edit_done).setLayoutParams(lp);
		findViewById(R.id.nkedit_framebtn).setOnClickListener(this);
		return nSize;
	}

	/**
	 * A zero or negative leftover (content taller than the screen) leaves the spacers at their
	 * layout sizes. Otherwise edit_space0 and edit_space1 each get half, with integer division
	 * dropping an odd pixel.
	 */
	private void setSpaces(int nSpace)
	{
		NKTools.log("setSpace :"+nSpace);
		if(nSpace>0){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, nSpace/2);
			for(int n =0;n < 2;n++){
				int nResId = getResources().getIdentifier("edit_space"+n, "id",
						getPackageName());
				View v = findViewById(nResId);
				v.setLayoutParams(lp);
			}
		}
	}
	/**
	 * Writes the rendered preview to external storage under a millisecond-timestamp name. On
	 * success it points NKPhoto at the new file with state edited. A toast reports either outcome,
	 * and the returned boolean drives onClick.
	 */
	private boolean saveImg()
	{
		NKTools.log("SaveImg");
		String strSaveImageFName = System.currentTimeMillis()+".jpg";
		if(SDCardCtrl.saveOnExternalSD(getApplicationContext(), strSaveImageFName,
										((NKEditPreviewView)findViewById(R.id.nkedit_preview)).getBitmap())){
			NKPhoto.getInstance().setPhoto(SDCardCtrl.NKAlbumDir+"/"+strSaveImageFName,
										   NKConfig.nkphoto_states.edited.ordinal());
			NKTools.showToast(this,getResources().getString(R.string.Saved));
			return true;
		}else{
			NKTools.showToast(this,getResources().getString(R.string.Unable_to_save));
			return false;
		}
	}
	@Override
	public void onClick(View v)
	{
		NKTools.log("onclick:"+v.getTag());
		switch(v.getId()){
		case R.id.edit_cancel:
			showEndDialog();
		break;
		case R.id.edit_done:
			// A failed save keeps the edit open.
			if(saveImg()){
				setResult(112);
				finish();
			}
		break;
		case R.id.nkedit_framebtn:
			((NKEditPreviewView)findViewById(R.id.nkedit_preview)).switchFrameVisibility();
		break;
		default:
		break;
		}
	}


	/**
	 * Releases the bitmaps of effect icons tagged 0 to 11; removeAllViews then also drops the -1
	 * placeholder, leaving an empty row for setEffectBtns.
	 */
	private void cleanEIconList()
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.edit_eicons_list);
		for(int nTag = 0; nTag < 12;nTag++){
			if(ll.findViewWithTag(nTag) != null ){
				NKTools.releaseImageView((ImageView)ll.findViewWithTag(nTag));
			}
		}
		ll.removeAllViews();
	}

	/**
	 * Finds icons by the owned group ids, so it must run while NKEGroups still lists the groups
	 * that built the row.
	 */
	private void cleanEGIconList()
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.edit_egicons_list);
		for(NKEGroup eg:NKEGroups.getInstance().getGroups(NKConfig.nk_GETEGROUPS.OWN.ordinal())){
			if(ll.findViewWithTag(eg.getEGId()) != null ){
				ll.findViewWithTag(eg.getEGId()).setOnClickListener(null);
				NKTools.releaseImageView((ImageView)ll.findViewWithTag(eg.getEGId()));
			}
		}

		ll.removeAllViews();
	}



	/**
	 * Opens the shop with request code 121, whose answer onActivityResult handles.
	 */
	public void onClickShop(View view)
	{
		Intent i = new Intent(this,NKShopViewActivity.class);
		startActivityForResult(i, 121);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		NKTools.log(getClass() + "#onActivityResult() >>>");
		// The shop may return a group id under "showegdetail". A value of -1 means none; any other
		// id closes this screen and forwards the id.
		if(requestCode == 121){
			if(data != null ){
			int nEGId = data.getIntExtra("showegdetail",-1);
				if(nEGId != -1 ){
				showEGDetailView(nEGId);
				}
			}
		}
		// Runs for every returned request. When the owned group count differs from the icons
		// shown, the row is rebuilt. Because an icon is only added when its file exists, a missing
		// file also makes the counts differ.
		if(NKEGroups.getInstance().getGroups(NKConfig.nk_GETEGROUPS.OWN.ordinal()).size()
			!= ((LinearLayout)findViewById(R.id.edit_egicons_list)).getChildCount() ){
			NKTools.log("reload EGBtns");
			cleanEGIconList();
			setEGBtns();
		}
	}

	/**
	 * Reuses the launching intent, so the caller gets its original extras plus the group id with
	 * RESULT_OK before this activity finishes.
	 */
	public void showEGDetailView(int nEGId)
	{
		Intent i = getIntent();
		i.putExtra("showegdetail", nEGId);
		setResult(RESULT_OK,i);
		finish();
	}
	/**
	 * Back is consumed (returns true) and shows the same confirm dialog as cancel; other keys get
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				showEndDialog();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	  }

	private void showEndDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.DoYouWantToCloseEdit));
		alertDialogBuilder.setItems(R.array.ENDOpts, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			     // Item 0 of R.array.ENDOpts discards the edit: result 113, NKPhoto cleared,
			     // screen closed. Item 1 only dismisses, and an outside tap cancels because the
			     // dialog is cancelable.
			     if(which == 0){
			    	 dialog.dismiss();
			    	 setResult(113);
			    	 NKPhoto.getInstance().clear();
			    	 finish();
				  }else if(which == 1){
					  dialog.dismiss();
				  }
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Detaches listeners and frees bitmaps so the view tree holds no icon images once the screen
	 * is gone. The preview's release stops its sound and frees its parts manager. cleanEGIconList
	 * runs while the rows still hold their tagged icons, before cleanupView.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		findViewById(R.id.edit_cancel).setOnClickListener(null);
		findViewById(R.id.edit_done).setOnClickListener(null);
		findViewById(R.id.nkedit_framebtn).setOnClickListener(null);
		((NKEditPreviewView)findViewById(R.id.nkedit_preview)).release();

		for(int i=0;i < NKConfig.nk_FILTER.COUNT.ordinal();i++){
			int nResId = getResources().getIdentifier("edit_ficn"+i, "id",
										getPackageName());
			NKTools.releaseImageView((ImageView)findViewById(nResId));
		}

		cleanEIconList();
		cleanEGIconList();

		NKTools.releaseImageView((ImageView)findViewById(R.id.edit_cancel));
		NKTools.releaseImageView((ImageView)findViewById(R.id.edit_done));
		m_eicnListener = null;
		m_ficnListener = null;

		NKTools.cleanupView(findViewById(R.id.nkedit));
		System.gc();
	}

	/**
	 * Selecting a group stores its id in NKPhoto, resets the preview to effect theme 0 and
	 * rebuilds the effect row. The Integer tag is turned back into an int through toString and
	 * parseInt.
	 */
	private android.view.View.OnClickListener m_egicnListener = new android.view.View.OnClickListener()
	{
		public void onClick(View v)
		{
			NKPhoto.getInstance().setEGroupId(Integer.parseInt(v.getTag().toString()));
			((NKEditPreviewView)findViewById(R.id.nkedit_preview)).setETheme(0);
			setEffectBtns();
		}
	};

	/**
	 * The tag (a slot from 0 to 11, or -1 for the placeholder) becomes the theme index.
	 */
	private android.view.View.OnClickListener m_eicnListener = new android.view.View.OnClickListener()
	{
		public void onClick(View v)
		{
			((NKEditPreviewView)findViewById(R.id.nkedit_preview)).setETheme(Integer.parseInt(v.getTag().toString()));
		}
	};

	/**
	 * The tag is the filter index, from 0 up to the filter count minus one.
	 */
	private android.view.View.OnClickListener m_ficnListener = new android.view.View.OnClickListener()
	{
		public void onClick(View v)
		{
			((NKEditPreviewView)findViewById(R.id.nkedit_preview)).doFilter(Integer.parseInt(v.getTag().toString()));
		}
	};

}
