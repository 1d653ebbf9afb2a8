/*
 * Wraps the single android.hardware.Camera the app uses in one shared instance. init opens a
 * camera by id and releaseCamera shuts it down; most other methods do nothing while no camera is
 * open. The size-selection methods read the open camera's supported picture and preview sizes, so
 * init must run before them. The orientation helpers combine the display rotation with the
 * camera's mounting angle to give degrees for the preview and for the saved picture.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class NKCamera {
	//Inner Instance
	private static NKCamera		m_instance				= new NKCamera();
	//Camera
	private Camera				m_Camera				= null;
	
	private NKCamera()
	{
		super();
	}
	public void init(int nCameraID)
	{
    	// Before Gingerbread only the default camera can be opened, so the id is ignored there.
    	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) {
        	m_Camera = Camera.open();
        } else {
        	m_Camera = Camera.open(nCameraID);
        }
	}
	public static NKCamera getInstance()
	{
		return m_instance;
	}
	
	public void releaseCamera() {
		if (m_Camera != null) {
			// Focus is cancelled, preview stopped and the callback cleared before release; nulling
			// the field then turns the other wrappers, and a second release, into no-ops.
			m_Camera.cancelAutoFocus();
			m_Camera.stopPreview();
			m_Camera.setPreviewCallback(null);
			m_Camera.release        ();
			m_Camera = null;
		}
	}
	
	///////////////////////////////////////////////////////////////////
	//  Camera 関連
	///////////////////////////////////////////////////////////////////
	public void startPreview()
	{
		if ( m_Camera!= null)
		{
			try {
				m_Camera.startPreview();
			}
			catch ( Exception e){
				NKTools.log("Error starting camera preview: " + e.getMessage());
			}
		}
	}
	public Camera.Parameters getParameters()
	{
		return m_Camera != null ? m_Camera.getParameters() : null;
	}
	public int getDisplayRotation(Activity activity)
	{
	    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	    switch (rotation) {
	    case Surface.ROTATION_0: return 0;
	    case Surface.ROTATION_90: return 90;
	    case Surface.ROTATION_180: return 180;
	    case Surface.ROTATION_270: return 270;
	    }
	    // Any rotation value outside the four Surface constants is treated as 0 degrees.
	    return 0;	
	}
	public int getCameraDisplayOrientation(Activity act, int cameraId) {
	     android.hardware.Camera.CameraInfo info =
	            new android.hardware.Camera.CameraInfo();
	    int rotation;
	    int result;
	    
	    rotation = getDisplayRotation(act);
	    
	    android.hardware.Camera.getCameraInfo(cameraId, info);

	    // Example: a front camera mounted at 270 with the display at 0 gives 270, mirrored to
	    // (360-270)%360 = 90; a back camera at 90 with the display at 90 gives (360+90-90)%360 =
	    // 0.
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        result = (info.orientation + rotation) % 360;
	        result = (360 - result) % 360;  // compensate the mirror
	    } else {  // back-facing
	        result = (360 + info.orientation - rotation ) % 360;
	    }
	    return result;
	}
	public void setDisplayOrientation(int deg)
	{
		// Display orientation is only set from Froyo on.
		if (( m_Camera != null) && ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO))
		{
			m_Camera.setDisplayOrientation(deg);
		}
	}
	public void setParameters(Camera.Parameters params)
	{
		if ( m_Camera!= null)
		{
			m_Camera.setParameters( params );
		}		
	}
	public void setPreviewDisplay(SurfaceHolder holder) throws IOException
	{
		if ( m_Camera!= null)
		{
			m_Camera.setPreviewDisplay( holder);
		}
	}
	public void cancelAutoFocus()
	{
		if ( m_Camera!= null)
		{
			m_Camera.cancelAutoFocus();
		}
	}
	public void autoFocus(final Camera.AutoFocusCallback cameraAutoFocusCallback)
	{
		if ( m_Camera!= null)
		{
			m_Camera.autoFocus( cameraAutoFocusCallback );
		}
	}
	public void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw, final Camera.PictureCallback camerPictureCallback)
	{
		if ( m_Camera!= null)
		{
			m_Camera.takePicture(shutter, raw, camerPictureCallback);
		}		
	}
	public void stopPreview()
	{
		if ( m_Camera!= null)
		{
			m_Camera.stopPreview();
		}
	}
	public int getCameraPictureOrientation(Activity act, int cameraId) {
	    android.hardware.Camera.CameraInfo info =
	            new android.hardware.Camera.CameraInfo();
	    int result;
	    int rotation;
	    
	    rotation = getDisplayRotation(act);
	    
	    android.hardware.Camera.getCameraInfo(cameraId, info);
	    // Unlike the display orientation, the front-camera angle is not mirrored: mounted at 270
	    // with the display at 0 gives 270, the rotation applied to the saved picture.
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        result = (info.orientation + rotation ) % 360;
	    } else {  // back-facing
	        result = (360 + info.orientation - rotation ) % 360;
	    }
	    return result;
	}
	public Camera.Size getCameraSize()
	{
		Camera.Size	dst = null;
		Camera.Parameters	cameraParameters = m_Camera.getParameters(); 
		List<Camera.Size>	list =  cameraParameters.getSupportedPictureSizes();
		for( int i = 0; i < list.size(); i++ )
		{
			Camera.Size		tmp = list.get(i);
			NKTools.log("support size " + tmp.width + " " + tmp.height + " aspect : " + (float) tmp.width/tmp.height );
			// Keeps the widest picture size no wider than 1000, with the first of equal widths
			// kept; e.g. 640, 960 and 1280 give 960. If none qualify, the first listed size is
			// used.
			if ( tmp.width <= 1000 )
			{
				if ( dst == null ) {
					dst = tmp;
				}
				else {
					if ( dst.width < tmp.width )
					{
						dst = tmp;
					}
				}
			}				
		}
		if ( dst == null )
			dst = list.get(0);
		return dst;
	}
	public Camera.Size getCameraSizeFromAspect(float fPreviewMaxAspect)
	{
		Camera.Size	dst = null;
		NKTools.log("fPreviewMaxAspect : " + fPreviewMaxAspect );
		Camera.Parameters	cameraParameters = m_Camera.getParameters(); 
		List<Camera.Size>	list =  cameraParameters.getSupportedPictureSizes();
		for( int i = 0; i < list.size(); i++ )
		{
			Camera.Size		tmp = list.get(i);
			float		fAspect = (float) tmp.width/tmp.height ;
			NKTools.log("support size " + tmp.width + " " + tmp.height + " aspect : " + (float) tmp.width/tmp.height );
			// Only picture sizes no wider in aspect than the limit, and with a preview size of the
			// same aspect, are considered; the widest wins, otherwise getCameraSize decides.
			if ( fAspect <= fPreviewMaxAspect )
			{
				if ( hasSameAspectPreviewSize(fAspect) ) 
				{
					if ( dst == null ) {
						dst = tmp;
					}
					else {
						if ( dst.width < tmp.width )
						{
							dst = tmp;
						}
					}
				}
			}
		}
		if ( dst == null )
			dst = getCameraSize();
		return dst;
	}
	public boolean hasSameAspectPreviewSize(float fPictureAspect) 
	{
		boolean result = false;
		Camera.Parameters	cameraParameters = m_Camera.getParameters(); 
		List<Camera.Size>	list =  cameraParameters.getSupportedPreviewSizes();
		
		for( int i = 0; i < list.size(); i++ ) {
			Camera.Size	tmp = list.get(i);
			float		fAspect = ((float) tmp.width/(float)tmp.height);
			// Exact float equality works for equal ratios, e.g. 1280/720 and 1920/1080 both round
			// to the same float, but near-equal ratios do not match.
			if ( fAspect == fPictureAspect ) {
				result = true;
				break;
			}
		}
		return result;
	}
	public Camera.Size getPreviewSizeFromAspect(float fTargetAspect)
	{
		Camera.Size	dst = null;
		Camera.Parameters	cameraParameters = m_Camera.getParameters(); 
		List<Camera.Size>	list =  cameraParameters.getSupportedPreviewSizes();
		for( int i = 0; i < list.size(); i++ )
		{
			Camera.Size		tmp = list.get(i);
			float		fAspect = (float) tmp.width/tmp.height ;
			if ( fAspect == fTargetAspect )
			{
				if ( dst == null ) {
					dst = tmp;
				}
				else {
					if ( dst.width < tmp.width )
					{
						dst = tmp;
					}
				}
			}
		}
		// If no preview size matches, the fallback is a picture size from getCameraSize, not a
		// preview size.
		if ( dst == null )
			dst = getCameraSize();
		return dst;
	}
	
}
