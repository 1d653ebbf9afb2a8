/*
 * Cover screen that runs inside a parent NKMainActivity. It fills a row with up to eight icons for
 * groups from the NOTOWN list, loading each icon from a cached PNG on storage or starting a
 * download task for it, and a tap on an icon opens that group's detail view through the parent.
 * reloadUI clears and rebuilds the row on every resume. It does the same whenever the NKEGroups
 * singleton reports a finished reload, because onCreate registers this activity as its listener.
 * Pending icon downloads are held in m_Tasks and are cancelled whenever the row is cleared.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import jp.co.bradalix.whatifcamera.NKConfig.nk_GETEGROUPS;
import jp.co.bradalix.whatifcamera.NKEGroupsViewShopIcnDLTask.OnTaskCompleted;
import jp.co.bradalix.whatifcamera.NKTools.OnReloadDoneListener;

public class NKCoverViewActivity extends Activity implements OnReloadDoneListener, OnTaskCompleted {
    
    /**
     * showAdScrView shows at most this many icons (orders 0 to 7).
     */
    static final int RECOMMEND_MAX = 8;
    
    /**
     * Icon download tasks are kept here so they are cancelled with the icon row they fill, and
     * by onCameraStart before leaving the screen.
     */
    ArrayList<NKEGroupsViewShopIcnDLTask> m_Tasks = new ArrayList<NKEGroupsViewShopIcnDLTask>();
    protected static final String LOGOUT = "logout";
    
    @Override
    protected void onStart() {
        super.onStart();
        
        NKApp.sendGAScreen( getLocalClassName() );
    }

    /**
     * Casts getParent() to NKMainActivity, so this works only while the activity is a child of
     * that activity; the group is looked up by id in the NKEGroups singleton.
     */
    public void showEGDetailView( int nEGId ) {
    	
    	((NKMainActivity) getParent()).showEGDetailView( NKEGroups.getInstance().getGroup( nEGId ) );

    }
    
    /**
     * Starts the camera with the first group in the OWN list. When that list is empty no camera
     * starts, but the icon row is still cleared.
     */
    public void onCameraStart( View v ) {
        for( NKEGroupsViewShopIcnDLTask Task : m_Tasks ) {
            Task.cancel( true );
        }
        
    	// valueOf turns the enum name into a constant whose ordinal is the list index getGroups
    	// expects; valueOf throws if no constant has that name.
    	if (NKEGroups.getInstance().getGroups( nk_GETEGROUPS.valueOf("OWN").ordinal() ).size() > 0) {
	    	int nEGId = NKEGroups.getInstance().getGroups( nk_GETEGROUPS.valueOf("OWN").ordinal() ).get(0).getEGId();
	    	// The chosen id is stored on the NKPhoto singleton before the parent starts the camera
	    	// with the same id.
	    	NKPhoto.getInstance().setEGroupId( nEGId );
			((NKMainActivity) getParent()).startCamera( nEGId );
    	}
		
		clearMyCameraScrView();
    }
    
    public void onClickShop( View v ) {
    	
		Intent itt = new Intent( this, NKShopViewActivity.class );
		// Request code 121 is the one onActivityResult checks to pick up a group id returned by
		// the shop screen.
		startActivityForResult( itt, 121 );

    }
    
    public void onClickPop( View v ) {

    	((NKMainActivity) getParent()).changeTab("1");

    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        NKTools.log(getLocalClassName() +"#onCreate() >>>");
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        setContentView(R.layout.nkcover);
		
        // onResume always follows onCreate and calls reloadUI, which clears the row and builds it
        // again, so the first appearance builds the row twice.
        showAdScrView();
        
        // Registering as the reload listener makes OnReloadDone rebuild the row once NKEGroups has
        // new data.
        NKEGroups.getInstance().setReloadDoneListener( this );
		
		changeBG();
    }

	public void changeBG() {
		NKCoverImage.getInstance().setImageViewWithRandom(this);
	}
    
    private void reloadUI() {
    	
		NKTools.log( "NKCoverView reloadUI() >>> " );
    	
		// Clearing first cancels the old download tasks and recycles the old icons, so they do not
		// pile up beside the new ones.
		clearMyCameraScrView();
		((LinearLayout) findViewById( R.id.my_camera_linearlayout )).removeAllViews();
        showAdScrView();
        
    }
    

	/**
	 * Cancels and forgets every pending icon download, then detaches each icon's click listener
	 * and recycles its bitmap before removing all children.
	 */
	private void clearMyCameraScrView() {
		NKTools.log( "clearMyCameraScrView" );
		for( NKEGroupsViewShopIcnDLTask Task : m_Tasks ) {
			Task.cancel( true );
		}
		m_Tasks.clear();

		// Nothing is removed inside the loop, so the child count stays fixed and every child is
		// visited before removeAllViews runs.
		for (int n = 0; n < ((LinearLayout) findViewById( R.id.my_camera_linearlayout )).getChildCount(); n ++) {
			// 子Viewオブジェクトを取得
			View v = ((LinearLayout) findViewById( R.id.my_camera_linearlayout )).getChildAt(n);
			if (v != null) {
				ImageView btn = (ImageView) v.findViewById(R.id.nk_recommended_icon);
		   		if( btn == null ) {
		   			NKTools.log( "btn is null" );
		   		} else {
	    			btn.setOnClickListener( null );
	    			NKTools.RecycleImageView(btn);
		   		}
			}
		}
		((LinearLayout) findViewById( R.id.my_camera_linearlayout )).removeAllViews();
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	NKTools.log("NKCoverViewActivity onResume");
    	
		// SDカードチェック
		int res = SDCardCtrl.checkAll();
		// checkAll returns -1 when all checks pass; any other value is used as a string resource
		// id, logged, and the activity is finished.
		if (res != -1) {
	    	NKTools.log(getResources().getString(res));
	        finish();
		}
    	
		NKTools.memoryInfo( getApplicationContext(), NKConfig.TAG );
		
    	// finish() does not end this method, so reloadUI still runs after a failed storage check.
    	reloadUI();
    }
    
    @Override
    protected void onDestroy() {
    	NKTools.log("NKCoverViewActivity onDestroy >>>");
    	super.onDestroy();
    	
		clearMyCameraScrView();

		// The background image is recycled after the icon row, and cleanupView then walks the root
		// nkcover layout.
		NKTools.RecycleImageView( (ImageView)findViewById(R.id.bg) );

        NKTools.cleanupView( findViewById( R.id.nkcover ) );
    	
    	
    	NKTools.log("NKCoverViewActivity onDestroy <<<");
	}
	
	@Override
	public void OnReloadDone() {

		NKTools.log("NKCoverViewActivity OnReloadDone");
		
    	reloadUI();
	}

	@Override
	public void OnReloadFailed() {

		// Two messages appear: the literal text through NKTools on the parent activity, and a
		// localized toast on this activity.
		NKTools.showToast( getParent(), "OnReloadFailed" );
		
        Toast.makeText(this, getString(R.string.Failed_to_get_data), Toast.LENGTH_SHORT).show();
    }
    

	private void showAdScrView() {
		NKTools.log( "showMyCameraScrView" );

		// Starting at -1 gives the first icon order 0 and tag "eicon_view0". With ten NOTOWN
		// groups, orders 0 to 7 are added and the loop breaks on the ninth group.
		int nCameraScrOrder = -1; 
		
		ArrayList<NKEGroup> EGroups = NKEGroups.getInstance().getGroups( nk_GETEGROUPS.valueOf("NOTOWN").ordinal() );
		
		for (NKEGroup EGroup : EGroups) {
			// The check runs before the increment, so the last icon added has order RECOMMEND_MAX - 1.
			if( nCameraScrOrder + 1 >= RECOMMEND_MAX ) {
				break;
			}
			
			nCameraScrOrder ++;
			
			View v = getLayoutInflater().inflate( R.layout.recommended_icns, null);
			v.setTag(  "eicon_view" + String.valueOf(nCameraScrOrder) );
			ImageView btn = (ImageView) v.findViewById( R.id.nk_recommended_icon );
			int nId = EGroup.getEGId();
    		// The group id is stored as the icon's tag so that iconOnClickListener can read it
    		// back.
    		btn.setTag(nId);
			
			// Use the cached icon if present, otherwise download it
			String strDLFileName = String.valueOf( NKTools.getEGIconPosition( nId ) ) + ".png";
			// The cached file name comes from getEGIconPosition for the id, not from the id
			// itself.
			File file = new File( SDCardCtrl.EGroupsImgsDir + strDLFileName );
			if (file.exists()) {			
				Bitmap bmp = NKBitmapFactory.getBitmap(this, Uri.fromFile( file ), Config.ARGB_8888, 1);
				btn.setImageBitmap(bmp);
			}
			else {
				// The task receives btn through execute and this activity as its listener;
				// onTaskCompleted below is empty, so nothing follows here when a download ends.
				NKEGroupsViewShopIcnDLTask Task = new NKEGroupsViewShopIcnDLTask( getApplicationContext(), strDLFileName, this );
				try {
                   	// If the executor rejects the task, the exception is dropped and no download
                   	// runs for this icon, but the task is still added to m_Tasks.
                   	Task.execute( btn );
				}
				catch(RejectedExecutionException e) {
					
				}
				m_Tasks.add( Task );
			}
			
			((LinearLayout) findViewById( R.id.my_camera_linearlayout )).addView( v );
			
			btn.setOnClickListener( iconOnClickListener );
		}
		
	}
    
    private OnClickListener iconOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
    		// The tag set in showAdScrView is an Integer; toString and Integer.valueOf turn it
    		// back into the id.
    		int nEGId = Integer.valueOf( v.getTag().toString() );
			showEGDetailView( nEGId );
		}
	};
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode == 121) {
    		if ((data != null) && (resultCode == RESULT_OK)) {
    	        // The shop returns the chosen group in the extra "showegdetail", and -1 means none
    	        // was sent.
    	        int nEGId = data.getIntExtra("showegdetail", -1);

    	        if( nEGId != -1 ) {
    	        	showEGDetailView( nEGId );
    	        }
    		}
    	}
    }
    

	/**
	 * Required by OnTaskCompleted; the cover screen ignores download results.
	 */
	@Override
	public void onTaskCompleted(String strDLFileName, Boolean bIsSuccess) {
	}
}
