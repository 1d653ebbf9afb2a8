/*
 * Feeds a GridView with one ImageView per photo URL and loads each image through
 * NKTools.ImageOperations. The URL list is held by reference, so a caller that appends to it and
 * calls notifyDataSetChanged makes the new cells appear. Recycled cells remember their last
 * position in the view tag, so the image is reloaded only when a cell moves to a different
 * position.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class NKIGGridViewAdapter extends BaseAdapter {

	private Context mContext;
	
	ArrayList<String> _photoUrls = new ArrayList<String>();
	
	public NKIGGridViewAdapter(Context c) {
		
		mContext = c;
	}
	
	public void setPhotos(ArrayList<String> photos) {
		// Keeps the caller's list itself, not a copy; the activity appends to this same list as
		// pages arrive.
		_photoUrls = photos;
		
	}

	@Override
	public int getCount() {
		return _photoUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		
		if (convertView == null) {
			WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			
			
			imageView = new ImageView(mContext);
			// Sizes cells to a third of the display width: with a 1080-pixel display, min width is
			// 360, min height 321 and max height 360.
			imageView.setMinimumWidth(disp.getWidth() / 3);
			imageView.setMinimumHeight((disp.getWidth() / 3) - 39);
			imageView.setMaxHeight(disp.getWidth() / 3);
			
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			imageView.setPadding(0, 0, 0, 0);
			
			NKTools.ImageOperations(mContext, _photoUrls.get(position), imageView);
		} else {
			imageView = (ImageView) convertView;
			// 直前に別の位置を表示していたセルなら画像を読み込み直す
			if (!Integer.valueOf(position).equals(imageView.getTag())) {
				imageView.setImageDrawable(null);
				NKTools.ImageOperations(mContext, _photoUrls.get(position), imageView);
			}
		}
		imageView.setTag(position);
		
		return imageView;
	}
	
}
