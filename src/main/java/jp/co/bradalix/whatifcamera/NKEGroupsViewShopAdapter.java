/*
 * Binds NKEGroup rows to shop list cells, filling title, licenser and price, and choosing the
 * download button's look from the row's own state. All three buttons carry the group ID as a tag,
 * and onClick reads it back to send a detail or a purchase-or-download request to the parent
 * activity. The parent must be set with setParent before cells are shown or clicked, because icon
 * loading uses it and onClick casts it to NKShopViewActivity.
 */
package jp.co.bradalix.whatifcamera;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NKEGroupsViewShopAdapter extends ArrayAdapter<NKEGroup> implements View.OnClickListener {
    private LayoutInflater mInflater;
    /**
     * Must be an NKShopViewActivity, since onClick casts it to that type.
     */
    public Activity m_parent;
    
    public void setParent(Activity parent){
    	m_parent = parent;
    }
    public NKEGroupsViewShopAdapter(Context context, ArrayList<NKEGroup> objects) {
    	// Passes 0 as the resource because getView inflates the cell layout itself.
    	super(context,0/* unused. inflated within getView() */, objects);
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (convertView == null) {
			// Inflates only when no recycled view is given; a recycled cell keeps the state it was
			// last given.
			view = mInflater.inflate(R.layout.nkegroups_cell, null);
		}

		ImageButton egicn_btn = (ImageButton) view
				.findViewById(R.id.nkegroups_cell_egicon);
		NKEGroup item = getItem(position);
		if (item != null) {
			egicn_btn.setOnClickListener(this);

			TextView title = (TextView) view
					.findViewById(R.id.nkegroups_cell_title);
			title.setText(item.getEGTitle());

			TextView licenser = (TextView) view
					.findViewById(R.id.nkegroups_cell_licenser);
			licenser.setText(item.getLicenser());

			TextView price = (TextView) view
					.findViewById(R.id.nkegroups_cell_price);
			price.setText(item.getEGPrice());

			ImageButton detail_btn = (ImageButton) view
					.findViewById(R.id.nkegroups_cell_detail);
			detail_btn.setOnClickListener(this);

			ImageButton download_btn = (ImageButton) view
					.findViewById(R.id.nkegroups_cell_download);
			download_btn.setOnClickListener(this);

			// the download button depends on the own state
			if (NKConfig.nk_OWNSTATE.valueOf("OWN").ordinal() == Integer
					.parseInt(item.getOwnState())) {
				price.setText(R.string.already_downloaded);

				download_btn.setVisibility(View.INVISIBLE);
				download_btn.setImageResource(R.drawable.eg_cell_btn2);
			} else if (NKConfig.nk_OWNSTATE.valueOf("DL").ordinal() == Integer
					.parseInt(item.getOwnState())) {
				download_btn.setVisibility(View.VISIBLE);
				download_btn.setImageResource(R.drawable.eg_cell_btn2);
			} else if (NKConfig.nk_OWNSTATE.valueOf("PAYBYTICKET").ordinal() == Integer
					.parseInt(item.getOwnState())) {
				download_btn.setVisibility(View.INVISIBLE);
			} else {
				// Any other state, such as BUY, shows the purchase image.
				download_btn.setVisibility(View.VISIBLE);
				download_btn.setImageResource(R.drawable.eg_cell_btn1);
			}

			// The same group ID goes on all three buttons so onClick can tell the group without
			// knowing the position.
			detail_btn.setTag(item.getEGId());
			egicn_btn.setTag(item.getEGId());
			download_btn.setTag(item.getEGId());
			
			// The icon file name comes from NKTools.getEGIconPosition for the group ID and loads
			// into the icon button.
			NKTools.ImageOperations(m_parent,
					"http://assets.example/egroups/parts/" + String.valueOf(NKTools.getEGIconPosition(item.getEGId())) + ".png",
					(ImageView)view.findViewById(R.id.nkegroups_cell_egicon));
		}

		return view;
	}

    @Override
    public void clear() {
    	super.clear();
    }

	/**
	 * Icon and detail buttons open the detail view; the download button goes to the
	 * purchase-or-download handler.
	 */
	@Override
	public void onClick(View v) {
		// the tag holds the group ID
		if (v.getId() == R.id.nkegroups_cell_egicon
				|| v.getId() == R.id.nkegroups_cell_detail) {
			((NKShopViewActivity) m_parent).showEGDetailView(Integer.valueOf(v
					.getTag().toString()));
		} else if (v.getId() == R.id.nkegroups_cell_download) {
			((NKShopViewActivity) m_parent).pushedPurchaseOrDownloadBtn(Integer
					.valueOf(v.getTag().toString()));
		}
	}
	
}
