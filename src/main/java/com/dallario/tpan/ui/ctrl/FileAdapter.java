/*
 * Binds each row of a file chooser list to one map of row values, filling an icon, a name, an
 * optional size, an optional time and an optional checkbox from the keys "img", "name", "size",
 * "isDir", "date" and "isChecked". The adapter uses the caller's list of maps as is. Checkbox
 * changes, selectAll and unSelectAll all write "isChecked" back into those maps, so the caller
 * reads selections from its own list. A map with no "isChecked" key shows no checkbox, and the
 * bulk selection methods leave it alone.
 */
package com.dallario.tpan.ui.ctrl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallario.tpan.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FileAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    private List<Map<String, Object>>  mData;

	private Format m_DateFormat = null;
    public FileAdapter(Context context, List<Map<String, Object>> data){
        mInflater = LayoutInflater.from(context);
        mData = data;
        m_DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated once and its child views are cached in a ViewHolder tag, so a
        // recycled row skips the findViewById lookups.
        if(convertView==null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.file_chooser_view_item, null);
            holder.m_fileIconView=(ImageView)convertView.findViewById(R.id.imageView_file_icon);
            holder.m_fileNameView=(TextView)convertView.findViewById(R.id.textView_file_name);
            holder.m_checkBoxView = (CheckBox)convertView.findViewById(R.id.checkBox_file);
            holder.m_fileSizeView = (TextView)convertView.findViewById(R.id.textView_file_size);
            holder.m_fileTimeView = (TextView)convertView.findViewById(R.id.textView_file_time);
            
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        
        holder.m_fileIconView.setBackgroundResource((Integer)mData.get(position).get("img"));
        holder.m_fileNameView.setText(mData.get(position).get("name").toString());
        // A null "size" hides the size text. When "size" is present, "isDir" must also be set,
        // because it is cast and unboxed here. For a directory the value is shown as a count: 0
        // shows the empty-list string and 3 shows "3 项".
        if(mData.get(position).get("size") != null){
            holder.m_fileSizeView.setVisibility(View.VISIBLE);
            if((Boolean)mData.get(position).get("isDir")){
                Long size = (Long)mData.get(position).get("size");
                if(size == 0)
                    holder.m_fileSizeView.setText(R.string.list_summary_empty);
                else
                    holder.m_fileSizeView.setText(size + " 项");
            }
            else{
                String size = convert2HumanFormat((Long)mData.get(position).get("size"));
                holder.m_fileSizeView.setText(size);
            }
        }else{
            holder.m_fileSizeView.setVisibility(View.GONE);
        }
        
        // "date" is read as epoch milliseconds for java.util.Date; a null value hides the time
        // view.
        if(mData.get(position).get("date") != null){
            holder.m_fileTimeView.setVisibility(View.VISIBLE);
            String date = m_DateFormat.format(
            		new Date((Long)mData.get(position).get("date")));
        	holder.m_fileTimeView.setText(date);
        }else{
            holder.m_fileTimeView.setVisibility(View.GONE);
        }
        
        // The listener is replaced before setChecked runs, so when a recycled checkbox changes
        // state the write goes to this position's map and not to the row the view showed before.
        final int pos=position;
        holder.m_checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Map<String, Object> map = mData.get(pos);
                map.put("isChecked", isChecked);
            }
        });
        Boolean checked = (Boolean)mData.get(position).get("isChecked");
        if(checked != null) {
            holder.m_checkBoxView.setVisibility(View.VISIBLE);
            holder.m_checkBoxView.setChecked(checked);
        }
        else
            holder.m_checkBoxView.setVisibility(View.GONE);
        
        return convertView;
    }
    
    public final class ViewHolder{
        public ImageView m_fileIconView;
        public TextView m_fileNameView;
        public CheckBox m_checkBoxView;
        public TextView m_fileSizeView;
        public TextView m_fileTimeView;
    }

    /**
     * Sets "isChecked" to true only in maps that already hold the key, so rows without a checkbox
     * stay without one. The list is not notified here, so shown rows keep their old state until
     * they are redrawn.
     */
    public void selectAll() {
        for(int i=0; i<mData.size(); i++) {
            Boolean checked = (Boolean)mData.get(i).get("isChecked");
            if(checked != null) {
                Map<String, Object> map = mData.get(i);
                map.put("isChecked", true);
            }
        }
    }
    
    /**
     * Follows the same rule as selectAll, setting the flag to false.
     */
    public void unSelectAll() {
        for(int i=0; i<mData.size(); i++) {
            Boolean checked = (Boolean)mData.get(i).get("isChecked");
            if(checked != null) {
                Map<String, Object> map = mData.get(i);
                map.put("isChecked", false);
            }
        }
    }

    public int getCount() {
        return mData.size();
    }

    public Map<String, Object> getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Picks the first unit whose shifted size lies in 1..1024 and divides by that unit in floating
     * point; anything below 1024 falls through to a plain byte count. Example: 1536 >> 10 is 1,
     * giving "1.50KB"; 5000000 >> 10 is 4882, which is too big, but >> 20 is 4, giving "4.77MB".
     */
    private String convert2HumanFormat(long size)
    {
        return (size>>10) > 0 && (size>>10) <= 1024 ? String.format("%.2fKB", size*1.0/(1<<10)) :
            (size>>20) > 0 && (size>>20) <= 1024 ? String.format("%.2fMB", size*1.0/(1<<20)) :
            (size>>30) > 0 && (size>>30) <= 1024 ? String.format("%.2fGB", size*1.0/(1<<30)) :
            (size>>40) > 0 && (size>>40) <= 1024 ? String.format("%.2fTB", size*1.0/(1L<<40)) : String.format("%dbytes", size);    
    }
}
