// Stand-in for the Facebook SDK (com.facebook.login.LoginManager): a login starts the stand-in login
// screen (com.facebook.FacebookActivity) for result; RESULT_OK signs in with a new token, any other
// result cancels. logOut clears the token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

	private static LoginManager sInstance;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(
				CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
				new CallbackManagerImpl.Callback() {
					@Override
					public boolean onActivityResult(int resultCode, Intent data) {
						// Never reports onError, unlike the SDK; every result that is not OK is a
						// cancel.
						if (resultCode == Activity.RESULT_OK) {
							AccessToken.setCurrentAccessToken(new AccessToken());
							callback.onSuccess(new LoginResult());
						} else {
							callback.onCancel();
						}
						return true;
					}
				});
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		// The permissions are ignored; the SDK asks the user to grant them.
		activity.startActivityForResult(new Intent(activity, FacebookActivity.class), CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
