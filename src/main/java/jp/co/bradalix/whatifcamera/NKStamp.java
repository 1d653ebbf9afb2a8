/*
 * Models one stamp or part placed on the photo. It keeps an unrotated, unscaled rectangle
 * (top-left plus width and height), a rotation in degrees and a scale, and both transforms pivot
 * on the rectangle's center. render applies those transforms to the canvas, draws the bitmap and,
 * while the stamp is being moved, its two control icons, then reverses the transforms. Hit tests
 * come in two kinds: isTapped uses the scaled but unrotated bounds, while isTappedCtrl and
 * isTappedDel test fixed boxes around the lower-right and upper-left corners after rotation and
 * scale. changeImage steps the part number through NKConfig.nk_part, loads that part's PNG from
 * the SD card folder and switches size between the 300x400 part class and the 150x150 stamp class.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;

/** 
 * スタンプそれぞれのパーツ
 */
public class NKStamp {

	/**
	 * Top-left of the unscaled, unrotated rectangle in view coordinates; render multiplies it by
	 * the output scale.
	 */
	private float m_fX;
	private float m_fY;
	private float m_fWidth;
	private float m_fHeight;
	/**
	 * The stamp draws this bitmap and recycles it in cleanBitmap; render needs it to be non-null.
	 */
	private Bitmap m_OrgImage = null;
	
	/**
	 * Ordinal in NKConfig.nk_part; -1 until set.
	 */
	public int m_nPartsNumber = -1;
	/**
	 * Degrees passed to canvas.rotate, which turns clockwise on screen for positive values.
	 */
	public float m_fDegree = 0;
	/**
	 * Starts at 1 and is kept between 0.5 and 2.5 by setScaleFromTappedPoint, so the reverse scale
	 * in render never divides by zero.
	 */
	private float m_fScale = 1.0f;
	
	/**
	 * Remaining image switches; the constructor sets 5 and changeImage decrements before testing >
	 * 0, so switches 5→4, 4→3, 3→2 and 2→1 succeed and the fifth attempt fails.
	 */
	int m_nLastChangable = -1;

	private float getLeft() {
		return m_fX;
	}
	/**
	 * The scaled bounds shrink or grow about the center: for x=100, width=200 and scale 1.5, the
	 * center is 200 and the scaled left is 200 - 150 = 50.
	 */
	private float getScaledLeft () {
		return getCenterX() - (m_fWidth/2) * m_fScale; 
	}

	private float getTop() {
		return m_fY;
	}
	private float getScaledTop () {
		return getCenterY() - (m_fHeight/2) * m_fScale; 
	}

	private float getRight () {
		return m_fX + m_fWidth;
	}
	private float getScaledRight () {
		
		return getCenterX() + (m_fWidth/2) * m_fScale; 
	}

	private float getBottom () {
		return m_fY + m_fHeight;
	}
	private float getScaledBottom () {
		return getCenterY() + (m_fHeight/2) * m_fScale; 
	}

	private float getCenterX () {
		
		return m_fX + m_fWidth/2; 
	}
	private float getCenterY () {
		
		return m_fY + m_fHeight/2; 
	}
	
	/**
	 * Lower-right corner after scale and rotation, placed at a fixed 45 degrees past the rotation
	 * angle; for a 150x150 stamp at scale 1 and 0 degrees, the distance is √(75²+75²) ≈ 106.07,
	 * and cos 45° gives an offset of 75, so X = centerX + 75.
	 */
	private float getDegreedScaledLowerRightX() { //回転を含めた右下コーナーを算出する
		
		//スケールをかけた端から他の端までの距離の半分
		//つまり、中心から角まで
		//これを直角三角形の直角以外の２辺（底辺や高さ）の長さとし、三平方の定理から斜辺までの距離を算出する
		float fDistanceFromCenterToLowerRight = (float) Math.sqrt( Math.pow((m_fWidth * m_fScale / 2),2) + Math.pow((m_fHeight * m_fScale /2),2));
		
		//角からコーナーまでの角度は四十五度
		//これで、斜辺からX座標、Y座標を算出
		float rad = (float) ( (m_fDegree +45)*Math.PI/180);
		
		float fLowerRightX_FromCenter = fDistanceFromCenterToLowerRight * (float) Math.cos(rad);
		return getCenterX() + fLowerRightX_FromCenter;
	}
	private float getDegreedScaledLowerRightY() { //回転を含めた右下コーナーを算出する
		
		float fDistanceFromCenterToLowerRight = (float) Math.sqrt( Math.pow((m_fWidth * m_fScale / 2),2) + Math.pow((m_fHeight * m_fScale /2),2));
		float rad = (float) ( (m_fDegree +45)*Math.PI/180);
		float fLowerRightY_FromCenter = (float) (fDistanceFromCenterToLowerRight * Math.sin(rad));
		return getCenterY() + fLowerRightY_FromCenter;
	}
	/**
	 * The upper-left corner is the lower-right corner reflected through the center, so it uses the
	 * same offset with the sign reversed.
	 */
	private float getDegreedScaledUpperLeftX() { //回転を含めた左上コーナーを算出する
		
		float fDistanceFromCenterToLowerRight = (float) Math.sqrt( Math.pow((m_fWidth * m_fScale / 2),2) + Math.pow((m_fHeight * m_fScale /2),2));
		float rad = (float) ( (m_fDegree +45)*Math.PI/180);
		float fLowerRightX_FromCenter = fDistanceFromCenterToLowerRight * (float) Math.cos(rad);
		return getCenterX() - fLowerRightX_FromCenter;
	}
	private float getDegreedScaledUpperLeftY() { //回転を含めた左上コーナーを算出する
		
		float fDistanceFromCenterToLowerRight = (float) Math.sqrt( Math.pow((m_fWidth * m_fScale / 2),2) + Math.pow((m_fHeight * m_fScale /2),2));
		float rad = (float) ( (m_fDegree +45)*Math.PI/180);
		float fLowerRightY_FromCenter = (float) (fDistanceFromCenterToLowerRight * Math.sin(rad));
		return getCenterY() - fLowerRightY_FromCenter;
	}
	
	/**
	 * After this the stamp cannot render until setImage gives it a new bitmap.
	 */
	public void cleanBitmap() {

		m_OrgImage.recycle();
		m_OrgImage = null;
	}
	
	/**
	 * Uses up one remaining switch without changing the image.
	 */
	public void reduceLastChangable() {

		m_nLastChangable -= 1;
	}

	public NKStamp(RectF newrect) {
		
		m_fX = newrect.left;
		m_fY = newrect.top;
		m_fWidth = newrect.width();
		m_fHeight = newrect.height();
		m_nLastChangable = 5; //切り替え可能な残り回数
	}
	
	/**
	 * A null rect leaves the geometry unchanged; changeImage depends on this when the part stays
	 * in the same size class.
	 */
	private void setRect(RectF newrect) {

		if (newrect != null) {
			m_fX = newrect.left;
			m_fY = newrect.top;
			m_fWidth = newrect.width();
			m_fHeight = newrect.height();
		}
	}

	public void render(Canvas canvas, Context con, float fOutputScale, boolean b_moving) {

		//Degreeと、scale

		NKTools.log(this.getClass().toString()+"#"+"render >>> m_nPartsNumber="+m_nPartsNumber);

        // dst is the unscaled rectangle in output pixels, and the canvas transform below supplies
        // the rotation and scale.
        Rect src = new Rect(0,0,m_OrgImage.getWidth(), m_OrgImage.getHeight());
        RectF dst = new RectF(getLeft() * fOutputScale, getTop() * fOutputScale, getRight() * fOutputScale, getBottom() * fOutputScale);
        // The canvas is rotated first and then scaled, both about the scaled center; the two calls
        // after drawing undo them in reverse order, so the caller's canvas is left as it was.
        canvas.rotate(m_fDegree, getCenterX()* fOutputScale, getCenterY() * fOutputScale);
        canvas.scale(m_fScale,m_fScale, getCenterX()* fOutputScale, getCenterY()* fOutputScale);

        canvas.drawBitmap(m_OrgImage, src, dst, null);
        // While moving, a white overlay at alpha 50 and both control icons are drawn under the
        // same transform, so they turn and scale with the stamp. Each icon bitmap is decoded for
        // this call and recycled right after drawing.
        if (b_moving) {
        	Paint p = new Paint();
        	p.setColor(Color.WHITE);
        	p.setAlpha(50);
        	canvas.drawRect(dst, p);

        	//アクションボタン 0 (回転、変形ボタン)
        	RectF dstCtrl0 = new RectF((getRight() - 30) * fOutputScale, (getBottom() - 30) * fOutputScale, (getRight() + 30) * fOutputScale, (getBottom() + 30) * fOutputScale);
        	Bitmap bmp0 = BitmapFactory.decodeResource(con.getResources(), R.drawable.edit_stampctrl0);
        	Rect srcCtrl0 = new Rect(0, 0, bmp0.getWidth(), bmp0.getHeight());
        	canvas.drawBitmap(bmp0, srcCtrl0, dstCtrl0, null);
        	bmp0.recycle();
        	
        	//削除ボタン
        	RectF dstCtrl1 = new RectF((getLeft() - 25) * fOutputScale, (getTop() - 25) * fOutputScale, (getLeft() + 25) * fOutputScale, (getTop() + 25) * fOutputScale);
        	Bitmap bmp1 = BitmapFactory.decodeResource(con.getResources(), R.drawable.edit_stampctrl1);
        	Rect srcCtrl1 = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight());
        	canvas.drawBitmap(bmp1, srcCtrl1, dstCtrl1, null);
        	bmp1.recycle();
        }
        
    	canvas.scale(1/m_fScale,1/m_fScale, getCenterX()* fOutputScale, getCenterY()* fOutputScale);
        canvas.rotate(-m_fDegree, getCenterX()* fOutputScale, getCenterY() * fOutputScale);

		NKTools.log(this.getClass().toString()+"#"+"render <<<");
    }

	/**
	 * Returns null on a miss; on a hit it returns the center minus the tap point, for example
	 * center (200,150) and tap (210,140) give (-10,10). Rotation is ignored here.
	 */
	public PointF isTapped( float fx, float fy) {
		
		float fExtra = 0;
		
		float l = getScaledLeft()   +fExtra;
		float r = getScaledRight()  +fExtra;
		float t = getScaledTop()    +fExtra;
		float b = getScaledBottom() +fExtra;
		
		if (!(l <= fx && fx <= r && t <= fy && fy <= b)) {
			
			return null;
		}
		float c_x = (l+r)/2; //獲得ポイントのcenter
		float c_y = (b+t)/2;
		return new PointF(c_x-fx , c_y-fy); //中心からタップ位置までの差分をかえす
	}
	
	//scaleとdegree をまとめてすることが前提
	public boolean isTappedCtrl( float px, float py) {

		//タップ範囲
		NKTools.log("isTappedCtrl : px"+px+ " py"+py);
		// The control hit box is 60x60 around the rotated, scaled lower-right corner, in view
		// coordinates without any output scale.
		float l = getDegreedScaledLowerRightX()   - 30;
		float r = getDegreedScaledLowerRightX()  + 30;
		float t = getDegreedScaledLowerRightY()   - 30;
		float b = getDegreedScaledLowerRightY()  + 30;

		boolean breturn = false;
		if (l <= px && px <= r && t <= py && py <= b) {
			breturn = true;
			NKTools.log("ctrl tapped");
		}
		return breturn;
	}
	
	public boolean isTappedDel( float px, float py) {
		
		//タップ範囲
		NKTools.log("isTapedDel : px"+px+ " py"+py);
		// The delete hit box is 50x50 around the rotated, scaled upper-left corner.
		float l = getDegreedScaledUpperLeftX()   - 50*0.5f;
		float r = getDegreedScaledUpperLeftX()   + 50*0.5f;
		float t = getDegreedScaledUpperLeftY()   - 50*0.5f;
		float b = getDegreedScaledUpperLeftY()  + 50*0.5f;

		boolean breturn = false;
		if (l <= px && px <= r && t <= py && py <= b) {
			breturn = true;
			NKTools.log("del tapped");
		} else {
			NKTools.log("del not tapped");
		}
		return breturn;
	}
	
	public void setPartsNumber(int nPartsNumber) {

		// This logs the previous part number, because it runs before the assignment.
		NKTools.log("setPartsNumber = "+m_nPartsNumber);
		m_nPartsNumber = nPartsNumber;
	}
	
	public int getPartsNumber() {
		
		return m_nPartsNumber;
	}
	
	/**
	 * Moves the rectangle so its center lands on (x,y) and keeps its size.
	 */
	public void setCenter(float x, float y) {

		m_fX = x - (m_fWidth/2);
		m_fY = y - (m_fHeight/2);
	}
	
	/**
	 * nIndex is not used; the unscaled center is also the scaled one, because scaling pivots on
	 * it.
	 */
	public PointF getCenter(int nIndex) {

		return new PointF( m_fX + (m_fWidth/2), m_fY + (m_fHeight/2));
	}
	
	/**
	 * Shifts by a relative offset, not to an absolute position.
	 */
	public void move(float x, float y) {
		
		m_fX =  getLeft() + x;
		m_fY =  getTop() + y;
	}
	
	public void setScaleAndRotate(float x, float y) {
		
		//回転角度
		float cos_x = x - getCenterX();
		float sin_y = y - getCenterY();
		double rad45 = 0.7853981633974483;//45度（ラジアン）
		// 45 degrees are subtracted so that dragging along the lower-right diagonal gives 0: for
		// dx=dy>0, atan2 is 45 degrees and the result is 0; for a point straight below the center,
		// the result is 90 - 45 = 45 degrees.
		m_fDegree = (float) ((Math.atan2(sin_y, cos_x) - rad45 ) * 180 / Math.PI);
		
		//スケール
		setScaleFromTappedPoint(x, y);
	}

	/**
	 * Scale is the ratio between the drag distance and a reference half-diagonal: for a stamp, the
	 * reference is √(75²+75²) ≈ 106.07, so a distance of 212.13 gives 2.0 and a distance of 300
	 * gives 2.83, which is clamped to 2.5.
	 */
	private void setScaleFromTappedPoint(float x, float y) { //タップ座標からコーナーまでの距離とオリジナル画像のコーナーまでの距離の比でスケールを決める
		
		//スケール
		float fDistFromCenterToCorner = (float) Math.sqrt(Math.pow(x - getCenterX(),2) + Math.pow(y - getCenterY(),2));
		float fDefaultDistanceX = 0;
		float fDefaultDistanceY = 0;
		// Parts before stamp0 use the 300x400 reference (half-sizes 150 and 200); stamps use
		// 150x150.
		if (m_nPartsNumber < NKConfig.nk_part.valueOf("stamp0").ordinal()) {
			fDefaultDistanceX = 150;
			fDefaultDistanceY = 200;
		} else {
			fDefaultDistanceX = 75;
			fDefaultDistanceY = 75;
		}
		float fDistFromCenterToCornerOrg = (float) Math.sqrt(Math.pow(fDefaultDistanceX,2) + Math.pow(fDefaultDistanceY,2));
		float fScale = fDistFromCenterToCorner/fDistFromCenterToCornerOrg;
		if (fScale > 2.5) {
			fScale = 2.5f;
		} else if (fScale < 0.5) {
			fScale = 0.5f;
		}
		m_fScale = fScale;
	}

	/**
	 * パーツ表示を変更する
	 * 表示を変更できたらtrueをかえす。できなかったらfalseをかえす
	 * （上限になったりでできない場合）
	 * @param con
	 * @param nETheme(編集中のTheme。id)
	 * @return
	 */
	public boolean changeImage(Context con, int nETheme) {

		boolean bReturn = false;
		m_nPartsNumber += 1;
		m_nLastChangable -= 1;
		if (m_nLastChangable > 0) { //切り替えられるかチェック
		
			RectF stamp_rect = null;
			// Ordinals from frame_portrait upward end the cycle, which wraps to head0 and enlarges
			// 150x150 to 300x400; reaching stamp0 shrinks 300x400 to 150x150. The top-left corner
			// is kept in both cases.
			if (m_nPartsNumber >= NKConfig.nk_part.valueOf("frame_portrait").ordinal()) { //最後まで行ったらhead0に戻す
				
				m_nPartsNumber = NKConfig.nk_part.valueOf("head0").ordinal();
				m_fWidth = m_fWidth*300/150;
				m_fHeight = m_fHeight*400/150;
				stamp_rect = new RectF(m_fX, m_fY, m_fX+m_fWidth, m_fY+m_fHeight);
			} else if (m_nPartsNumber == NKConfig.nk_part.valueOf("stamp0").ordinal()){ //300*400のパーツは、150*150のスタンプになる
				m_fWidth = m_fWidth*150/300;
				m_fHeight = m_fHeight*150/400;
				stamp_rect = new RectF(m_fX, m_fY, m_fX+m_fWidth, m_fY+m_fHeight);
			}
	        
	        String strPartName = NKConfig.nk_part.values()[m_nPartsNumber].toString();
	        String name = NKTools.getEPartPosition(nETheme,strPartName)+".png";

	        File StampImageFile = new File(SDCardCtrl.EGroupsImgsDir+name);

	        // If the PNG for the new part is missing, the old bitmap stays but the part number has
	        // already changed.
	        if (StampImageFile.exists()) {
	        	
	        	setRect(stamp_rect);
	                		  
				Bitmap bitmap = NKBitmapFactory.getBitmap(con, Uri.fromFile(StampImageFile), Bitmap.Config.RGB_565, 1);
				setImage(bitmap);
				
				bReturn = true;
	        }
		}
		return bReturn;
	}
    
	/**
	 * Assigns the reference as is; the stamp treats it as its own from then on, for drawing and
	 * for cleanBitmap.
	 */
	public void setImage(Bitmap bmp) {
		
		m_OrgImage = bmp;
	}

}
