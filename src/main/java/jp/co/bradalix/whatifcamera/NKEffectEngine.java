/*
 * Finds face parts in the current NKPhoto bitmap through a native detector. calcPartsPosition
 * copies the photo's pixels into an int array and copies the bundled face cascade resource to
 * app-private storage. It passes both to the native Exec and parses the comma-separated reply into
 * 14 rectangles. The native library is loaded once, when the class is first used.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class NKEffectEngine
{
	private Bitmap _image;
	private Context m_Con;

    /**
     * Takes ARGB pixels row by row, the image size and the cascade file path, and returns numbers
     * in groups of four.
     */
    public native String  Exec(int[] pixels,int _i_size_w,int _i_size_h,String cascadeName);

    static {
        System.loadLibrary("wifcamface");
    }

    public void initObjects(Context con,Bitmap image)
	{
		_image = image;
        m_Con = con;
	}

    /**
     * Returns null once NKPhoto is cleared. It is synchronized so two calls on one engine never
     * overlap in the native call.
     */
    synchronized public RectF[] calcPartsPosition()
    {
    	if(NKPhoto.getInstance().isCleared() ){
    		return null;
    	}
    	int w =NKPhoto.getInstance().getPhotoBitmap(m_Con).getWidth();
    	int h= NKPhoto.getInstance().getPhotoBitmap(m_Con).getHeight();
        int[] pixels = new int[w * h];
        NKPhoto.getInstance().getPhotoBitmap(m_Con).getPixels(pixels,0,w,0,0,w,h);
	    String res = Exec(pixels, w,h,getFaceXml());
         NKTools.log("NKEffectEngine : "+res);
       return string2Rects(res);
    }

    /**
     * Each group of four numbers is x, y, width and height. For example, "10,20,30,40" gives
     * rects[0] = (10,20,40,60) and rects[1] to rects[13] all zero. A trailing incomplete group is
     * dropped by the integer division, and groups past 14 are ignored.
     */
    private RectF[]  string2Rects(String res)
    {
    	String str[] = res.split(",");
    	int nPartsNum = str.length/4;
    	RectF rects[] = new RectF[14];

    	for(int n = 0 ; n < 14; n++){
    		int x=0,y=0,w=0,h=0;
    		if(n <  nPartsNum){
    			x = Integer.parseInt(str[n*4]);
    			y = Integer.parseInt(str[n*4+1]);
    			w = Integer.parseInt(str[n*4+2]);
    			h = Integer.parseInt(str[n*4+3]);
    		}
    		rects[n] = new RectF(x, y, x+w, y+h);
    	}
    	return rects;
    }

    private String  getFaceXml()
    {
    	return copyAndGetPath("haarcascade_frontalface_default.xml", R.raw.haarcascade_frontalface_default);
   }

    /**
     * Writes the file again on every call. Any exception is swallowed, and the initial value of s
     * is returned instead of a path.
     */
    private String copyAndGetPath(String name, int id)
    {
        String s = "";
        try{

            InputStream is = m_Con.getResources().openRawResource(id);
            File cascadeDir = m_Con.getDir("cascade", Context.MODE_PRIVATE);
            File cascadeFile = new File(cascadeDir, name);
            FileOutputStream os = new FileOutputStream(cascadeFile);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            is.close();
            os.close();
            NKTools.log(cascadeFile.getAbsolutePath());
            return cascadeFile.getAbsolutePath();
        }
        catch(Exception ignore){}
        return s;
   }

}
