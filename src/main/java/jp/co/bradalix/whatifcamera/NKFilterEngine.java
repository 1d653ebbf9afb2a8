/*
 * Applies a native image filter to a bitmap in place. initObjects must be called first to hold the
 * bitmap. doOpencvNKFilter then copies the bitmap's pixels into an int array, hands them to the
 * native Exec with the size and filter index, and writes the array back. Because setPixels writes
 * into the same bitmap, that bitmap must be mutable. The static block loads the native library
 * once, when the class is first initialized.
 */
package jp.co.bradalix.whatifcamera;

import android.graphics.Bitmap;

public class NKFilterEngine {
	
	private Bitmap _image = null;

    /**
     * コンストラクタ
     */
    public NKFilterEngine() {
    }


    //-----------------------------------------------------------------------------------------
    public void initObjects(Bitmap image) {
    	_image = image;

    }

    //-----------------------------------------------------------------------------------------
	// 画像処理するJavaメソッド
    //-----------------------------------------------------------------------------------------
    public synchronized void doOpencvNKFilter(int nFilter) {

    	NKTools.log(">> doOpencvNKFilter");
    	
        int    w      = _image.getWidth();
        int    h      = _image.getHeight();
        // Allocates one int per pixel: a 1000 x 1000 image needs 1,000,000 ints, about 4 MB, on
        // each call.
        int[] pixels  = new int[w * h];
        _image.getPixels(pixels, 0, w, 0, 0, w, h);
        
        // Exec works on the array in place; the result used afterward is whatever the array holds
        // when it returns.
        Exec(pixels, w, h, nFilter);
        
        _image.setPixels(pixels, 0, w, 0, 0, w, h);
        
    	NKTools.log("<< doOpencvNKFilter");
    	
    }
    

    
    
    //-----------------------------------------------------------------------------------------
    // ライブラリのロード
    //-----------------------------------------------------------------------------------------
    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the
        // class fails to initialize.
        System.loadLibrary("wifcamface");
    }


    //-----------------------------------------------------------------------------------------
    // ネイティブ関数のJavaインターフェース
    public native boolean Exec(int[] pixels, int w, int h, int filterIndex);
    
}
