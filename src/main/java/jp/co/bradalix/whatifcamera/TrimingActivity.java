/*
 * Lets the user crop a photo. It loads the shared photo bitmap, shows a scaled preview under a
 * TrimView overlay whose guide frame follows the chosen shape, and on Done maps the trim rect back
 * to bitmap pixels, crops it, rescales it to a fixed size and saves it to the path in the "output"
 * intent extra. m_bmpOrg and m_fScalePicToDisplay are shared state: rotation replaces the bitmap
 * and recomputes the scale, which setGuide and onDone then rely on.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class TrimingActivity extends Activity implements TrimView.onSizeChangedListener {
	Bitmap m_bmpOrg;
	TrimView m_tview;
	/**
	 * Preview pixels per bitmap pixel. setImageOnPreview sets it; setGuide multiplies by it and
	 * onDone divides by it.
	 */
	float m_fScalePicToDisplay;
	/**
	 * Sum of applied rotations, kept below 360 by subtracting 360 once it is reached.
	 */
	private float m_nDegree = 0;

	final float PORTRAIT_ASPECT = 3/4.0f;
	final float LANDSCAPE_ASPECT = 1.33f;
	/**
	 * Guide shape: 0 is portrait 3:4, 1 is square, 2 is landscape 4:3. The rotate and shape
	 * buttons in onClick set it, and setGuide reads it.
	 */
	private int m_nType = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trimmingview);

		System.gc();

		m_bmpOrg = NKPhoto.getInstance().getPhotoBitmap(getApplicationContext());
		m_tview = new TrimView(getApplicationContext(), this);
		((FrameLayout)findViewById(R.id.baseview)).addView(m_tview);

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Removing the listener lets Done run only once, so a second tap cannot crop and
                // save again.
                v.setOnClickListener(null);
                onDone();
            }
        });
	}

    @Override protected void onStart() {
        super.onStart();
    	NKApp.sendGAScreen(getLocalClassName());
    }

	private void onDone(){
		NKTools.log(getClass() + "#onDone() >>>");
		NKRect rect = m_tview.getTrimData();

		// convert the trim rect from view coordinates to original bitmap coordinates
		rect.setCenterX(rect.getCenterX() - findViewById(R.id.imgview).getLeft());
		rect.setCenterY(rect.getCenterY() - findViewById(R.id.imgview).getTop());
	    // The offsets are subtracted first because they are in view units, and only then is
	    // everything divided. For example, with a scale of 0.5, a rect 300 view pixels wide
	    // becomes 600 bitmap pixels.
	    rect.scale /= m_fScalePicToDisplay;
	    rect.setCenter(rect.getCenterX() / m_fScalePicToDisplay, rect.getCenterY() / m_fScalePicToDisplay);

		NKTools.log("trimmer ok = x" + (int)rect.getLeft() + ",y" + (int)rect.getTop() + " w" + (int)rect.getWidth() + "-h" + (int)rect.getHeight());
		NKTools.log("bitmap height = " + m_bmpOrg.getHeight());
		// Bitmap.createBitmap throws if the region runs past the bitmap's edge, so an overflowing
		// crop is pinned to the bottom or right edge it runs past instead.
		if(m_bmpOrg.getHeight() < rect.getTop() + (int)rect.getHeight()){
			rect.set(rect.getLeft(), m_bmpOrg.getHeight() - rect.getHeight(), rect.getWidth(), rect.getHeight());
		}
		if(m_bmpOrg.getWidth() < rect.getLeft() + (int)rect.getWidth()){
			rect.set(m_bmpOrg.getWidth() - rect.getWidth(), rect.getTop(), rect.getWidth(), rect.getHeight());
		}
		Bitmap temp = Bitmap.createBitmap(m_bmpOrg, (int)rect.getLeft(),(int) rect.getTop(), (int)rect.getWidth(), (int)rect.getHeight(), null, true);
		Bitmap res = null;
		// The output size follows the rect's aspect ratio: below 1 gives 642x856, above 1 gives
		// 856x642, and exactly 1 gives 640x640.
		if( rect.aspectRatio < 1.0f ){	// 縦をいじる
			res = Bitmap.createScaledBitmap(temp, 642, 856, true);
		}else if( rect.aspectRatio > 1.0f ){	// 横をいじる
			res = Bitmap.createScaledBitmap(temp, 856, 642, true);
		}else if( rect.aspectRatio == 1.0f ){
			res = Bitmap.createScaledBitmap(temp, 640, 640, true);
		}

		boolean bSaved = SDCardCtrl.saveOnExternalSD(getApplicationContext(), getIntent().getStringExtra("output"), res);

		m_tview.setVisibility(View.GONE);
		// A crop that could not be saved is not handed on.
		setResult(bSaved ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		NKTools.cleanupView(findViewById(R.id.trimmingview));
	}

    @Override
	protected void onResume()
    {
    	super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        // Passing 0 rebuilds the preview without rotating. baseview has a measured size only after
        // layout, so the scale is computed here rather than in onCreate. hasFocus is not checked,
        // so this also runs when focus is lost.
        setImageOnPreview(0);
        setGuide();
    }

    private void setImageOnPreview(int nDegree)
    {
        NKTools.log("setImageOnPreview() >>>");
        m_nDegree += (float)nDegree;
        if(m_nDegree >= 360){
            m_nDegree -= 360;
        }
        Matrix mtxR = new Matrix();
        mtxR.postRotate(nDegree);
        // The rotated copy replaces m_bmpOrg, so later crops and scales use the rotated picture.
        Bitmap bmR = Bitmap.createBitmap(m_bmpOrg, 0, 0, m_bmpOrg.getWidth(), m_bmpOrg.getHeight(), mtxR, true);
        m_bmpOrg = bmR;

        m_fScalePicToDisplay = calcScaleForAspectToFitOnBaseview();

        // 表示用ビットマップの生成
        NKTools.log("setImageOnPreview() >>> m_fScalePicToDisplay =" + m_fScalePicToDisplay);

        Matrix mtxS = new Matrix();
        mtxS.postScale(m_fScalePicToDisplay, m_fScalePicToDisplay);
        Bitmap bm = Bitmap.createBitmap(bmR, 0, 0, bmR.getWidth(), bmR.getHeight(), mtxS, true);

        ((ImageView)findViewById(R.id.imgview)).setImageBitmap(bm);

    }

    private float calcScaleForAspectToFitOnBaseview()
    {
        float wRaito = (float)findViewById(R.id.baseview).getWidth() / m_bmpOrg.getWidth();
        float hRaito = (float)findViewById(R.id.baseview).getHeight() / m_bmpOrg.getHeight();
        // The smaller ratio fits the whole picture inside baseview. For a 1080x1600 view and a
        // 3000x4000 bitmap, the ratios are 0.36 and 0.4, which gives 0.36 and a 1080x1440 preview.
        return Math.min(wRaito, hRaito);
    }

    private void setGuide()
    {
        NKTools.log(getClass() + "#setGuide() >>> m_fScalePicToDisplay=" + m_fScalePicToDisplay);
        int nPicW = (int)(m_bmpOrg.getWidth() * m_fScalePicToDisplay);
        int nPicH = (int)(m_bmpOrg.getHeight() * m_fScalePicToDisplay);

        NKTools.log("preview w=" + nPicW + " h=" + nPicH);

        float fPicAspect = (float)nPicW/nPicH;

        int nMaskWidth = 0;
        int nMaskHeight = 0;
        // Each case sizes the largest frame of the chosen shape that fits the preview. Case 0 with
        // a 1080x1440 preview has an aspect of 0.75, which is not below PORTRAIT_ASPECT, so the
        // mask is 1440 high and 1080 wide.
        switch(m_nType){
            case 0:
                if(fPicAspect < PORTRAIT_ASPECT){
                    nMaskWidth = nPicW;
                    nMaskHeight = nPicW * 4 / 3;
                }else{
                    nMaskHeight = nPicH;
                    nMaskWidth = nMaskHeight * 3 / 4;
                }
                break;
            case 1:
                // The side of the square is the shorter side of the preview.
                if(nPicW < nPicH){
                    nMaskWidth = nPicW;
                }else{
                    nMaskWidth = nPicH;
                }
                nMaskHeight = nMaskWidth;
                break;
            case 2:
                // For a 1080x1440 preview, the aspect of 0.75 is below 1.33, so the mask is 1080
                // wide and 810 high.
                if(fPicAspect < LANDSCAPE_ASPECT){
                    nMaskWidth = nPicW;
                    nMaskHeight = nPicW * 3 / 4;
                }else{
                    nMaskHeight = nPicH;
                    nMaskWidth = nPicH * 4 / 3;
                }
                break;
        }

        m_tview.setGuideSize(nMaskWidth, nMaskHeight);
    }

    /**
     * Every click clears the trim rects and redraws the guide, even for an unmatched id. Rotation
     * rebuilds the preview first, so setGuide sees the new scale and size.
     */
    public void onClick(View view){
        switch(view.getId()){
            case R.id.btn_rotate: {
                setImageOnPreview(90);
            }break;
            case R.id.btn_portrait: {
                m_nType = 0;
            }break;
            case R.id.btn_square: {
                m_nType = 1;
            }break;
            case R.id.btn_landscape: {
                m_nType = 2;
            }break;
            default:
                break;
        }

        m_tview.clearRects();
        setGuide();
        m_tview.invalidate();

    }

    @Override
    public void onSizeChanged(){
        NKTools.log(getClass() + "#onSizeChanged() >>>");
        m_tview.clearRects();
        setGuide();
        m_tview.invalidate();
    }
}
