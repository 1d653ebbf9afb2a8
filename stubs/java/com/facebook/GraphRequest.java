// Stand-in for the Facebook SDK (com.facebook.GraphRequest): a Graph API call that reaches no
// network. The stand-in service keeps every executed request in `executed` (in order, with its
// parameters) and answers it on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	/** The requests executed so far: what the stand-in service was sent. */
	public static final List<GraphRequest> executed = Collections.synchronizedList(new ArrayList<GraphRequest>());

	private final String mGraphPath;
	private final Callback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(String graphPath, Callback callback) {
		mGraphPath = graphPath;
		mCallback = callback;
	}

	/** graphObject would be posted as the body; the app passes null and sets parameters instead. */
	public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
		// accessToken and graphObject are dropped; the SDK keeps both.
		return new GraphRequest(graphPath, callback);
	}

	public String getGraphPath() {
		return mGraphPath;
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void executeAsync() {
		executed.add(this);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					// An empty response with no JSON and no error, unlike the SDK's.
					mCallback.onCompleted(new GraphResponse());
				}
			}
		});
	}
}
