/*
 * Shows a full-screen, focusable popup with an optional title and a list of icon-labelled menu
 * items, and reports the chosen item's id to a listener given at construction. addMenuItem keeps
 * the adapter's rows and the menu_ids list in the same order, so a clicked row position maps to
 * its id. show centers the window over a parent view with a scale-in animation. Picking an item or
 * tapping anywhere on the backdrop layout dismisses the popup.
 */
package com.dallario.tpan.ui.ctrl;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dallario.tpan.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuPanel extends PopupWindow
{
	public interface OnMenuItemSelectedListener
	{
		public void OnMenuItemSelected(int menu_id);
	}
	
	private LinearLayout mLayout;
	private LayoutInflater mInflater;
	private Context mContext;
	private MenuAdapter mAdapter;
	/**
	 * Runs parallel to the adapter's items: index i holds the id reported when row i is clicked.
	 * The first addMenuItem creates it.
	 */
	private List<Integer> menu_ids;
	
	public PopupMenuPanel(Context context, String title, OnMenuItemSelectedListener listener)
	{
		super(context);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.widget_popup_menu, null);
		
		TextView head_title = (TextView) layout.findViewById(R.id.popup_menu_title);
		// A null or empty title hides the header row entirely rather than showing a blank line.
		if (title == null || title.length() == 0)
		{
			head_title.setVisibility(View.GONE);
		}
		else
		{
			head_title.setVisibility(View.VISIBLE);
			head_title.setText(title);
		}
		
		mAdapter = new MenuAdapter();
		ListView body = (ListView) layout.findViewById(R.id.popup_menu_body);
		body.setAdapter(mAdapter);
		// With no listener, rows get no click handler, and the popup closes only through the
		// backdrop or a dismiss call made elsewhere.
		if (listener != null){
		    final OnMenuItemSelectedListener itemSelectEvent = listener;
    		body.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				// The row position indexes menu_ids directly, which relies on addMenuItem
    				// having appended to both lists together.
    				itemSelectEvent.OnMenuItemSelected(menu_ids.get(position));
    		        dismiss();
    			}
    		});
		}
        
        // The layout fills the screen (see the FILL_PARENT sizes below), so a tap that misses the
        // list lands here and closes the popup.
        layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
        
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        
        mLayout = layout;
        setContentView(mLayout);
        setFocusable(true);
        // A non-null background drawable lets the PopupWindow respond to outside touches and the
        // back key.
        setBackgroundDrawable(new BitmapDrawable());
        
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
	}
	
	public void addMenuItem(String name, int res_id, int menu_id)
	{
		addMenuItem(name, res_id, menu_id, null);
	}
	
	/**
	 * extInfo is optional; null hides the extra-info line for that row.
	 */
	public void addMenuItem(String name, int res_id, int menu_id, String extInfo)
	{
		mAdapter.addItem(name, res_id, extInfo);
		if (menu_ids == null)
			menu_ids = new ArrayList<Integer>();
		menu_ids.add(menu_id);
	}
	
	/**
	 * Empties both lists together so row positions and ids stay aligned. The adapter's clear
	 * notifies the list of the change.
	 */
	public void clearAll()
	{
		if (menu_ids != null)
			menu_ids.clear();
		if (mAdapter != null)
			mAdapter.clear();
	}
	
    public void show(View parent) 
	{
        this.setAnimationStyle(R.style.PopupMenuAnimation);
        LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.popup_menu_container);
        container.setAnimation( AnimationUtils.loadAnimation(mContext, R.anim.scale_in) );
        // update applies the animation style set above, and then the window is shown centered with
        // zero offset.
        update();
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
    
    private class MenuAdapter extends BaseAdapter
    {
    	private List<ItemObject> items = new ArrayList<ItemObject>();
    	
    	private class ItemObject
    	{
    		private String name;
			private Integer img_res_id;
			private String ext_info;
			
			public ItemObject(String name, Integer img_res_id, String ext_info)
			{
				this.name = name;
				this.img_res_id = img_res_id;
				this.ext_info = ext_info;
			}
			
			public String Name() { return name; }
			public Integer ResID() { return img_res_id; }
			public String ExtInfo() { return ext_info; }
    	}
    	
    	public MenuAdapter()
    	{
    	}
    	
    	/**
    	 * Unlike clear, adding does not call notifyDataSetChanged.
    	 */
    	public void addItem(String name, int res_id, String ext_info)
    	{
    		ItemObject item = new ItemObject(name, res_id, ext_info);
    		items.add(item);
    	}
    	
    	public void clear()
    	{
    		if (items != null)
    		{
    			items.clear();
    			notifyDataSetChanged();
    		}
    	}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the list passes one and inflates a new row only when
			// convertView is null. Every field is rewritten afterwards, so nothing from the old
			// row remains.
			if(v == null) 
			{
		        v = mInflater.inflate(R.layout.widget_popup_menu_item, parent, false);
			}
			
			ImageView obj_img = (ImageView) v.findViewById(R.id.icon);
			TextView obj_text = (TextView) v.findViewById(R.id.name);
			TextView obj_ext_info = (TextView) v.findViewById(R.id.ext_info);
			LinearLayout ext_info_container = (LinearLayout) v.findViewById(R.id.ext_info_container);
			
	        ItemObject item = items.get(position);
	        obj_img.setImageResource( item.ResID() );
	        obj_text.setText( item.Name() );
	        // Visibility is set in both branches because a recycled row may carry the other state.
	        if (item.ExtInfo() == null)
	        {
	        	ext_info_container.setVisibility(View.GONE);
	        }
	        else
	        {
	        	obj_ext_info.setText(item.ExtInfo());
	        	ext_info_container.setVisibility(View.VISIBLE);
	        }
	        return v;
		}
    }
}
