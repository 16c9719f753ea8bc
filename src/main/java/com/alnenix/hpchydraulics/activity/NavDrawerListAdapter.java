/*
 * Feeds a list of navigation drawer entries to a list view: each row is inflated from the
 * drawer_list_item layout, or a recycled row is reused, and the row's icon and title are then set
 * from the entry at that position.
 */
package com.alnenix.hpchydraulics.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenix.hpchydraulics.R;

import java.util.ArrayList;

class NavDrawerListAdapter extends BaseAdapter {
 
	private Context context;
	/**
	 * The caller's list is kept by reference, so count and row contents follow any later changes
	 * to it.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;
 
	NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}
 
	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id; no separate id is stored with an item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (mInflater != null) {
                convertView = mInflater.inflate(R.layout.drawer_list_item, null, false);
            }
		}
		// Bind the item also when a recycled view is reused
		if (convertView != null){
			ImageView imgIcon = convertView.findViewById(R.id.icon);
			TextView txtTitle = convertView.findViewById(R.id.title);
			imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
			txtTitle.setText(navDrawerItems.get(position).getTitle());
		}
		// If no view was recycled and the inflater service is unavailable, this returns null.
		return convertView;
	}
}
