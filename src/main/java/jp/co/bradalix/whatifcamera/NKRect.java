/*
 * A float rectangle stored as a top-left origin plus a size; scale is applied around the centre
 * when edges and size are read. getTop and getLeft are clamped at zero, but the bottom and right
 * are not. For example, with y at 0, a height of 100 and a scale of 2, the centre is at 50 and 50
 * minus 100 gives -50, so getTop returns 0.
 */
package jp.co.bradalix.whatifcamera;

public class NKRect {

	private float width;
	private float height;
	private float x;
	private float y;
	
	public float scale = 1.0f;
	public float aspectRatio;
	
	public NKRect(float nx,float ny,float nw,float nh){
		set(nx,ny,nw,nh);
	}
	
	public void set(float nx,float ny,float nw,float nh){
		
		// Every set resets scale to 1, so a scale chosen earlier does not carry over.
		scale       = 1.0f;
		width       = nw;
		height      = nh;
		x           = nx;
		y           = ny;
		// Float division, so a zero height gives an infinite or NaN ratio instead of an exception.
		aspectRatio = nw/nh;
	}
	
	public void clear(){
		scale       = 1.0f;
		width       = 0.0f;
		height      = 0.0f;
		x           = 0.0f;
		y           = 0.0f;
		aspectRatio = 1.0f;
	}
	
	public boolean isset(){
		if(width != 0 && height != 0){
			return true;
		}else{
			return false;
		}
	}

	public float getCenterX(){ return x+(width/2); }
	public float getCenterY(){ return y+(height/2); }

	/**
	 * 上端を取得する（0未満は0）
	 */
	public float getTop(){
		float nAns = getCenterY()-(height/2)*scale;
		if(nAns<0.0f){ nAns=0.0f; }
		return nAns;
	}
	
	/**
	 * 左端を取得する（0未満は0）
	 */
	public float getLeft(){
		float nAns = getCenterX()-(width/2)*scale;
		if(nAns<0.0f){ nAns=0.0f; }
		return nAns;
	}
	
	public float getBottom(){ return getCenterY()+(height/2)*scale; }
	public float getRight(){ return getCenterX()+(width/2)*scale;  }
	
	public float getHeight(){ return height*scale;  }
	public float getWidth(){ return width*scale; }
	
	/**
	 * Moves x so the unscaled width is centred on fx, while the width itself stays the same.
	 */
	public void setCenterX(float fx){ x = fx-width/2; }
	public void setCenterY(float fy){ y = fy-height/2; }
	public void setCenter(float fx,float fy){ 
		NKTools.log("setCenter "+fx+","+fy);
		
		setCenterX(fx);
		setCenterY(fy);
	}
}
