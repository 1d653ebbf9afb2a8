/*
 * Lets the user drag a fixed-size crop box over a picture. The owner sets the size through
 * setGuideSize once the view has dimensions, which onSizeChangedListener reports, and reads the
 * final box with getTrimData. Each move shifts the box by the finger's offset since the last
 * event, clamped to the view. Every move redraws the dimmed surround and a white frame.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crop guide laid over the picture of TrimingActivity. The guide starts centred, is dragged
 * inside the view, and everything outside it is dimmed.
 */
public class TrimView extends View {

	public interface onSizeChangedListener {
		void onSizeChanged();
	}

	private onSizeChangedListener m_Listener;
	/** The guide in view coordinates. */
	private NKRect m_Guide = new NKRect(0, 0, 0, 0);
	private float m_fLastX;
	private float m_fLastY;
	private Paint m_DimPaint = new Paint();
	private Paint m_FramePaint = new Paint();

	public TrimView(Context context, onSizeChangedListener listener) {
		super(context);
		m_Listener = listener;
		m_Guide.clear();
		// Alpha 160 of 255 dims the outside while leaving the picture visible.
		m_DimPaint.setColor(Color.argb(160, 0, 0, 0));
		m_DimPaint.setStyle(Paint.Style.FILL);
		m_FramePaint.setColor(Color.WHITE);
		m_FramePaint.setStyle(Paint.Style.STROKE);
		m_FramePaint.setStrokeWidth(3.0f);
	}

	/** Sets the guide to the given size, centred in the view. */
	public void setGuideSize(int nWidth, int nHeight) {
		NKTools.log("TrimView#setGuideSize " + nWidth + "x" + nHeight);
		// This uses the view's current size, so it must run after layout; before that, width and
		// height are 0 and the box is placed off-centre.
		m_Guide.set((getWidth() - nWidth) / 2.0f, (getHeight() - nHeight) / 2.0f, nWidth, nHeight);
	}

	/** @return a copy of the guide rect in view coordinates */
	public NKRect getTrimData() {
		return new NKRect(m_Guide.getLeft(), m_Guide.getTop(), m_Guide.getWidth(), m_Guide.getHeight());
	}

	/** Drops the guide the user has moved. */
	public void clearRects() {
		m_Guide.clear();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (m_Listener != null) {
			m_Listener.onSizeChanged();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_fLastX = event.getX();
				m_fLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Offsets are relative to the previous event, so the box follows the finger
				// wherever the drag began, even outside the box.
				moveGuide(event.getX() - m_fLastX, event.getY() - m_fLastY);
				m_fLastX = event.getX();
				m_fLastY = event.getY();
				invalidate();
				break;
			default:
				break;
		}
		// Returning true keeps this view receiving the MOVE events after DOWN.
		return true;
	}

	/** Moves the guide by the given offset, keeping it inside the view. */
	private void moveGuide(float dx, float dy) {
		// For a view 1000 wide and a box 600 wide at left 350, dx +100 gives min(450, 400) = 400,
		// which keeps the right edge at 1000.
		float fLeft = Math.max(0, Math.min(m_Guide.getLeft() + dx, getWidth() - m_Guide.getWidth()));
		float fTop = Math.max(0, Math.min(m_Guide.getTop() + dy, getHeight() - m_Guide.getHeight()));
		m_Guide.set(fLeft, fTop, m_Guide.getWidth(), m_Guide.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!m_Guide.isset()) return;
		float l = m_Guide.getLeft();
		float t = m_Guide.getTop();
		float r = m_Guide.getRight();
		float b = m_Guide.getBottom();
		// The four strips don't overlap, so the dim alpha is applied exactly once everywhere
		// outside the box.
		canvas.drawRect(0, 0, getWidth(), t, m_DimPaint);
		canvas.drawRect(0, b, getWidth(), getHeight(), m_DimPaint);
		canvas.drawRect(0, t, l, b, m_DimPaint);
		canvas.drawRect(r, t, getWidth(), b, m_DimPaint);
		canvas.drawRect(l, t, r, b, m_FramePaint);
	}
}
