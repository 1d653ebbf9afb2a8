/*
 * Singleton that stores a single token string in the private SharedPreferences file "SP_IG_TOKEN",
 * under the key PROPERTY_IG_TOKEN. Each method opens the preferences from the Context passed in,
 * so no Context is kept.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class NKUser implements Serializable {
	public static final String PROPERTY_IG_TOKEN = "sharedpref_ig_token";
	private static final long serialVersionUID = 1L;
	/**
	 * Created eagerly when the class loads. The private constructor prevents any other instance.
	 */
	private static NKUser m_instance = new NKUser();
	private NKUser(){}
	public static NKUser getInstance(){return m_instance;}
	public void setIGToken(String strToken, Context con) {
		SharedPreferences prefs = con.getSharedPreferences("SP_IG_TOKEN",Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_IG_TOKEN, strToken);
	    // commit() writes synchronously on the calling thread.
	    editor.commit();
	}
	/**
	 * Gets the stored Instagram token.
	 * 
	 * @return the token, or null if no token is stored.
	 */
	public String getIGToken(Context con) {
		SharedPreferences prefs = con.getSharedPreferences("SP_IG_TOKEN", Context.MODE_PRIVATE);
		// Defaults to "", so a missing key and a stored empty value both lead to null.
		String strToken = prefs.getString(PROPERTY_IG_TOKEN, "");
		if (strToken.isEmpty()) {
			NKTools.log("Registration not found.");
			return null;
		}
		return strToken;
	}
	/**
	 * Removes the stored Instagram token from the shared preferences.
	 */
	public void removeIGToken(Context con) {
		SharedPreferences prefs = con.getSharedPreferences("SP_IG_TOKEN",Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.remove(PROPERTY_IG_TOKEN);
	    editor.commit();
	}

}
