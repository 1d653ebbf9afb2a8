/*
 * Runs a one-second splash screen that registers Twitter kit with Fabric and then hands off to
 * NKMainActivity. After the delay, a runnable on the main thread asks the application for a boot
 * type, and goMain passes it to the main activity as the "BOOTTYPE" extra. A tap on the second
 * view sends boot type 2 instead. If the activity was launched by an ACTION_SEND image share,
 * goMain stores the shared photo's path in the NKPhoto singleton and forces boot type 3. goMain
 * finishes this activity, so whichever path reaches it first wins.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

public class NKSplashActivity extends Activity implements View.OnClickListener {
	
	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fabric
        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        // Twitter kit is registered with Fabric before any layout is built, using the key and
        // secret constants above.
        Fabric.with(this, new Twitter(authConfig));
        
    	// requestWindowFeature must come before setContentView; Android throws if a window feature
    	// is requested after content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.nksplash);
        
        // The Handler is created on the UI thread, so the posted runnable runs there too.
        final Handler hdl = new Handler();

        //セカンドビューにクリックリスナーをアタッチ
        findViewById(R.id.nksecondview).setOnClickListener(this); 

        //SDカードチェック
        if (SDCardCtrl.checkSDCardWritable()==1) {

        	//Installation.idをログに出す
            NKTools.log("Installation id : " + Installation.id());
        }

        //startup splash screen
        int nSplashDelay = 1*1000; //1 sec
        // If a tap on the second view has already called goMain, the activity is finishing and run
        // returns early, so the main activity is not started twice.
        hdl.postDelayed(new splashHandler(), nSplashDelay);
    }
    
    @Override
    protected void onStart() {
         super.onStart();
         // Called on every start, so returning to this screen reports it again, under the class
         // name relative to the package.
         NKApp.sendGAScreen(getLocalClassName());
         
    }
           
    class splashHandler implements Runnable {
    	
		@Override
		public void run() {
			// The splash may already be gone: Back, or a tap on the second view.
			if (isFinishing()) return;
			
			//NKAppの戻り値で起動種別を決める
			int nBootType = ( (NKApp)getApplication() ).checkAndSetVersion();
	        // The boot type from checkAndSetVersion can still be replaced with 3 in goMain when
	        // the activity was started by an image share.
	        goMain(nBootType);

		}
    }
    
    /**
     * On cancel, goMain(-1) starts the main activity with no BOOTTYPE extra; any other result
     * shows the second view.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	

    	if (resultCode==RESULT_CANCELED) {
        	
        	//キャンセルのときはメインへ
        	goMain(-1);
    		return;
    	}
    	
    	showSecoundView();
    }

    /**
     * Swaps the first view for the navigation bar and second view, and picks the image by locale:
     * for example, a locale of "ja_JP" loads drawable "loginfirst_ja", and any other loads
     * "loginfirst".
     */
    private void showSecoundView() {

    	findViewById(R.id.nkfirstview).setVisibility(View.GONE);
    	findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
    	findViewById(R.id.nksecondview).setVisibility(View.VISIBLE);

    	String strPart = "";
    	if (NKTools.getLocale().startsWith("ja")) {
    		strPart = "_ja";
    	}
        int nId = getResources().getIdentifier("loginfirst"+strPart, "drawable", getPackageName());

        ImageView imgView = (ImageView)findViewById(R.id.nksecondview);
        imgView.setImageResource(nId);

    }
    
    private void goMain(int nBootType) {
        
    	// The main activity receives only the BOOTTYPE extra; a shared photo reaches it through
    	// the NKPhoto singleton.
    	Intent i = new Intent(getApplication(), NKMainActivity.class);

        //intent から送られてきた画像の処理
		Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();
		
		if (Intent.ACTION_SEND.equals(action) && type != null) {
		    if (type.startsWith("image/")) {
		    	// The stream extra is read through its string form and parsed back into a Uri.
		    	Uri uri = Uri.parse(getIntent().getExtras().get(Intent.EXTRA_STREAM).toString());
    	        NKTools.log(this.getLocalClassName()+"# uri="+uri.toString());

    	        if (uri != null) {
    	            // The file's real path is stored in the "original" photo state, and boot type
    	            // 3 then replaces whatever the caller passed, including -1 and 2.
    	            NKPhoto.getInstance().setPhoto(NKTools.getRealPathFromURI(getApplicationContext(), uri), NKConfig.nkphoto_states.valueOf("original").ordinal());

    	            nBootType = 3;
    	        }
		    }
		} 

		// -1 means no BOOTTYPE extra is put on the intent.
		if (nBootType != -1) {
	        i.putExtra("BOOTTYPE", nBootType);
		}
		
        startActivity(i);

        // Finishing removes the splash from the back stack and makes isFinishing() true for the
        // pending runnable.
        finish();

    }
    
    @Override
    public void onDestroy() {

        super.onDestroy();
    	
    	//解放
    	findViewById(R.id.nksecondview).setOnClickListener(null);
    	
    	NKTools.releaseImageView((ImageView)findViewById(R.id.nksecondview));
    	NKTools.cleanupView(findViewById(R.id.nksplash));
    }
    
    @Override
	public void onClick(View v) {

    	// A tap on the second view goes straight to the main activity with boot type 2.
    	goMain(2);
    	
    }

}
