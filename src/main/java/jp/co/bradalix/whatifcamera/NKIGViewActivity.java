/*
 * Shows a grid of Instagram photos for one tag and pages through the feed as the user scrolls. On
 * every resume, without a stored token the login panel is shown. With a token, the paging URL is
 * reset to the first page, both lists are emptied, a fresh adapter is attached and the first page
 * is fetched. Scrolling to the end fetches the next page, while the _isLoading flag keeps only one
 * request in flight. Each response appends thumbnails and links to two parallel lists, so a grid
 * position indexes both. Tapping a cell opens its link in NKWebViewActivity. Logout clears the
 * token and swaps the grid for the login panel.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NKIGViewActivity extends Activity implements AdapterView.OnItemClickListener {
	
	NKIGGridViewAdapter _igGridViewAdapter = null;
	/**
	 * Parallel to _linkUrls: the photo at index n belongs to the link at index n.
	 */
	ArrayList<String> _photoUrls = new ArrayList<String>();
	ArrayList<String> _linkUrls = new ArrayList<String>();
	
	ListView _igListView = null;
	/**
	 * URL of the next page to fetch; null means no request is made.
	 */
	String _strNextUrl = null;
	
	private boolean _isLoading = false;
	private AsyncJsonLoader _asyncJsonLoader = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nkigview);
		
	}
	
	@Override
	protected void onResume() {
		
		NKTools.showToast(this,  "NKMainActivity#onResume() ");
		super.onResume();
		if (NKUser.getInstance().getIGToken(getApplicationContext()) == null) {
			findViewById(R.id.igloginbg).setVisibility(View.VISIBLE);
		} else {
			// Every resume starts again from the first page, using the current token, and attaches
			// a new adapter over the emptied _photoUrls list.
			_strNextUrl = "https://api.instagram.com/v1/tags/kawaiicam/media/recent?access_token="+NKUser.getInstance().getIGToken(getApplicationContext());
			// The lists are emptied before setGridView, so the new adapter starts from an empty
			// grid.
			_photoUrls.clear();
			_linkUrls.clear();
			setGridView();
			findViewById(R.id.igloginbg).setVisibility(View.GONE);
			findViewById(R.id.gridview).setVisibility(View.VISIBLE);
			loadJson();
		}
		
	}


	private void setGridView() {

		GridView gridview = (GridView) findViewById(R.id.gridview);
		_igGridViewAdapter = new NKIGGridViewAdapter(this);
		_igGridViewAdapter.setPhotos(_photoUrls);
		gridview.setAdapter(_igGridViewAdapter);
		
		// 選択したとき
		gridview.setOnItemClickListener(this);
		
		//---------------------------------------------------------
		// 末尾までスクロールしたら次のページを読み込む
		gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// This also fires while the grid is empty, because 0 + 0 >= 0, and on every scroll
				// callback at the end; the guard in loadJson stops repeated requests.
				if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
					loadJson();
				}
			}
		});
	}
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
		NKApp.sendGAScreen(getLocalClassName());
	}
	

	
	private void loadJson() {
		Log.d(NKConfig.TAG, getLocalClassName() + "#loadJson");
		
		// Only one request runs at a time, and none runs once there is no next page.
		if (!_isLoading && _strNextUrl != null) {
			
			_asyncJsonLoader = new AsyncJsonLoader(new AsyncJsonLoader.AsyncCallback() {
				@Override
				public void preExecute() {
				}
				
				@Override
				public void postExecute(JSONObject result) {
					// After a null result the next scroll to the end asks for the same page again.
					if (result != null) {
						try {
							JSONArray arr = result.getJSONArray("data");
							for (int n = 0; n < arr.length(); n++) {
								// Reads data[n].images.thumbnail.url and data[n].link; both lists
								// grow by one per entry, keeping them in step.
								_photoUrls.add(arr.getJSONObject(n).getJSONObject("images").getJSONObject("thumbnail").getString("url"));
								_linkUrls.add(arr.getJSONObject(n).getString("link"));
							}
							
							// The last page has no next_url: nothing more is fetched.
							_strNextUrl = result.getJSONObject("pagination").optString("next_url", null);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// The adapter is notified even after a parse error, so any entries added
						// before the exception still show.
						_igGridViewAdapter.notifyDataSetChanged();
					}
					_isLoading = false;
				}
				
				@Override
				public void progressUpdate (int progress) {
				}
				
				@Override
				public void cancel() {
					// A cancelled request releases the flag, so a later scroll can fetch again.
					_isLoading = false;
				}
			});
			
			
			// Set before execute, so scroll callbacks that arrive while the request runs are
			// ignored.
			_isLoading = true;
			_asyncJsonLoader.execute(_strNextUrl);
			
		}
		
	}
	
	private void createPhotosList() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NKTools.log(getClass().toString() + "-------------------------->" + position);
		// Uses the same index as the photo grid, which the parallel lists make valid.
		String strUrl = _linkUrls.get(position);
		if (!strUrl.isEmpty()) {
			Intent i = new Intent(this, NKWebViewActivity.class);
			i.putExtra("INITIAL_PATH", strUrl);
			startActivity(i);
		}
		
	}
	
	public void onClick(View v) {
		NKTools.log(getClass().toString() + "#onClick");
		if (v.getId() == R.id.btn_logout) {
			NKUser.getInstance().removeIGToken(getApplicationContext());
			findViewById(R.id.igloginbg).setVisibility(View.VISIBLE);
			findViewById(R.id.gridview).setVisibility(View.GONE);
		} else if (v.getId() == R.id.igloginbg) {
			Intent i = new Intent(this, NKInstagramAuthWebViewActivity.class);
			// When the auth activity finishes, onResume runs again and picks up any token it
			// stored.
			startActivityForResult(i, 111);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		NKTools.log("onDestroy");
		
		super.onDestroy();
		// Cancelling stops a pending result from updating this activity's lists and adapter after
		// it is destroyed.
		if (_asyncJsonLoader != null) {
			_asyncJsonLoader.cancel(true);
			
		}
		
		
	}
	
}
