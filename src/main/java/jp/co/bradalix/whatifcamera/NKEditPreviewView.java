/*
 * Shows the editable photo by handing drawing, touches, filters, effect themes and saving to a
 * KCPartsMgr. init must run before the view is laid out, because it creates the manager and a
 * short sound that onSizeChanged uses to initialise the manager against this view, start face
 * detection and play the sound. Each change made through the public methods is followed by
 * invalidate so onDraw renders again. release frees the sound and the manager.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

public class NKEditPreviewView extends View
{
	private KCPartsMgr  m_KcPartsManager;
	private Context 	m_Con;
	private MediaPlayer  	m_FaceDetectSound = null;

	public NKEditPreviewView(Context context,AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void init(Context con)
	{
		m_KcPartsManager = new KCPartsMgr();
		m_Con = con;
		m_FaceDetectSound = MediaPlayer.create(m_Con, R.raw.tink);
	    try
		{
			m_FaceDetectSound.prepare();
		}
		catch (IllegalStateException e)
		{
			NKTools.log(e.toString());
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	public void doFilter(int nFilter)
	{
		m_KcPartsManager.doFilter(nFilter);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		NKTools.log(String.valueOf(getWidth()));
		NKTools.log(String.valueOf(getHeight()));

		NKTools.log(String.valueOf(canvas.getWidth()));
		NKTools.log(String.valueOf(canvas.getHeight()));

		// onDraw can run before init, when no manager exists yet.
		if(m_KcPartsManager != null ){
		m_KcPartsManager.render(canvas,getWidth(),getHeight());
		}
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		NKTools.log("NKEditPreviewView#onTouchEvent X:"+event.getX()+",Y:"+event.getY()
				   + " width = "+getWidth()+" height = "+getHeight());

		// Touches outside the view's bounds are ignored, but true is still returned so the view
		// keeps getting the rest of the gesture.
		if(!(event.getX() < 0 || event.getY() < 0
			|| event.getX() > getWidth() || event.getY()> getHeight())){
			m_KcPartsManager.onSmTouch(event);
			invalidate();
		}
		return true;
	}


	/**
	 * Runs on every size change, so a resize initialises the manager again and restarts detection;
	 * the sound starts only if it is not already playing.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		NKTools.log("onSizeChanged >>> ");
		m_KcPartsManager.init(m_Con,this);
		m_KcPartsManager.FaceDetectStart();
		if(!m_FaceDetectSound.isPlaying())
		m_FaceDetectSound.start();
	}

	/**
	 * Returns the composed image that the edit screen saves.
	 */
	public Bitmap  getBitmap()
	{
		return m_KcPartsManager.SmSave();
	}

	public void setETheme(int nETheme)
	{
		NKTools.log("nETheme ="+nETheme);
		m_KcPartsManager.setETheme(nETheme);
		invalidate();
	}

	public void release()
	{
		if(m_FaceDetectSound != null ){
			m_FaceDetectSound.stop();
			m_FaceDetectSound.release();
		}
		m_KcPartsManager.release();
	}
	public void switchFrameVisibility()
	{
		m_KcPartsManager.switchFrameVisibility();
		invalidate();
	}
}
