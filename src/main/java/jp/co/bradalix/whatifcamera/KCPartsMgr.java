/*
 * Holds the editing state of one photo: a work bitmap sized by the photo's aspect, an optional
 * theme frame bitmap, and stamps kept by NKStampCtrl and drawn through NKStampViews. init must run
 * first, once the view has a nonzero width; it picks a random theme, loads the frame and paints
 * the photo into the work image. doFilter repaints and filters that image, FaceDetectStart turns
 * detected rectangles into stamps, and render draws work image, frame and stamps to the preview.
 * SmSave merges frame and stamps into the work bitmap and returns it, and release recycles the
 * bitmaps.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Random;

public class KCPartsMgr{

	private static final Random random = new Random();

	// View 
	private View m_ParentView;

	// workべース用Bitmap NKEffectEngine & NKStampCtrlはここに対してフィルタリングやスタンプを掛ける
	private Bitmap m_WorkImg			=	null;

	// フレーム用Bitmap
	private Bitmap m_FrameLayer		=	null;

	// スタンプ管理クラス 1枚のスタンプを管理する
	private NKStampViews m_StampLayer = null;
	
	// スタンプコントロールクラス すべてのスタンプを管理する
	protected NKStampCtrl m_StampCtrl = new NKStampCtrl();

	private Context m_Context = null;
	
	// 画像処理エンジン
	private NKEffectEngine m_EEngine;
	private NKFilterEngine m_FEngine;

	// 検出した座標を保存しておく
	private RectF[] m_DetectedRects			=	null;
	
	// current effect theme, -1 when none
	private int m_nETheme = -1;
	


	
	/**
	 * 初期化
	 */
	public void init(Context con, View view) {
		NKTools.log("KCPartsMgr#init() >>>");

		// Picks a theme from 0 to 5, so init never leaves the "none" value -1.
		m_nETheme = random.nextInt(6);

		m_Context = con;
		m_ParentView = view;

		// エンジンクラス生成
		m_EEngine = new NKEffectEngine();
		m_FEngine = new NKFilterEngine();

		// スタンプレイヤーの初期化
		m_StampLayer = new NKStampViews();
		m_StampLayer.init(con, this);
		
		m_StampCtrl.setCurrentStamp(m_Context, m_nETheme, NKConfig.nk_parts_rects.stamp0.ordinal());
		
		setFrameLayer();
		
		//output image size set 
		float fAspect = NKPhoto.getInstance().getAspect(m_Context);
		// Output sizes: portrait 642x856, landscape 856x642, square 640x640.
		if( fAspect < 1.0f ) m_WorkImg = Bitmap.createBitmap(642, 856, Bitmap.Config.ARGB_8888);
		else if( fAspect > 1.0f ) m_WorkImg = Bitmap.createBitmap(856, 642, Bitmap.Config.ARGB_8888);
		else m_WorkImg = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);

		//set scaling ratio num from SurfaceView w&h to Bitmap m_WorkImg w&h  
		float fScale = 1;
		// Maps preview pixels to work-image pixels by width; e.g. a portrait photo in a
		// 428-pixel-wide view gives 642/428 = 1.5.
		if(NKPhoto.getInstance().getAspect(m_Context) == 1.0f) fScale = 640.0f / (float)view.getWidth();
		else if(NKPhoto.getInstance().getAspect(m_Context) < 1.0f) fScale = 642.0f / (float)view.getWidth();
		else if(NKPhoto.getInstance().getAspect(m_Context) > 1.0f) fScale = 856.0f / (float)view.getWidth();
		m_StampLayer.setScaleRatioFromPreveiwToCGSize(fScale);

		// Must follow creating m_WorkImg, which it paints into.
		initWorkImg();

		NKTools.log("KCPartsMgr#init() <<< m_nETheme=" + m_nETheme);
	}

	private void initWorkImg() {
		// When the photo has been cleared, the new bitmap keeps its transparent pixels.
		if(NKPhoto.getInstance().isCleared() == false)
		{
			Canvas bmpCanvas = new Canvas(m_WorkImg);
			Matrix mat = new Matrix();
			
			//fill w/h of Work image with color before outer phto file data fit caclulatedly
			//to avoid the left and right margins become black when save image
			bmpCanvas.drawColor(Color.WHITE);
			// The identity matrix draws the photo unscaled at the top-left; any area it does not
			// cover stays white.
			bmpCanvas.drawBitmap(NKPhoto.getInstance().getPhotoBitmap(m_Context) , mat, null);
		}
	}
	/**
	 * filetypes @NKConfig.nk_FILTER
	 * @param nFilter
	 */
	public void doFilter(int nFilter) {
		// Repaints the unfiltered photo first, so filters do not stack: choosing filter 2 after
		// filter 1 filters the original.
		initWorkImg();
		if(nFilter != NKConfig.nk_FILTER.NONE.ordinal() )
		{
			NKTools.memoryInfo(m_Context,">> doOpencvNKFilter");
				m_FEngine.initObjects(m_WorkImg);
				m_FEngine.doOpencvNKFilter(nFilter);
			NKTools.memoryInfo(m_Context,"<< doOpencvNKFilter");
		}
	}


	public void FaceDetectStart(){
		NKTools.log("FaceDetectStart");
		// Detection runs on the current work image, including any filter already applied.
		m_EEngine.initObjects(m_Context, m_WorkImg);

		// FaceDetect & Calc Stampparts position.
		m_DetectedRects = m_EEngine.calcPartsPosition();

		// add stamps
		resetParts(m_DetectedRects);
	}

	public void onSmTouch(MotionEvent eventFromPreview){
		int x = (int)(eventFromPreview.getX());
		int y = (int)(eventFromPreview.getY());
		// Touches are ignored while no theme is set.
		if (m_nETheme != -1){
			m_StampLayer.onTouch(x, y, eventFromPreview.getAction());
		}
	}


	public int getEThemeNumber()
	{
		return m_nETheme;
	}


	/**
	 * 加工度合い設定
	 * res EffectStatus
	 */
	public void setETheme(int nETheme) {
		NKTools.log("setETheme() >>>");
			// Order matters: the frame and stamps are rebuilt for the new theme before the stamp
			// parts are reset for it.
			m_nETheme = nETheme;
			setFrameLayer();
			resetParts(m_DetectedRects);
			m_StampCtrl.resetStampParts( m_Context, nETheme );
	}

	private void setFrameLayer() {
		NKTools.log("m_nETheme:" + m_nETheme);
		// Recycles the old frame before loading, so callers must not keep references to it.
		if (m_FrameLayer != null){
			m_FrameLayer.recycle();
			m_FrameLayer = null;
		}
		if (m_nETheme != -1){
			String strEPartFName = "";
			if (NKPhoto.getInstance().getAspect(m_Context) == 1.0f) strEPartFName = NKTools.getEPartPosition(m_nETheme, "frame" ) + ".png";
			else if (NKPhoto.getInstance().getAspect(m_Context) < 1.0f) strEPartFName = NKTools.getEPartPosition(m_nETheme, "frame_portrait" ) + ".png";
			else if (NKPhoto.getInstance().getAspect(m_Context) > 1.0f) strEPartFName = NKTools.getEPartPosition(m_nETheme, "frame_landscape" ) + ".png";
			// A missing frame file leaves m_FrameLayer null, and no frame is drawn.
			File file = new File(SDCardCtrl.EGroupsImgsDir + strEPartFName);
			if (file.exists()) m_FrameLayer = NKBitmapFactory.getBitmap(m_Context, Uri.fromFile(file),
					Bitmap.Config.ARGB_8888, 1);
		}
	}


	/**
	 * release all member resources.
	 */
	public void release(){
		NKTools.log("KCPartsMgr relese");
		if (m_WorkImg != null){
			m_WorkImg.recycle();
			m_WorkImg = null;
		}
		if (m_FrameLayer != null){
			m_FrameLayer.recycle();
			m_FrameLayer = null;
		}
		if (m_StampLayer != null){
			m_StampLayer = null;
		}
		if (m_StampCtrl != null) {
			m_StampCtrl.removeAll();
			m_StampCtrl.release();
		}
	}

	/**
	 * drowing PartsMGR's image   
	 * @param canvas:rendering canvas
	 * @param nViewWidth:glsurfaceview width
	 * @param nViewHeight:glsurfaceview height
	 */
	public void render(Canvas canvas, int nViewWidth,int nViewHeight){
		if (m_WorkImg != null) {
			// workImgをViewの領域に描画
			Rect src = new Rect(0, 0, m_WorkImg.getWidth(), m_WorkImg.getHeight());
			// The work image is stretched to the parent view's size, while the frame uses the size
			// passed in.
			RectF dst = new RectF(0.0f, 0.0f,m_ParentView.getWidth(), m_ParentView.getHeight());
			
			canvas.drawBitmap(m_WorkImg,src,dst, null);
		}
		if(m_FrameLayer != null){
			Rect src = new Rect(0, 0, m_FrameLayer.getWidth(), m_FrameLayer.getHeight());
			RectF dst = new RectF(0.0f, 0.0f,nViewWidth, nViewHeight);
			canvas.drawBitmap(m_FrameLayer, src, dst, null);
		}
        //Canvas and preview info to draw
        if(m_StampLayer != null){
        	m_StampLayer.render(canvas);
        }
	}

	/**
	 * Writes the frame and stamps permanently into m_WorkImg and returns that same bitmap, which
	 * release later recycles; doFilter or initWorkImg paints over it again.
	 */
	public Bitmap SmSave()
	{
		//キャンバスにworkとスタンプしたものをマージさせる
		Canvas bmpCanvas = new Canvas(m_WorkImg);
		NKTools.log("smsave w=" + bmpCanvas.getWidth());
		NKTools.log("smsave h=" + bmpCanvas.getHeight());
		if (NKPhoto.getInstance().getPhoto() != null){
			Matrix mat = new Matrix();
			bmpCanvas.drawBitmap(m_WorkImg, mat, null);
		}
		if (m_FrameLayer != null){
			Rect src = new Rect(0, 0, m_FrameLayer.getWidth(), m_FrameLayer.getHeight());
			// The frame is stretched to the full work-image size.
			RectF dst = new RectF(0.0f, 0.0f,bmpCanvas.getWidth(), bmpCanvas.getHeight());
			
			bmpCanvas.drawBitmap(m_FrameLayer,src,dst, null);
		}

        //Canvas to draw
        if(m_StampLayer != null){
        	//alway hiding selection circule & frame
        	m_StampLayer.offMoving();
            for ( int i = 0; i < m_StampCtrl.howmanystamps(); i++ )
            {
            	// Stamps render at scale 1.0 straight onto the work-size canvas.
            	m_StampCtrl.getStamp(i).render( bmpCanvas, m_Context, 1.0f, false );
            }
        }
        return m_WorkImg;

	}
	
	/* Stamp制御部分 */
	private void resetParts(RectF[] rects)
	{
		NKTools.log("resetParts");
		// Existing stamps are always cleared, even when no rectangles are given.
		m_StampCtrl.removeAll();
		if (rects == null) return;
		// Expects at least 14 rectangles; those with zero width are skipped.
		for (int i = 0; i < 14; i++) {
			if (rects[i].width() != 0){
				int nStamp = 0;
				// Indices before stamp0 alternate between head0 and the next kind; later ones
				// cycle through three stamp kinds, so i % 3 == 1 gives stamp0 + 1.
				if (i < NKConfig.nk_parts_rects.stamp0.ordinal()) nStamp = NKConfig.nk_parts_rects.head0.ordinal() + (i % 2);
				else nStamp = NKConfig.nk_parts_rects.stamp0.ordinal() + (i % 3);
				
				// Sets the kind before addStamp, which uses the current kind.
				m_StampCtrl.setCurrentStamp( m_Context, m_nETheme, nStamp );
				
				m_StampCtrl.addStamp(rects[i]);
			}
		}
	}
	
	/**
	 * hide/show Frame
	 * 
	 */
	public void switchFrameVisibility() {
		// Hiding recycles the frame; showing reloads it from the file each time.
		if (m_FrameLayer != null)
		{
			m_FrameLayer.recycle();
			m_FrameLayer = null;
		}
		else
		{
			setFrameLayer();
		}
	}


}
