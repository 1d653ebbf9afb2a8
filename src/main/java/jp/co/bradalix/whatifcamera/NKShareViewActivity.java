/*
 * Shows a share screen where the user turns Facebook and Twitter on or off with toggle buttons,
 * types a caption and sends the current photo held by NKPhoto to each selected network. It also
 * copies a hashtag to the clipboard and hands the photo file to Instagram. Each toggle tracks
 * login state: onClick starts a login or offers a logout, the SDK callbacks set the toggle, and
 * onActivityResult sends login results back to those callbacks. When Send is pressed the screen
 * finishes straight away. The posts keep running in the background and report through Toasts on
 * the application context.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

public class NKShareViewActivity extends Activity implements View.OnClickListener, View.OnKeyListener {
    
    /**
     * Created in setFacebook during onCreate. onActivityResult passes Facebook login results to
     * it, so it must exist before any login is started.
     */
    CallbackManager _FBcallbackManager;
    /**
     * Holds the Twitter auth request code. onActivityResult compares incoming codes with it to
     * route the login result back to the authorize callback set up in onClick.
     */
    TwitterAuthClient mTwitterAuthClient = new TwitterAuthClient();
    
    /**
     * These indices also build the view id names "nkshare_btnN" and "nkshare_tbN" and are stored
     * as view tags. The layout therefore needs one button and one toggle for each index below
     * SNS_COUNT.
     */
    private static final int FACEBOOK = 0;
    private static final int TWITTER = 1;
    private static final int SNS_COUNT = 2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the helpers below, because each of them looks up views in
        // it.
        setContentView(R.layout.nkshare);
                
        // Pressing Enter in the caption field hides the keyboard instead of being handled by the
        // field; see onKey.
        findViewById(R.id.nkshare_edittext).setOnKeyListener(this);

        
        // Title
        setTitle();

        // setup buttons
        setBtns();
        
        // Facebook
        setFacebook();
        
        // Twitter
        setTwitter();
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
	    // Runs on every start, not only on creation, so the screen name is sent each time the
	    // activity becomes visible again.
	    NKApp.sendGAScreen(getLocalClassName());
	}
    
    private void setTwitter() {
        Fabric.with(this, new TweetComposer());
    }
    
    private void setFacebook() {
        // The login callbacks only change the Facebook toggle. Send reads the toggle, so a
        // successful login selects Facebook, and a cancel or error leaves it off.
        _FBcallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(_FBcallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        ((ToggleButton)findViewById(R.id.nkshare_tb0)).setChecked(true);
                    }
                    
                    @Override
                    public void onCancel() {
                        ((ToggleButton)findViewById(R.id.nkshare_tb0)).setChecked(false);
                    }
                    
                    @Override
                    public void onError(FacebookException exception) {
                        ((ToggleButton)findViewById(R.id.nkshare_tb0)).setChecked(false);
                    }
                });
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    private void setBtns() {
        // Example: when nSnsType is 1, the names "nkshare_btn1" and "nkshare_tb1" are resolved.
        // Both views get this activity as their click handler and 1 as their tag.
        for (int nSnsType = 0 ; nSnsType < SNS_COUNT ; nSnsType++) {
            NKTools.log(getClass() + "#setBtns nkshare_btn" + nSnsType);
            // Ids are resolved by name at run time, so the layout must define every name built
            // here.
            int nResId = getResources().getIdentifier("nkshare_btn" + nSnsType, "id", getPackageName());
            findViewById(nResId).setOnClickListener(this);
            findViewById(nResId).setTag(nSnsType);
            ToggleButton tb = (ToggleButton)findViewById(getResources().getIdentifier("nkshare_tb" + nSnsType, "id", getPackageName()));
            tb.setOnClickListener(this);
            tb.setTag(nSnsType);
            // A missing session clears the toggle. An existing session leaves the toggle as the
            // layout set it, rather than forcing it on.
            if (nSnsType == FACEBOOK && AccessToken.getCurrentAccessToken() == null) {
                tb.setChecked(false);
            } else if (nSnsType == TWITTER && Twitter.getSessionManager().getActiveSession() == null) {
                tb.setChecked(false);
            }
        }
    }
    
    private void setTitle() {
        findViewById(R.id.btn_title_right).setOnClickListener(this);
        findViewById(R.id.btn_title_left).setOnClickListener(this);
    }
    
    private void postPhotoOnFacebook(final String strCaption) {
        // Without a Facebook token nothing is sent. The completion Toast shows for any response
        // because the callback does not inspect it.
        if(AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/photos",
                    null,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            Toast.makeText(getApplicationContext(), getString(R.string.SendingDone), Toast.LENGTH_SHORT).show();
                        }
                    }
            );
            // The request's parameter Bundle is read, given the photo bytes and caption, and set
            // back before the asynchronous call.
            Bundle postParams = request.getParameters();
            postParams.putByteArray("picture", NKPhoto.getInstance().getPhoto());
            postParams.putString("caption", strCaption);
            request.setParameters(postParams);
            request.executeAsync();
        }
    }
    
    private void postPhotoOnTwitter(final String strCaption) {
        if(Twitter.getSessionManager().getActiveSession() != null) {
            // Without an active Twitter session nothing is sent.
            MyTwitterUploadClient uploadClient = new MyTwitterUploadClient(Twitter.getSessionManager().getActiveSession());
            MyTwitterUploadClient.MediaService mediaService = uploadClient.getMediaService();
            // The whole photo is held in memory a second time as a Base64 string. The DEFAULT
            // flags wrap the output into lines.
            String encodeData = Base64.encodeToString(NKPhoto.getInstance().getPhoto(), Base64.DEFAULT);
           
            // Upload the photo first, then tweet the caption with the returned media id
            mediaService.upload(encodeData, new Callback<TWMediaEntity>(){
                @Override
                public void success(Result<TWMediaEntity> result) {
                    // The session is read again when the upload finishes, so the client is built
                    // from whatever session is active at that moment.
                    MyTwitterApiClient twitterApiClient = new MyTwitterApiClient(Twitter.getSessionManager().getActiveSession());
                    MyTwitterApiClient.MyStatusesService statusesService = twitterApiClient.getMyStatusesService();
                    // The mediaIdString returned by the upload is what attaches the picture to the
                    // tweet carrying the caption.
                    statusesService.update(strCaption, null, result.data.mediaIdString, new Callback<Tweet>() {
                        @Override
                        public void success(Result<Tweet> result) {
                            Toast.makeText(getApplicationContext(), getString(R.string.SendingDone), Toast.LENGTH_SHORT).show();
                        }
                        
                        @Override
                        public void failure(TwitterException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.Post_failure), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                
                @Override
                public void failure(TwitterException e) {
                    
                }
            });
            
        }
    }
    @Override
    public void onClick(View v) {    
        NKTools.log("onclick:"+v.getTag());
        switch (v.getId()) {
        case R.id.btn_title_left:
            // Returns result code 105 to the caller without posting anything.
            setResult(105);
            finish();
            break;
        case R.id.btn_title_right:
            NKTools.showToast(this, getString(R.string.send));
            {
                // Send needs at least one toggle on. The caption is stored as the photo title,
                // then each checked network gets its own post. Example: Facebook on and Twitter
                // off runs only postPhotoOnFacebook. The activity then returns 104 and finishes
                // while the posts continue.
                boolean bFBToggleBtn = ((ToggleButton)findViewById(getResources().getIdentifier("nkshare_tb0", "id", getPackageName()))).isChecked();
                boolean bTwToggleBtn = ((ToggleButton)findViewById(getResources().getIdentifier("nkshare_tb1", "id", getPackageName()))).isChecked();
                if (bFBToggleBtn | bTwToggleBtn) {
                    EditText et = (EditText)findViewById(R.id.nkshare_edittext);
                    NKPhoto.getInstance().setTitle(et.getText().toString());
                    if (((ToggleButton)findViewById(getResources().getIdentifier("nkshare_tb0", "id", getPackageName()))).isChecked()) {
                        postPhotoOnFacebook(et.getText().toString());
                    }
                    if (((ToggleButton)findViewById(getResources().getIdentifier("nkshare_tb1", "id", getPackageName()))).isChecked()) {
                        postPhotoOnTwitter(et.getText().toString());
                    }
                    setResult(104);
                    finish();
                } else {
                    // With both toggles off nothing is posted and the screen stays open.
                    NKTools.complain(this, getResources().getString(R.string.Please_set_sharing_preferences));
                }
            }
            break;
            
        // When a Facebook session exists the button offers a logout. Without one there is no
        // break, so control falls into the toggle case and starts a login.
        case R.id.nkshare_btn0:
            if (AccessToken.getCurrentAccessToken() != null) {
                showLogoutDialog(FACEBOOK);
                break;
            }
        case R.id.nkshare_tb0:
                // If already logged in, clicking the toggle only flips its own checked state,
                // which selects or deselects Facebook for the next Send.
                if (AccessToken.getCurrentAccessToken() == null) {
                    // Asks for publish_actions. The result comes back through onActivityResult to
                    // the callback registered in setFacebook.
                    LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
                }
                break;

        // Follows the same pattern as Facebook: logout when a session exists, otherwise a
        // fall-through into the toggle case to log in.
        case R.id.nkshare_btn1:
            if (Twitter.getSessionManager().getActiveSession() != null) {
                showLogoutDialog(TWITTER);
                break;
            }
        case R.id.nkshare_tb1:
            if (Twitter.getSessionManager().getActiveSession() == null) {
                // The authorize result arrives through onActivityResult, which matches
                // mTwitterAuthClient's request code. Success checks the toggle and failure clears
                // it.
                mTwitterAuthClient.authorize(this, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> twitterSessionResult) {
                        ((ToggleButton)findViewById(R.id.nkshare_tb1)).setChecked(true);
                    }
                    
                    @Override
                    public void failure(TwitterException e) {
                        ((ToggleButton)findViewById(R.id.nkshare_tb1)).setChecked(false);
                    }
                });
            }
            break;
            
       case R.id.btn_copytag:
           // Uses the android.text ClipboardManager, whose setText replaces the clipboard with
           // plain text.
           ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
           cm.setText("#kawaiicam"); 
           Toast.makeText(getApplicationContext(), getString(R.string.copy_done), Toast.LENGTH_SHORT).show();
           break;
           
       case R.id.btn_instagram:
           createInstagramIntent("image/*");
           break;
        }
    }
    
    /**
     * Builds an ACTION_SEND limited to the Instagram package, attaching the photo file as a file
     * Uri stream and a text extra, then shows it in a chooser titled "Share to".
     */
    private void createInstagramIntent(String type){
          
        // インスタグラムのアプリケーションのパッケージ名
        String package_name_instagram = "com.instagram.android";
        // インテントに指定します。
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
          share.setType(type);
          share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          share.putExtra(android.content.Intent.EXTRA_TEXT, "kawaiicam");
          share.setPackage(package_name_instagram);
        // 画像ファイルを指定します。
        
        Uri uri = Uri.fromFile(NKPhoto.getInstance().getPhotoFile());
        share.putExtra(Intent.EXTRA_STREAM, uri); 
        // 共有画面を表示します。
        startActivity(Intent.createChooser(share, "Share to"));
    }
    
    public void goAppEntrance(View v) {
        // Returns result code 109 and closes. The View parameter matches the shape of a click
        // handler.
        setResult(109);
        finish();        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NKTools.cleanupView(findViewById(R.id.nkshare));
        // Removes the listeners set in onCreate and setBtns, looking up the buttons with the same
        // name-built ids.
        findViewById(R.id.nkshare_edittext).setOnKeyListener(null);
        for (int nSnsType = 0 ; nSnsType < SNS_COUNT ; nSnsType++) {
            findViewById(getResources().getIdentifier("nkshare_btn" + nSnsType, "id", getPackageName())).setOnClickListener(null);
            findViewById(getResources().getIdentifier("nkshare_tb" + nSnsType, "id", getPackageName())).setOnClickListener(null);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        boolean processed = false;
        // Only the Enter key-down is consumed. Returning true keeps the field from handling it,
        // while other keys and key-up events pass through.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Hide the soft keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
            processed = true;
        }
        
        return processed;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NKTools.log(getClass() + "#onActivityResult requestCode=" + requestCode);
        
        // The two checks are independent. Each SDK receives only the request code it issued.
        if (CallbackManagerImpl.RequestCodeOffset.valueOf("Login").toRequestCode() == requestCode) {
            _FBcallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (mTwitterAuthClient.getRequestCode() == requestCode) {
            mTwitterAuthClient.onActivityResult(requestCode,resultCode,data);
        }
    }
    
    /**
     * Any value other than FACEBOOK is treated as Twitter for the title. The dialog asks whether
     * to log out.
     */
    public void showLogoutDialog(final int nSNS) {
        String strTitle;
        if (nSNS == FACEBOOK) {
            strTitle = getString(R.string.Facebook);
        } else {
            strTitle = getString(R.string.Twitter);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(strTitle);
        alertDialogBuilder.setMessage("ログアウトしますか？");
        // Confirming logs out of the chosen network and clears its toggle, so the next Send skips
        // it.
        alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (nSNS == FACEBOOK) {
                    LoginManager.getInstance().logOut();
                    ((ToggleButton)findViewById(R.id.nkshare_tb0)).setChecked(false);
                } else if (nSNS == TWITTER) {
                    Twitter.logOut();
                    ((ToggleButton)findViewById(R.id.nkshare_tb1)).setChecked(false);
                }
            }
        });
        // Choosing No, or cancelling with back, leaves the session and toggle unchanged.
        alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
