/*
 * Turns touches on the stamp preview into edits of the parent's stamp list, and draws those
 * stamps. Touch points arrive in preview coordinates and are multiplied by
 * m_fScaleRatioFromPreveiwToCGSize into CG coordinates before reaching m_StampCtrl. A touch down
 * picks one of four outcomes: a control point (scale and rotate), a delete button, the nearest
 * stamp body hit (drag), or empty space (a new stamp). Later moves act on that choice, and an up
 * after only a few moves counts as a tap. The touch handlers share state with render through
 * p_nMovingIdx and p_nTapMovingCnt, so render can draw a dragged stamp last.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public class NKStampViews {
	private Context				m_Context						;
	private KCPartsMgr			m_Parent						;
	/**
	 * Counts ACTION_MOVE events since the last touch down. Below 5 at touch up, the gesture is
	 * treated as a tap. Above 5, render draws the stamp on top.
	 */
	private int 				p_nTapMovingCnt					= 0	;	///< tapped moving counter
	/**
	 * Multiplies preview coordinates into CG coordinates, and render uses its inverse. It is only
	 * set through setScaleRatioFromPreveiwToCGSize.
	 */
	private float       		m_fScaleRatioFromPreveiwToCGSize								;
	/**
	 * Index into m_StampCtrl of the stamp that the current gesture acts on, or -1 when there is
	 * none.
	 */
	private int					p_nMovingIdx					;
	/**
	 * Holds an ordinal of NKConfig.nk_TAPPED_STAMP_STATE, and every check compares ordinals rather
	 * than enum values.
	 */
	private int 				m_nTappedStampState			 	= 0		;
	/**
	 * Added to the CG touch point on every move, so a dragged stamp keeps the offset at which it
	 * was grabbed. It is zero for a newly added stamp.
	 */
	private PointF				m_CGScaleVectorFromTappedtoCenterWhenTouchBegan		= new PointF()		;  ///< distance from tapped pos to center when current tapped movsion has touces begane
	
	public void init(Context con, KCPartsMgr parent) {
		m_Context = con;
		m_Parent = parent;
	}
	public void offMoving() { p_nTapMovingCnt = 0; p_nMovingIdx = -1; }
	 
	/**
	 * Nothing happens while the controller has no current stamp, not even the first touch that
	 * would add one. Actions other than down, move and up are ignored.
	 */
	public void onTouch(float x, float y, int action) {
		if(m_Parent.m_StampCtrl.getCurrentStamp() == null)
			return;
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			touchesBegan(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			touchesMoved(x, y);
			break;
		case MotionEvent.ACTION_UP:
			touchesEnded(x, y);
			break;
		}
		
	}
	private void touchesEnded(float x, float y) {
		//タップでステッカーが選択されている
		if ((m_nTappedStampState == NKConfig.nk_TAPPED_STAMP_STATE.valueOf("EXIST").ordinal()) & (p_nTapMovingCnt < 5)) {
			if (m_Parent.m_StampCtrl.changeImage(p_nMovingIdx, m_Context, m_Parent.getEThemeNumber()) == false) {
				m_Parent.m_StampCtrl.remove(p_nMovingIdx);
			}
		}
	}	
	private void touchesMoved(float x, float y) {
		NKTools.log("touchesMoved() x" + x + " y" + y);
		p_nTapMovingCnt ++;
		// Example: with a ratio of 2.0, the touch (100, 50) becomes the CG point (200, 100).
		float   fCGScaleX		= x * m_fScaleRatioFromPreveiwToCGSize;		
		float   fCGScaleY		= y * m_fScaleRatioFromPreveiwToCGSize;
		if (m_nTappedStampState == NKConfig.nk_TAPPED_STAMP_STATE.valueOf("NEW").ordinal()) {
			m_Parent.m_StampCtrl.setCenter(p_nMovingIdx, (fCGScaleX +m_CGScaleVectorFromTappedtoCenterWhenTouchBegan.x), (fCGScaleY+m_CGScaleVectorFromTappedtoCenterWhenTouchBegan.y ));

		}
		else if (m_nTappedStampState == NKConfig.nk_TAPPED_STAMP_STATE.valueOf("EXIST").ordinal()) {
			m_Parent.m_StampCtrl.setCenter(p_nMovingIdx, (fCGScaleX +m_CGScaleVectorFromTappedtoCenterWhenTouchBegan.x), (fCGScaleY+m_CGScaleVectorFromTappedtoCenterWhenTouchBegan.y ));
		}
		else if (m_nTappedStampState == NKConfig.nk_TAPPED_STAMP_STATE.valueOf("CTRL").ordinal()) {
			// The absolute CG point is passed, and the controller derives the scale and rotation
			// from it.
			m_Parent.m_StampCtrl.setScaleAndRotate(p_nMovingIdx, fCGScaleX, fCGScaleY);
		}
	}
	private boolean setNearestStamp(float x, float y) {
		// The start value is far above any expected distance. Squared distances are compared, so
		// no square root is needed.
		double fDistance=999999.0, fCurrDistance;
		float   fCGScaleX		= x * m_fScaleRatioFromPreveiwToCGSize;	
		float   fCGScaleY		= y * m_fScaleRatioFromPreveiwToCGSize;
		PointF	vectorFromTappedtoCenter;
		p_nMovingIdx = -1;
		// Stays NEW if nothing is hit, and touchesBegan then adds a stamp.
		m_nTappedStampState = NKConfig.nk_TAPPED_STAMP_STATE.valueOf("NEW").ordinal();
		// Control points and delete buttons on any stamp take priority over stamp bodies.
		if (!isTappedStampCtrl(fCGScaleX, fCGScaleY)) {
			// コントロールポイントにタッチできなかったので、ステッカーの胴体をタッチ検査
			for (int i = 0; i < m_Parent.m_StampCtrl.howmanystamps(); i++) {
				if  ((vectorFromTappedtoCenter = m_Parent.m_StampCtrl.isTapped(i, fCGScaleX, fCGScaleY)) != null) {
					// The squared length of the offset to the center, e.g. an offset of (3, 4)
					// gives 25.
					fCurrDistance= (Math.pow((vectorFromTappedtoCenter.x), 2) + Math.pow((vectorFromTappedtoCenter.y), 2));
					// The comparison is strict, so on equal distances the lower index wins.
					if(fCurrDistance < fDistance){
						fDistance = fCurrDistance;
						p_nMovingIdx = i;
						m_nTappedStampState = NKConfig.nk_TAPPED_STAMP_STATE.valueOf("EXIST").ordinal();
						m_CGScaleVectorFromTappedtoCenterWhenTouchBegan = vectorFromTappedtoCenter;
					}			
				}			
			}
		}
		return (p_nMovingIdx != -1);
	}
	/**
	 * Checks stamps in index order, and for each stamp the control point before the delete button,
	 * so the first hit wins.
	 */
	private boolean isTappedStampCtrl(float fCGScaleX, float fCGScaleY ) {
		boolean result = true;
		// コントロールポイントと削除ボタンのタッチ検査 
		for (int i = 0; i < m_Parent.m_StampCtrl.howmanystamps(); i++) {
			if (m_Parent.m_StampCtrl.isTappedCtrl(i, fCGScaleX, fCGScaleY)) {
				p_nMovingIdx = i;
				m_nTappedStampState = NKConfig.nk_TAPPED_STAMP_STATE.valueOf("CTRL").ordinal();
				return result;
			}
			else if (m_Parent.m_StampCtrl.isTappedDel(i, fCGScaleX, fCGScaleY)) {
				// The stamp is deleted on touch down. p_nMovingIdx stays -1, so the moves and the
				// up that follow do nothing.
				m_Parent.m_StampCtrl.remove(i);
				m_nTappedStampState = NKConfig.nk_TAPPED_STAMP_STATE.valueOf("DEL").ordinal();
				return result;
			}
		}
		result = false;
		return result;
	}
	private void touchesBegan( float x, float y) {
		NKTools.log("touchesBegan() x" + x + " y" + y);
		// Clears the index and the move count from the previous gesture before the new hit test.
		offMoving();
		setNearestStamp(x, y);
		if (m_nTappedStampState == NKConfig.nk_TAPPED_STAMP_STATE.valueOf("NEW").ordinal()) {
			// With 14 or more stamps, a touch on empty space sets NONE, and the gesture does
			// nothing.
			if (m_Parent.m_StampCtrl.howmanystamps() < 14)
			{
				m_Parent.m_StampCtrl.setCurrentStamp(m_Context,m_Parent.getEThemeNumber(), NKConfig.nk_parts_rects.stamp0.ordinal());
					
				float   fCGScaleX		= x * m_fScaleRatioFromPreveiwToCGSize;		
				float   fCGScaleY		= y * m_fScaleRatioFromPreveiwToCGSize;
				float w					= m_Parent.m_StampCtrl.getCurrentStamp().getWidth();
				float h					= m_Parent.m_StampCtrl.getCurrentStamp().getHeight();
				
				// Centers the stamp on the touch, e.g. w=80 and h=60 at (200, 100) give the rect
				// (160, 70, 240, 130).
				RectF rc = new RectF(fCGScaleX -w / 2.0f,fCGScaleY -h / 2.0f,fCGScaleX+w  / 2.0f,fCGScaleY + h / 2.0f);
				m_Parent.m_StampCtrl.addStamp(rc);
				// The last index is taken as the stamp that addStamp just added, so the moves that
				// follow drag it.
				p_nMovingIdx = m_Parent.m_StampCtrl.howmanystamps() - 1;
				m_CGScaleVectorFromTappedtoCenterWhenTouchBegan.set(0,0);
					
			}
			else
			{
				m_nTappedStampState = NKConfig.nk_TAPPED_STAMP_STATE.valueOf("NONE").ordinal();
			}		
		}
	}
	public void setScaleRatioFromPreveiwToCGSize(float fScaleRatio) {
		m_fScaleRatioFromPreveiwToCGSize = fScaleRatio;
		NKTools.log("m_fScaleRatioFromPreveiwToCGSize:" + m_fScaleRatioFromPreveiwToCGSize);
	}
	public float getScaleRatioFromPreviewToCGSize() {
		return m_fScaleRatioFromPreveiwToCGSize;
	}
	public void render(Canvas c) {	
		// Maps CG sizes back to the preview, e.g. a ratio of 2.0 gives 0.5.
		float fOutputScale = 1.0f / m_fScaleRatioFromPreveiwToCGSize;
		for (int i = 0; i < m_Parent.m_StampCtrl.howmanystamps(); i++) {
			// Skips the dragged stamp in this pass only once it has moved more than 5 times. A
			// light tap keeps the normal drawing order.
			if (!(i == p_nMovingIdx && p_nTapMovingCnt > 5)) {
				m_Parent.m_StampCtrl.getStamp(i).render(c, m_Context, fOutputScale, false);
			}
		}	
		// 改めてこのステッカーを最後にRenderし移動時に手前に現れるようにする。	
		if (p_nMovingIdx >= 0 && p_nTapMovingCnt > 5 && m_Parent.m_StampCtrl.getStamp(p_nMovingIdx) != null) {
			m_Parent.m_StampCtrl.getStamp(p_nMovingIdx).render(c, m_Context, fOutputScale, true);
		}		

	}
}
