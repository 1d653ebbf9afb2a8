/*
 * Wraps GCM registration in one shared instance. init stores a context and registers a receiver
 * for "DISPLAY_MESSAGE" broadcasts. regist either asks GCM for a new id, or, when an id exists but
 * the server has not recorded it, runs a one-shot background task that reports the id to the app
 * server. destroy cancels that task and releases the receiver. init must run first, since every
 * other method uses the stored context.
 */
package jp.co.bradalix.whatifcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;

public class GCMFront {

	private static GCMFront m_instance = new GCMFront();
	private GCMFront() {}	
	public static GCMFront getInstance() {
		return m_instance;
	}

	private Context m_Context = null;
	
	public void init(Context con) {
		m_Context = con;
		m_Context.registerReceiver(mHandleMessageReceiver, new IntentFilter("DISPLAY_MESSAGE"));
	}
	  
	public void regist() {
		GCMRegistrar.checkDevice(m_Context);
		GCMRegistrar.checkManifest(m_Context);
		
        final String regId = GCMRegistrar.getRegistrationId(m_Context);
        NKTools.log("regId " + regId );
        
        // An empty id means the device has no GCM registration yet, so registration is requested
        // with the configured sender id.
        if (regId.equals("")) {
            GCMRegistrar.register(m_Context, NKConfig.GCM_SENDER_ID);
        } else {
	    	if (GCMRegistrar.isRegisteredOnServer(m_Context)) {
	    		NKTools.log(m_Context.getString(R.string.already_registered));
	    	} else if(mRegisterTask != null) {
	    		// The task can only be executed once, so run it only while still pending
	    		NKTools.log("mRegisterTask.getStatus()="+mRegisterTask.getStatus());
	    		// Once onPostExecute nulls the field, later calls in this state only log nothing
	    		// further.
	    		if( mRegisterTask.getStatus() == AsyncTask.Status.PENDING) {
	    			NKTools.log("mRegisterTask execute");
	    			mRegisterTask.execute(regId);
	    		}
	    	}
        }
	}

	public void unregist() {			
        final String regId = GCMRegistrar.getRegistrationId(m_Context);
        if (regId != null && !regId.isEmpty()) {
        	GCMRegistrar.unregister(m_Context);
        }
	}
	
	protected void destroy() {
		if(mRegisterTask != null) {
			// Passing true allows interrupting a server call in progress.
			mRegisterTask.cancel(true);
		}
		m_Context.unregisterReceiver(mHandleMessageReceiver);
	    GCMRegistrar.onDestroy(m_Context);
	}
	  
	AsyncTask<String, Void, Void> mRegisterTask = new AsyncTask<String, Void, Void>() 
	{
		@Override
		protected Void doInBackground(String... params) 
		{
			String regId = params[0];
			// The id "-1" removes the server record, then unregisters locally. Any other id is
			// reported, and a failed report undoes the local GCM registration.
			if(!regId.equals("-1")) {
				boolean registered =
			    		GCMServerUtilities.register(m_Context, regId , NKTools.getLoginCookie(m_Context));
				if (!registered) { GCMRegistrar.unregister(m_Context); }
			} else {
				GCMServerUtilities.unregister(m_Context, regId , NKTools.getLoginCookie(m_Context));
				GCMRegistrar.unregister(m_Context);
			}
		return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			mRegisterTask = null;
		}
	};

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        NKTools.log("GCMFront onReceive");
	    }
	};
	
	
}
