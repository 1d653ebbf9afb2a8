/*
 * Download screen that fetches part images for one or more groups in turn and shows a cancelable
 * progress dialog. In the normal mode the intent carries a list of group ids. doDownload builds
 * the file list for the first id, starts an AsyncImgDownloader with it and removes that id;
 * postExecute then calls finishDownload, which calls doDownload again until the list is empty. In
 * the PORT_AND_LAND_DL_FOR_UPDATE mode the id list starts empty, and a single pass queues the
 * missing frame parts of every owned group. The downloader reports back through this class's
 * callback methods, which set the result and finish the activity.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.bradalix.whatifcamera.AsyncTaskWithInterface.AsyncTaskCallback;
import jp.co.bradalix.whatifcamera.AsyncTaskWithInterface.AsyncTaskCallbackFinish;
import jp.co.bradalix.whatifcamera.NKConfig.nk_GETEGROUPS;
import jp.co.bradalix.whatifcamera.NKConfig.nk_part;

public class NKEGDLViewActivity extends Activity implements Serializable, AsyncTaskCallback, AsyncTaskCallbackFinish {

    private static final long serialVersionUID = 1L;

	private ProgressDialog m_ProgressDialog = null;
    private AsyncImgDownloader m_AsyncImgDownloader;
    private ArrayList<Integer> m_nEGroupIds;
    private ArrayList<String> m_DLFileNames;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// permitAll lifts StrictMode's thread checks for the main thread from here on, so disk or
    	// network work on this thread is not flagged.
    	StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder().permitAll().build() );
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.nkegdlview);

    	// 画面消えないようにするため
    	getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    	
    	// In update mode the id list is created empty, so doDownload shows only the update
    	// message, and finishDownload goes straight to the inventory query after one pass.
    	if( getIntent().getBooleanExtra( "PORT_AND_LAND_DL_FOR_UPDATE", false ) == true ) {
        	m_nEGroupIds = new ArrayList<Integer>();
    	}
    	else {
        	// Outside update mode this list must be present and non-empty, because
        	// setDownloadContents reads its first element.
        	m_nEGroupIds = getIntent().getIntegerArrayListExtra( "nEGROUP_IDs" );
    	}
    	
    	m_DLFileNames = new ArrayList<String>();
    	
        initProgressDialog();
        
        // The activity closes at once if there is no network or the file list comes out empty.
        if( doDownload() == false ) {
            finish();
        }
    }
  
    private void initProgressDialog() {
        m_ProgressDialog = new ProgressDialog( this ); 
        m_ProgressDialog.setIndeterminate(false);
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);            
        m_ProgressDialog.setCanceledOnTouchOutside( false );
        // Back can cancel the dialog; the listener attached in preExecute then cancels the
        // downloader and closes the activity.
        m_ProgressDialog.setCancelable( true );
        m_ProgressDialog.setTitle(R.string.Downloading);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    /**
     * Only a RUNNING task is cancelled; a pending or finished task is simply dropped when the
     * field is set to null.
     */
    private void DownloadTaskRelease() {
        NKTools.log( "DownloadTaskRelease() >>>" );

        if (m_AsyncImgDownloader != null) {
            if (m_AsyncImgDownloader.getStatus() == AsyncTask.Status.RUNNING) {
            	NKTools.log( "m_AsyncImgDownloader.cancel" );
            	m_AsyncImgDownloader.cancel(true);
            }
        }
        m_AsyncImgDownloader = null;
    }
  
    @Override
    protected void onPause() {
		super.onPause();

        NKTools.log("onPause");
    }
  
    @Override
    protected void onStop() {
		super.onStop();

        NKTools.log("onStop");

        // The reference is kept here; DownloadTaskRelease in onDestroy clears it.
        if (m_AsyncImgDownloader != null) {
            if (m_AsyncImgDownloader.getStatus() == AsyncTask.Status.RUNNING) {
            	m_AsyncImgDownloader.cancel(true);
            }
        }

    }
  
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NKTools.log(getClass() + "#onDestroy() >>>");
        
      	DownloadTaskRelease();
      	
      	// Viewの情報を削除する
        NKTools.cleanupView( findViewById( R.id.nkdgdlview ) );
        
    }
 
    private void setDownloadContents() {
        NKTools.log(getLocalClassName() + "#setDownloadContents() >>>");

      	m_DLFileNames.clear();
        
      	if( getIntent().getBooleanExtra( "PORT_AND_LAND_DL_FOR_UPDATE", false ) == true ) {
      		setPortAndLandDLContents();
      	}
      	else {
	        // Only the first queued id is used. doDownload removes it after starting, so the next
	        // call handles the next group.
	        boolean bIsCampaign = NKEGroups.getInstance().isCampaign( m_nEGroupIds.get(0).intValue() );
	        NKTools.log(getLocalClassName() + "#setDownloadContents() bIsCampaign=" + bIsCampaign );
	        for( int nEf = 0; nEf < 12; nEf ++ ) {
	        	for( int nPart = 0; nPart < nk_part.values().length; nPart ++ ) {
	        		// Part names pack id, effect and part as id*1000 + nEf*10 + nPart; group 12,
	        		// effect 3, part 2 gives "12032".
	        		String strPartName = String.valueOf( m_nEGroupIds.get(0).intValue() * 1000 + nEf * 10 + nPart ); 
			        
			        // For a campaign group, effects 6 to 11 add no part files. The break leaves
			        // only the inner loop, so the icon name below is still appended for each
			        // effect.
			        if( bIsCampaign == true && nEf >= 6 ) {
			            NKTools.log(getLocalClassName() + "#setDownloadContents() break" ); 
			        	break;
			        }
			        
			        m_DLFileNames.add( strPartName + ".png" );
		            NKTools.log(getLocalClassName() + "#setDownloadContents() add " + strPartName ); 
	        	}
	        	// アイコンを忘れずに登録する
	        	m_DLFileNames.add( String.valueOf( NKTools.getEGIconPosition( m_nEGroupIds.get(0).intValue() ) ) + ".png" );
	        }
	
	        NKTools.log(getLocalClassName() + "#setDownloadContents() <<<");
      	}
    }
    
    /**
     * Queues, for every owned group, each part from frame_portrait onward whose file is not yet on
     * storage.
     */
    private void setPortAndLandDLContents() {
		ArrayList<NKEGroup> EGroups = NKEGroups.getInstance().getGroups( nk_GETEGROUPS.valueOf("OWN").ordinal() );
		
		for (NKEGroup EGroup : EGroups) {
	        boolean bIsCampaign = NKEGroups.getInstance().isCampaign( EGroup.getEGId() );
	
	        for( int nEf = 0; nEf < 12; nEf ++ ) {
	        	// Starting at frame_portrait's ordinal skips the nk_part constants declared before
	        	// it.
	        	for( int nPart = nk_part.frame_portrait.ordinal(); nPart < nk_part.values().length; nPart ++ ) {
	        		String strPartName = String.valueOf( EGroup.getEGId() * 1000 + nEf * 10 + nPart ); 
			        
			        // The existence check comes before the campaign check. For effects 6 and
			        // above, files already present are skipped, and the first missing file ends
			        // that effect's loop.
			        if( NKEGroups.getInstance().isEGroupPartFileExist( strPartName ) == true ) {
			        	continue;
			        }
			        
			        NKTools.log( "strPartName : " + strPartName );
			        
			        if( bIsCampaign == true && nEf >= 6 ) {
			        	break;
			        }
			        
			        m_DLFileNames.add( strPartName + ".png" );
	        	}
	        }
		}
    }
    
    private boolean doDownload() {
		NKTools.log( "NKEGDLViewActivity doDownload() >>>" );
        
    	
        DownloadTaskRelease(); 									/* 0.ダウンロードタスクが動いていたら、とめる */

        boolean bRet = false;
        
		if( NKTools.isNetworkAvailable( this ) == true ) 			/* 1.ネットワークが繋がっているかチェックする */
		{
	        setDownloadContents(); 								/* 2.ダウンロードファイルリストを設定する */
	        
	        // An empty list returns false, which makes the caller finish the activity.
	        if( m_DLFileNames.size() > 0 )
	        {
	        	m_AsyncImgDownloader = new AsyncImgDownloader( this, this ); 
	        	m_AsyncImgDownloader.init( getApplicationContext(), SDCardCtrl.EGroupsImgsDir, "http://downloads.example/egroups/parts/" ); 

	            // The dialog title is the group about to be downloaded; in update mode only the
	            // message is set.
	            if( m_nEGroupIds.size() > 0 ) {
	            	// すべてダウンロードが終わっていないものの一番上
	                setProgressDialogTexts( NKEGroups.getInstance().getEGTitle( m_nEGroupIds.get( 0 ).intValue() ), "-1" );
	            }
	            else if( getIntent().getBooleanExtra( "PORT_AND_LAND_DL_FOR_UPDATE", false ) == true ) {
	                setProgressDialogTexts( "-1", getResources().getString( R.string.PortAndLandPartsDL ) );
	            }

	            // ダウンロード開始
	            String[] strDLFileNames = m_DLFileNames.toArray( new String[m_DLFileNames.size()] );
	            // execute returns at once, so the id is removed right after starting, and
	            // finishDownload then sees only the groups still waiting.
	            m_AsyncImgDownloader.execute( strDLFileNames ); 

	            // ダウンロード開始したので、次に進むために１つ目のIDを削除
                if( m_nEGroupIds.size() > 0 ) {
                	m_nEGroupIds.remove( 0 );
                }

	            bRet = true;

	        }
	        else
	        {
	        	bRet = false;
	        }
		} else { // ネットワークの接続に失敗
		    // Without a network a toast is shown and bRet stays false, so the caller finishes the
		    // activity.
		    errorDownload( "" );
		}

		return bRet;
    }
    
    private void setProgressDialogTexts( String strTitle, String strMsg ) {
        // The literal "-1" means leave the title or message as it is.
        if( strTitle.equals("-1") == false ) {
            m_ProgressDialog.setTitle( strTitle );
        }
        if( strMsg.equals("-1") == false ) {
            m_ProgressDialog.setMessage( strMsg );
        }
    }
    

    
    /**
     * Chains to the next queued group. When the queue is empty, the inventory query runs and the
     * activity closes; it also closes when the next group cannot start, as when the network is down.
     */
    public void finishDownload() {

    	NKTools.log("NKEGDLViewActivity finishDownload");
    	
    	if( m_nEGroupIds.size() > 0 ) {
			if( doDownload() == false ) {
				finish();
			}
    	}
    	else {
         	try {
                // Runs only after the last group. A failure is reported through NKTools.complain,
                // and the activity finishes either way.
                NKPurchase.getInstance().IABqueryInventoryAsync();
        	} catch (Exception e) {
        		NKTools.complain(this, e.getMessage());
        	}

      		finish();
      		
    	}
    }
    
    private void errorDownload( String strErrorMsg) {

    	NKTools.showToast(this,  getResources().getString( R.string.DownloadFailed ) );
        
    }

	@Override
	public void onAsyncTaskWithInterfaceFinish() {
	}
    
	@Override
	public void preExecute() {
		
		NKTools.log( getClass() + "#preExecute()" );

		m_ProgressDialog.show();
		// The cancel listener is set each time a download starts and replaces the previous one.
		m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				NKTools.log( getClass() + "#onCancel" );
				m_AsyncImgDownloader.cancel( true );
				finish();
			}
		});
		
	}

	@Override
	public void postExecute( ArrayList<String> result ) {
		
		Toast toast;

		// Success requires that the task was not cancelled and the dialog is still showing.
		// Otherwise a cancel message and RESULT_CANCELED are set, but finishDownload still runs
		// and can start the next group.
		if( (m_AsyncImgDownloader.isCancelled() == false) && m_ProgressDialog.isShowing() ) {
		    m_ProgressDialog.dismiss();
            toast = Toast.makeText(this , R.string.DownloadFinished, Toast.LENGTH_LONG);
            toast.show();
        	setResult( RESULT_OK );
		} else {
	      	toast = Toast.makeText(this , R.string.DownloadCanceled, Toast.LENGTH_LONG);
	      	toast.show();
        	setResult( RESULT_CANCELED );
		}

		finishDownload();
	}
	
	@Override
	public void progressUpdate( int progress ) {
		
		NKTools.log( getClass() + "#progressUpdate( +" + progress + "+)" );
		
		// The value goes straight to the dialog, whose maximum stays at ProgressDialog's default
		// of 100.
		m_ProgressDialog.setProgress( progress );
	}

	@Override
	public void doInBackground(String... strDLFileNames) {
	}
	 

	@Override
	public void cancel() {
		m_ProgressDialog.dismiss();

		NKTools.showToast( this,  getResources().getString( R.string.DownloadCanceled ) );
		setResult( RESULT_CANCELED );

		finish();

	}
	
	@Override
	public void failed() {
		
		m_ProgressDialog.dismiss();
	    Toast.makeText(this, R.string.DownloadFailed, Toast.LENGTH_LONG).show();   
		setResult( RESULT_CANCELED );

		finish();
	}
}
