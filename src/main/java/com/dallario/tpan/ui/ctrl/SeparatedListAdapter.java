/*
 * Merges several child adapters into one list, with each preceded by a header row that the
 * subclass's getHeaderView draws. A flat position is resolved by walking the sections in order,
 * each taking its child count plus one rows. Every child adapter is observed, so a change in any
 * of them re-notifies this adapter. Sections also route HistoryItem insert, add and remove calls
 * to their child adapter, choosing its concrete type from the caption.
 */
package com.dallario.tpan.ui.ctrl;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.dallario.tpan.R;
import com.dallario.tpan.db.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public abstract class SeparatedListAdapter extends BaseAdapter {

	/**
	 * The constructor overwrites this with a string resource. A section whose caption matches it
	 * case-insensitively is treated as holding a HistoryMulSelectAdapter, and every other section
	 * as holding a HistoryAdapter.
	 */
	private String KEY_DOWNLOAD_HISTORY = "最近下载";
	private final List<Section> sections = new ArrayList<Section>();
	public final static int TYPE_SECTION_HEADER = 0;
	public class Section {
		public String caption;
		public Adapter adapter;
		public Section(String caption, Adapter adapter) {
			this.caption = caption;
			this.adapter = adapter;

		}

		/**
		 * The adapter is cast according to the caption, so a section added with a mismatched
		 * adapter type fails here with a ClassCastException.
		 */
		public void insertItem(int index, HistoryItem item) {
			if (caption.equalsIgnoreCase(KEY_DOWNLOAD_HISTORY)) {
				HistoryMulSelectAdapter adap = (HistoryMulSelectAdapter) adapter;
				adap.insertItem(index, item);
				adap.notifyDataSetChanged();
			} else {
				HistoryAdapter adap = (HistoryAdapter) adapter;
				adap.insertItem(index, item);
				adap.notifyDataSetChanged();
			}
		}
		
		public void addItem(HistoryItem item) {
			if (caption.equalsIgnoreCase(KEY_DOWNLOAD_HISTORY)) {
				HistoryMulSelectAdapter adap = (HistoryMulSelectAdapter) adapter;
				adap.addItem(item);
				adap.notifyDataSetChanged();
			} else {
				HistoryAdapter adap = (HistoryAdapter) adapter;
				adap.addItem(item);
				adap.notifyDataSetChanged();
			}
		}
		
		/**
		 * Unlike insertItem and addItem, removal does not call notifyDataSetChanged, so the caller
		 * must refresh the list.
		 */
		public HistoryItem removeItem(int index) {
			HistoryItem item;
			if (caption.equalsIgnoreCase(KEY_DOWNLOAD_HISTORY)) {
				HistoryMulSelectAdapter adap = (HistoryMulSelectAdapter) adapter;
				item = adap.removeItem(index);
			} else {
				HistoryAdapter adap = (HistoryAdapter) adapter;
				item = adap.removeItem(index);
			}
			return item;
		}
	}
	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent, int itemCount);
	private Context mContext;
	/**
	 * addSection registers this on every child adapter, so a change inside one section refreshes
	 * the whole merged list.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver () {

		@Override
        public void onChanged() {
            notifyDataSetChanged();
        }

	};
	public SeparatedListAdapter(Context context) {
		mContext = context;
		KEY_DOWNLOAD_HISTORY = context.getString(R.string.download_record_download_just_now);
	}
	public void addSection(String section, Adapter adapter) {
		sections.add(new Section(section, adapter));
		adapter.registerDataSetObserver(mDataSetObserver);
	}
	
	/**
	 * Matches case-insensitively, while the insert, add, remove and count helpers below compare
	 * captions case-sensitively.
	 */
	public Section getSection(String key) {
		for (int i = 0; i < sections.size(); i++) {
			Section section = sections.get(i);
			if (section.caption.equalsIgnoreCase(key)) {
				return sections.get(i);
			}
		}
		return null;
	}
	
	public void clear(){
		sections.clear();
	}
	
	public void clearSection(String key){
		for (int i = 0; i < sections.size(); i++) {
			Section section = sections.get(i);
			if (section.caption.equalsIgnoreCase(key)) {
				sections.remove(i);
			}
		}
	}
	
	/**
	 * Only the first section with exactly this caption receives the item. When no caption matches,
	 * the item is dropped silently.
	 */
	public void insertItemToSection(String caption, int postion, HistoryItem item){
		for (Section section : sections) {
			if (section.caption.equals(caption)) {
				section.insertItem(postion, item);
				break;
			}
		}
	}
	
	public void addItemToSection(String caption, HistoryItem item){
		for (Section section : sections) {
			if (section.caption.equals(caption)) {
				section.addItem(item);
				break;
			}
		}
	}
	
	/**
	 * Without a break, every section with this caption is asked to remove, and the last result is
	 * returned. The result is null when nothing matches.
	 */
	public HistoryItem removeItemFromSection(String caption, int position){
		HistoryItem item = null;
		for (Section section : sections) {
			if (section.caption.equals(caption)) {
				item = section.removeItem(position);
			}
		}
		return item;
	}
	
	public int getAllItemCount() {
		int total = 0;
		for (Section section : sections) {
			total += section.adapter.getCount();
		}
		return total;
	}
	public int getItemCount(String caption) {
		for (Section section : sections) {
			if (section.caption.equals(caption)) {
				return section.adapter.getCount();
			}
		}
		return 0;
	}
	@Override
	public Object getItem(int position) {
		// Example: sections with 2 and 3 items give the rows H,a0,a1,H,b0,b1,b2. For position 4,
		// the first section's size is 3 and 4 is not below it, so position becomes 1; in the
		// second section 1 is below 4, which gives child item 0. Position 0 within a section
		// returns the Section itself as the header item.
		for (Section section : this.sections) {
			if (position == 0)
				return section;
			int size = section.adapter.getCount() + 1;
			// check if position inside this section
			if (position < size)
				return section.adapter.getItem(position - 1);
			// otherwise jump into next section
			position -= size;
		}
		return null;
	}
	@Override
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Section section : this.sections)
			total += section.adapter.getCount() + 1;
		return total;
	}
	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (Section section : this.sections)
			total += section.adapter.getViewTypeCount();
		return total;
	}
	@Override
	public int getItemViewType(int position) {
		// type holds the first index of the current section's block. With sections having 1 and 2
		// view types, the first section's child types map to 1 and the second's to 2 and 3. A
		// position past the last row returns -1.
		int type = 1;
		for (Section section : this.sections) {
			if (position == 0)
				return TYPE_SECTION_HEADER;
			int size = section.adapter.getCount() + 1;
			// check if position inside this section
			if (position < size)
				return type + section.adapter.getItemViewType(position - 1);
			// otherwise jump into next section
			position -= size;
			type += section.adapter.getViewTypeCount();
		}
		return -1;
	}
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	@Override
	public boolean isEnabled(int position) {
		// Headers are not clickable. Any other row, including a position past the end (type -1),
		// reports enabled.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public boolean isEmpty(){
		return (getCount() == 0);
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Section section : this.sections) {
			if (position == 0)
				return getHeaderView(section.caption, sectionnum, convertView, parent, section.adapter.getCount());
			int size = section.adapter.getCount() + 1;
			// check if position inside this section
			if (position < size)
				return section.adapter.getView(position - 1, convertView, parent);
			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}
	@Override
	public long getItemId(int position) {
		// Ids are flat positions, so they change whenever a section grows or shrinks, and
		// hasStableIds reports false accordingly.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

}
