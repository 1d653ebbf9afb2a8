/*
 * Shows a camera preview through NKCameraPreview and lets the user take a photo, switch cameras,
 * or go back to the album. The camera id and the file name for the saved photo come from the
 * starting intent. init runs on every resume to wire buttons and open the camera, and onPause
 * releases it. The shutter button or camera key starts autofocus, its callback takes the picture,
 * and the picture callback saves the JPEG, registers it with NKPhoto and finishes with RESULT_OK.
 * The album button finishes with result code 116 instead.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

public class NKCameraActivity 
	extends Activity
	implements View.OnClickListener
{
	private		NKCameraPreview 		m_CameraPreview = null;
	private		int						m_nCameraID = 0;
	private		String					m_SaveImageFileName = null;
	
	
	/**
	 * These values are passed as camera ids, and the switch button toggles between them.
	 */
	private static int			OUTCamera 				= 0;
	private static int			INCamera 				= 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nkcamera);
		
		// Falls back to camera 0 when the intent carries no id.
		m_nCameraID = getIntent().getIntExtra( getResources().getString(R.string.IntentCameraID), NKCameraActivity.OUTCamera);
	    m_SaveImageFileName = getIntent().getStringExtra( getResources().getString(R.string.IntentSaveImgFileName) );
	}
	@Override
	protected void onStart() 
	{	
		super.onStart();
		NKApp.sendGAScreen( getLocalClassName());
	}	
	
    public int getWindowWidth() {
        // ディスプレイのインスタンス生成
        WindowManager wm = 		(WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = 			wm.getDefaultDisplay();
        return  disp.getWidth();
    }
    public float getAspect()
    {
    	 WindowManager wm = 		(WindowManager) getSystemService(Context.WINDOW_SERVICE);
         Display disp = 			wm.getDefaultDisplay();
        Rect rectgle= new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int StatusBarHeight= rectgle.top;
        // Height without the status bar, divided by width: e.g. 1920 high with a 75-pixel status
        // bar and 1080 wide gives 1845/1080, about 1.708.
        float fAspect = ( (float)disp.getHeight() - (float)StatusBarHeight) /(float)disp.getWidth();
        NKTools.log("h"+disp.getHeight()+  " w"+ disp.getWidth()+"StatusBarHeight"+ StatusBarHeight+ "aspect" +fAspect);
        return fAspect;
    }
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
    	// The hardware camera key shoots the same way as the shutter button, via autofocus and
    	// then capture.
    	if ( keyCode == KeyEvent.KEYCODE_CAMERA )
    	{
    		if ( m_CameraPreview != null ) {
    			m_CameraPreview.autoFocus(CameraAutoFocusCallback);
    		}
    		else {
    			result = super.onKeyDown(keyCode, event);
    		}
    	}
    	else if ( keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress() ) {
    		return result;    		
    	}
    	else {
    		result = super.onKeyDown(keyCode, event);
    	}
    	return result;
    }
    
	@SuppressWarnings("deprecation")
	private void	init()
    {
    	findViewById(R.id.AlbumButton).setOnClickListener(this);
    	findViewById(R.id.ShutterButton).setOnClickListener(this);
    	// The switch button is hidden below Gingerbread or when the device reports fewer than two
    	// cameras.
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
    		if ( Camera.getNumberOfCameras() > 1 ) {
    			findViewById(R.id.InOutButton).setOnClickListener(this);
    		}
    		else {
    			findViewById(R.id.InOutButton).setVisibility(View.INVISIBLE);
    		}
    	} else {
    		findViewById(R.id.InOutButton).setVisibility(View.INVISIBLE);
    	}
    	
    	m_CameraPreview = ( NKCameraPreview )findViewById(R.id.CameraPreview);
    	m_CameraPreview.setCamera(m_nCameraID);
    	try {
    		m_CameraPreview.setParams(getWindowWidth(), getAspect());
    	}
    	catch ( Exception e ) {
    		NKTools.complain(this, e.getMessage());
    	}
    }
	private void	GoEdit(byte[] data) {
		// Both outcomes return RESULT_OK; only a successful save registers the file with NKPhoto
		// as the original photo.
		if ( savePhotoFromByte(data) ) {
			String		strFilePath = SDCardCtrl.NKAlbumDir +  m_SaveImageFileName;
	        NKPhoto.getInstance().setPhoto(strFilePath , NKConfig.nkphoto_states.valueOf("original").ordinal());
			setResult(Activity.RESULT_OK);
		}
		else {
			setResult(Activity.RESULT_OK);
		}
		finish();
	}
	
	private boolean savePhotoFromByte(byte[] data )
	{
		boolean	bAns = false;
		int	ori = m_CameraPreview.getCameraPictureOrientation(m_nCameraID);
		// The bitmap is rotated by the picture orientation of the current camera before it is
		// saved.
		Bitmap	bmp = NKBitmapFactory.getBitmap(this, data, ori, Bitmap.Config.ARGB_8888);
		String		strFilePath = SDCardCtrl.NKAlbumDir +  m_SaveImageFileName;

		// The raw bytes are written to the album path first, and SaveImage only runs if that write
		// succeeds; the bitmap is recycled in either case.
		if ( NKTools.saveFileFromData(strFilePath, data ) )
		{
			if ( NKBitmapFactory.SaveImage(getContentResolver(), bmp, strFilePath, m_SaveImageFileName, this) )
				bAns = true;
		}
		bmp.recycle();
		return bAns;
	}
	
	private    	Camera.AutoFocusCallback CameraAutoFocusCallback = new Camera.AutoFocusCallback() {
    	public void onAutoFocus(boolean success, Camera camera) {
    		NKTools.log("AutoFocusCallback");
    		// The picture is taken whether or not focusing succeeded.
    		m_CameraPreview.takePicture(CameraShutterCallback, null, CamerPictureCallback );
    	}
    };

    private    	Camera.ShutterCallback CameraShutterCallback = new Camera.ShutterCallback() {
    	public void onShutter() {
    	}
    };
    private    	Camera.PictureCallback CamerPictureCallback = new Camera.PictureCallback() {
    	public void onPictureTaken(byte[] data, Camera camera) {
    		// Null picture data is ignored, so the activity stays open without a result.
    		if ( data != null ) {
    			NKTools.log("PictureCallback");
    			GoEdit ( data );
    		}
    	}
    };    
    @Override
	protected void onResume() 
	{
		super.onResume();
		NKTools.log(getClass() + "#onResume");
		NKTools.memoryInfo( getApplicationContext(), NKConfig.TAG);		
    	init();
		NKTools.log("setup finish");
	}    
	@Override
	protected void onPause() 
	{
		super.onPause();
		NKTools.log("NKCameraActivity onPause");
		// Releasing here frees the camera while the activity is in the background; onResume
		// reopens it through init.
		m_CameraPreview.releaseCamera();
	}
	
	@Override
	protected void onDestroy() 
	{	
		super.onDestroy();
		NKTools.log("NKCameraActivity onDestroy() >>>");
		m_CameraPreview.stopPreview();
		m_CameraPreview.releaseCamera();
		// Listeners are detached and button images released before the view tree is cleaned up,
		// and then finalization and garbage collection are requested.
		findViewById(R.id.InOutButton).setOnClickListener(null);
    	findViewById(R.id.AlbumButton).setOnClickListener(null);
    	findViewById(R.id.ShutterButton).setOnClickListener(null);
    	NKTools.releaseImageView( ( ImageButton ) findViewById( R.id.ShutterButton ) );
    	NKTools.releaseImageView( ( ImageButton ) findViewById( R.id.InOutButton ) );    	
		NKTools.cleanupView(findViewById(R.id.nkcameraview));
		
		//Garbage Collection
		System.runFinalization();
		System.gc();
	}
	
	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.ShutterButton )
		{
			NKTools.log("shutter");
			if ( m_CameraPreview != null ) {
				m_CameraPreview.autoFocus(CameraAutoFocusCallback);
			}
		}
		else if ( v.getId() == R.id.InOutButton )
		{
			if ( m_nCameraID == INCamera )
			{
				m_nCameraID = OUTCamera;
			}
			else {
				m_nCameraID = INCamera;
			}
			// The current camera is stopped and released before the other id is opened and the
			// preview is resized for it.
			m_CameraPreview.stopPreview();
	    	m_CameraPreview.releaseCamera();
	    	m_CameraPreview.setCamera(m_nCameraID);
			m_CameraPreview.setParams(getWindowWidth(), getAspect());
	    	
		}
		else if ( v.getId() == R.id.AlbumButton )
		{
			m_CameraPreview.stopPreview();
	    	m_CameraPreview.releaseCamera();
	    	// Finishes with result code 116 rather than RESULT_OK, after releasing the camera.
	    	setResult(116);
	    	finish();
		}
	}
	
}
