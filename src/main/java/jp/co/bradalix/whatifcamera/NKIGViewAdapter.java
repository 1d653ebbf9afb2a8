/*
 * Lists NKIGPhotoCellSet rows, each inflated from nkigphoto_cell and drawn as three images (left,
 * center, right). The first three photo URLs of a set are loaded into those images. Recycled row
 * views are reused instead of being inflated again. The adapter itself is set as the click
 * listener on all three images.
 */
package jp.co.bradalix.whatifcamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class NKIGViewAdapter extends ArrayAdapter<NKIGPhotoCellSet> implements View.OnClickListener {
	
	private LayoutInflater mInflater;
	
	public NKIGViewAdapter(Context context, ArrayList<NKIGPhotoCellSet> objects) {
		super(context, 0, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			// Inflates with a null root, so the layout's root parameters are not applied.
			view = mInflater.inflate(R.layout.nkigphoto_cell, null);
		}
		
		NKIGPhotoCellSet urls = getItem(position);
		
		
		// A non-empty set must hold at least three photos; with one or two, get(1) or get(2)
		// throws IndexOutOfBoundsException.
		if (urls.getPhotos().size() > 0) {

			ImageView btnL = (ImageView) view.findViewById(R.id.left);
			ImageView btnC = (ImageView) view.findViewById(R.id.center);
			ImageView btnR = (ImageView) view.findViewById(R.id.right);
			
			
			NKTools.ImageOperations(getContext(), urls.getPhotos().get(0), btnL);
			NKTools.ImageOperations(getContext(), urls.getPhotos().get(1), btnC);
			NKTools.ImageOperations(getContext(), urls.getPhotos().get(2), btnR);
			
			btnL.setOnClickListener(this);
			btnC.setOnClickListener(this);
			btnR.setOnClickListener(this);
		}

		
		return view;
	}
	
	
	@Override
	public void clear() {
		
		super.clear();
	}


	@Override
	public void onClick(View v) {
		
	}
	
	

}
