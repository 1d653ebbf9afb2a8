/*
 * Bridges the layout's SurfaceView to the shared NKCamera. setCamera opens a camera, and setParams
 * picks picture and preview sizes and resizes this view. The SurfaceHolder callbacks start,
 * restart and stop the preview as the surface comes and goes. setCamera must come before
 * setParams, since sizes are read from the opened camera. The preview starts from whichever comes
 * last, surfaceCreated or setParams, as tracked by m_bSurfaceExists. surfaceDestroyed only stops
 * the preview, so the owner must call releaseCamera.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Camera preview surface of the nkcamera layout. The camera itself is the NKCamera singleton; this
 * view opens it, sizes it and itself, and starts the preview once its surface exists.
 */
public class NKCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Kept for the display orientation, which depends on which camera was opened.
	 */
	private int m_nCameraID = 0;
	private boolean m_bSurfaceExists = false;

	public NKCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/** Opens the camera with the given id. */
	public void setCamera(int nCameraID) {
		m_nCameraID = nCameraID;
		NKCamera.getInstance().init(nCameraID);
	}

	/**
	 * Chooses the picture and preview sizes for the screen and sizes this view to the given
	 * width.
	 * @param nWidth window width
	 * @param fAspect usable window height / width
	 */
	public void setParams(int nWidth, float fAspect) {
		NKCamera camera = NKCamera.getInstance();
		Camera.Size pictureSize = camera.getCameraSizeFromAspect(fAspect);
		// The preview is matched to the picture's ratio rather than the screen's, so it shows the
		// framing the photo will have.
		Camera.Size previewSize = camera.getPreviewSizeFromAspect((float) pictureSize.width / pictureSize.height);
		NKTools.log("picture " + pictureSize.width + "x" + pictureSize.height + " preview " + previewSize.width + "x" + previewSize.height);

		Camera.Parameters params = camera.getParameters();
		params.setPictureSize(pictureSize.width, pictureSize.height);
		params.setPreviewSize(previewSize.width, previewSize.height);
		camera.setParameters(params);

		// Rotation for the current display and camera; it also decides below which preview side
		// runs along the view's width.
		int nDeg = camera.getCameraDisplayOrientation((Activity) getContext(), m_nCameraID);
		camera.setDisplayOrientation(nDeg);

		// The sensor is landscape: turned by 90 or 270 degrees the preview is shown upright, so
		// its width runs along the view's height.
		float fPreviewAspect = (float) previewSize.width / previewSize.height;
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = nWidth;
		// With nWidth 1080 and a 1920x1080 preview (aspect 1.78), the height is 1080*1.78 = 1920
		// at 90 degrees and 1080/1.78 = 607 at 0 degrees.
		lp.height = (nDeg % 180 == 0) ? (int) (nWidth / fPreviewAspect) : (int) (nWidth * fPreviewAspect);
		setLayoutParams(lp);

		// When the surface already exists no surfaceCreated will follow, so the preview is started
		// here.
		if (m_bSurfaceExists) {
			startPreview(getHolder());
		}
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			NKCamera.getInstance().setPreviewDisplay(holder);
			NKCamera.getInstance().startPreview();
		} catch (IOException e) {
			// A failed display binding is only logged, and the preview stays off.
			NKTools.log("setPreviewDisplay error " + e.getMessage());
		}
	}

	public void autoFocus(Camera.AutoFocusCallback callback) {
		NKCamera.getInstance().autoFocus(callback);
	}

	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		NKCamera.getInstance().takePicture(shutter, raw, jpeg);
	}

	public int getCameraPictureOrientation(int nCameraID) {
		return NKCamera.getInstance().getCameraPictureOrientation((Activity) getContext(), nCameraID);
	}

	public void stopPreview() {
		NKCamera.getInstance().stopPreview();
	}

	public void releaseCamera() {
		NKCamera.getInstance().releaseCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		NKTools.log("NKCameraPreview surfaceCreated");
		m_bSurfaceExists = true;
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		NKTools.log("NKCameraPreview surfaceChanged " + width + "x" + height);
		// Restarted so the preview follows the surface's new size or format.
		NKCamera.getInstance().stopPreview();
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		NKTools.log("NKCameraPreview surfaceDestroyed");
		m_bSurfaceExists = false;
		NKCamera.getInstance().stopPreview();
	}
}
