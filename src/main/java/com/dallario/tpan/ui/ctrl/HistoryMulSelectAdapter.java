/*
 * Drives a multi-select list of transfer history rows. Each HistoryItem is drawn with a layout
 * picked by its transfer state, and each row also has a CheckItem holding a checked flag. mDatas
 * and mCheckItemList are parallel lists: each add, insert, remove, clear and sort changes both at
 * the same index, so row i and check entry i belong together. A row's checkbox sends changes
 * through MyOnCheckedChangeListener into toggleMultiSelected, while getCheckedList and
 * getCheckedCount read the flags back for the caller.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallario.tpan.R;
import com.dallario.tpan.db.model.HistoryItem;
import com.dallario.tpan.util.CommonUtil;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryMulSelectAdapter extends BaseAdapter{
    private Context mContext = null;
    private List<HistoryItem> mDatas = null;
    /**
     * Index-aligned with mDatas, and every entry starts unchecked.
     */
    private List<CheckItem> mCheckItemList = null;
    private LayoutInflater mInflater = null;
    private TextView file_name_view = null;
    private TextView tv_fsize = null;
    
    private TextView create_at_view = null;
    private ImageView icon_view = null;
    private ProgressBar progress_view = null;
    private TextView error_message_view = null; 
    private CheckBox clearCheckBox = null;
    /**
     * A View visibility constant applied to each row's checkbox as the row is bound. The default,
     * GONE, hides selection until setCheckable changes it.
     */
    private Integer clearCheckBoxVisibility = View.GONE;
    
    private View.OnClickListener mOnClickListener  = null; 
	private Format mDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
    public HistoryMulSelectAdapter(Context context, View.OnClickListener listener) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDatas = new ArrayList<HistoryItem>();
        mCheckItemList = new ArrayList<CheckItem>();
        mOnClickListener = listener;
    }

    public int getCount() {
        return mDatas.size();
    }

    public HistoryItem getItem(int position) {
        return mDatas.get(position);
    }
    
    public HistoryItem removeItem(int position)
    {
        HistoryItem item = null;
        
        if(mDatas != null && position < mDatas.size())
        {
            // Removes the check entry and the item at the same index to keep both lists aligned.
            // Later CheckItems keep their recorded positions and are not renumbered.
            mCheckItemList.remove(position);
            item = mDatas.remove(position);
        }

        return item;
    }

    public void insertItem(int position, HistoryItem item)
    {
        // The new entry records the index given here; entries already after it keep their old
        // recorded positions.
        CheckItem checkItem = new CheckItem(position, item.getId(), false);
        mCheckItemList.add(position, checkItem);
        mDatas.add(position, item);
    }
    
    public boolean addItem(HistoryItem item)
    {
        // The recorded position is the current size, which is the index the item takes once it is
        // appended.
        CheckItem checkItem = new CheckItem(mDatas.size(), item.getId(), false);
        mCheckItemList.add(checkItem);
        return mDatas.add(item);
    }
    
    public void clear()
    {
        mCheckItemList.clear();
        mDatas.clear();
        this.notifyDataSetInvalidated();
    }
    
    /**
     * Sorts only when isHistory is true, putting higher ids first. The check entries are made again
     * in the new order, unchecked, so each still matches the row at its index.
     */
    public void reSortDatas(boolean isHistory)
    {
        if(isHistory) {
            Collections.sort(mDatas, new HistoryComparator());
            for(int i = 0; i < mDatas.size(); i++)
                mCheckItemList.set(i, new CheckItem(i, mDatas.get(i).getId(), false));
        }
    }

    public long getItemId(int position) {
        return mDatas.get(position).getId();
    }
    
    public int getPositionById(int id) {
        int pos = 0;
        for(HistoryItem item:mDatas)
        {
            if(item.getId() == id)
                return pos;
            pos++;
        }
        return -1;
    }
    
    /**
     * Also notifies the list, so rows redraw with the new flag.
     */
    public void toggleMultiSelected(int position, boolean isChecked)
    {
        CheckItem checkItem = mCheckItemList.get(position);
        checkItem.setIsChecked(isChecked);
        notifyDataSetChanged();
    }
    
    /**
     * Changes flags only and does not notify the list. It relies on both lists having the same
     * length, because getCount counts mDatas.
     */
    public void checkAll()
    {
        int count = getCount();
        for(int i = 0; i < count; i++)
        {
            CheckItem checkItem = mCheckItemList.get(i);
            checkItem.setIsChecked(true);
        }
    }
    
    public void unCheckAll()
    {
        int count = getCount();
        for(int i = 0; i < count; i++)
        {
            CheckItem checkItem = mCheckItemList.get(i);
            checkItem.setIsChecked(false);
        }
    }
    
    /**
     * Returns the adapter's own CheckItem objects in row order, not copies, and an empty list when
     * nothing is checked.
     */
    public List<CheckItem> getCheckedList()
    {
        List<CheckItem> result = new ArrayList<CheckItem>();
        for(CheckItem item : mCheckItemList)
        {
            if(item.getIsChecked())
                result.add(item);
        }
      
      return result;
    }

    public int getCheckedCount()
    {
        int count = 0;
        for(CheckItem item : mCheckItemList)
        {
            if(item.getIsChecked())
                count++;
        }
      
        return count;
    }
    
    /**
     * Expects View.VISIBLE, View.INVISIBLE or View.GONE; the value takes effect on rows bound
     * after the call.
     */
    public void setCheckable(int checkable) {
        clearCheckBoxVisibility = checkable;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        if(position >= mDatas.size())
            return null;
        
        HistoryItem fInfo = getItem(position);
         
        Integer state = fInfo.getState();
        
        // A view is reused only if its tag shows it was inflated for the same state; otherwise a
        // new row is inflated.
        if(convertView == null
            || (Integer)convertView.getTag() != state){
            // use a layout specific to the transfer state
            int res_id = 0;
            if(state == 2){
                res_id = R.layout.widget_history_list_item_finish;
            }
            else if(state == -1)
            {
                res_id = R.layout.widget_history_list_item_error;
            }
            else if(state == 1)
            {
                res_id = R.layout.widget_history_list_item_waiting;
            }
            else if(state == 0)
            {
                res_id = R.layout.widget_history_list_item_transfering;
            }
            else
            {
                res_id = R.layout.widget_history_list_item;
            }
                
            convertView = mInflater.inflate(res_id, parent, false);
            convertView.setTag(state);       
        }
        
        initSubCtrls(convertView, position, state);
                
        int icon_id = CommonUtil.getIconIdWithExt(fInfo.getPath());
        icon_view.setImageResource(icon_id);
        String file_name = new File(fInfo.getPath()).getName();
        file_name_view.setText(file_name);        
        tv_fsize.setText(CommonUtil.convert2HumanFormat(fInfo.getSize()));
        // Shows transferred bytes against the file size as the maximum, with both values cast to
        // int.
        if(progress_view != null)
        {
            progress_view.setMax((int)fInfo.getSize());
            progress_view.setProgress((int)fInfo.getTransferSize());
        }
        if(create_at_view != null)
        {
            String op_time_str = mDataFormat.format(fInfo.getTransferTime());
            create_at_view.setText(op_time_str);
        }
        // Only layouts with the clear checkbox show selection; the flag comes from the check entry
        // at the same index as the row.
        if(clearCheckBox != null)
        {
            Boolean isChecked = mCheckItemList.get(position).getIsChecked();
            clearCheckBox.setChecked(isChecked);
        }
        if(error_message_view != null)
        {
            String errorMessage = CommonUtil.getErrorMessageByCode(mContext, fInfo.getErrorCode());
            error_message_view.setText(errorMessage);
        }
        
        // The text left on the view is the error message, plus a retry hint for any error code
        // other than 2002.
        if(error_message_view != null) {
            String errorMessage = CommonUtil.getErrorMessageByCode(mContext, fInfo.getErrorCode());
            if(fInfo.getErrorCode() != 2002)
                errorMessage += ", 点击重试";
            error_message_view.setText(errorMessage);
        }
        return convertView;
    }
    
    private void initSubCtrls(View v,int position, int state)
    {
        icon_view = (ImageView)v.findViewById(R.id.file_icon);
        file_name_view = (TextView)v.findViewById(R.id.file_name);
        tv_fsize = (TextView)v.findViewById(R.id.file_size);
        create_at_view = (TextView) v.findViewById(R.id.file_create_at);        
        progress_view = (ProgressBar)v.findViewById(R.id.file_download_progressbar);
        clearCheckBox = (CheckBox)v.findViewById(R.id.file_checkBox_clear);
        if(clearCheckBox != null)
        {
            // The listener is attached before getView calls setChecked, so setting a recycled box
            // updates this position's entry. The ItemTag lets the click listener identify the row
            // by position and id.
            clearCheckBox.setTag(new ItemTag(position, (int)getItemId(position)));
            clearCheckBox.setOnCheckedChangeListener(new MyOnCheckedChangeListener(position));
            clearCheckBox.setOnClickListener(mOnClickListener);
            clearCheckBox.setVisibility(clearCheckBoxVisibility);
        }
        error_message_view = (TextView) v.findViewById(R.id.file_transfer_error);
    }
    
    /**
     * Orders by descending id, so ids 3, 7, 5 become 7, 5, 3.
     */
    private class HistoryComparator implements Comparator<HistoryItem>
    {
        public int compare(HistoryItem arg0, HistoryItem arg1) {
            int id0 = arg0.getId();
            int id1 = arg1.getId();
            return id0 > id1 ? -1 : (id0 < id1 ? 1 : 0);
        }
    } 
    
    /**
     * Captures the row position when the row is bound. A recycled view gets a new listener, so a
     * change always toggles the entry for the row currently shown.
     */
    private class MyOnCheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {
        private int position = 0;
         
        public MyOnCheckedChangeListener(int pos){
            position = pos;
        }
        
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            toggleMultiSelected(position, isChecked);
        }      
    } 
    
    public static class ItemTag {
        private Integer mPosition; 
        private Integer mId;
        
        public ItemTag(int position, int id){
            mPosition = position;
            mId = id;
        }
        
        public Integer getPosition() {
            return mPosition;
        }
        
        public Integer getId() {
            return mId;
        }
    }  
    
    /**
     * Holds one row's selection. mId is the item id at creation, and mPosition is the index at
     * creation or at the last reSortDatas; only mIsChecked changes after that, through
     * setIsChecked.
     */
    public class CheckItem
    {
        private Integer mPosition; 
        private Integer mId;
        private Boolean mIsChecked;
        
        public CheckItem(int position, int id, boolean isChecked){
            mPosition = position;
            mId = id;
            mIsChecked = isChecked;
        }
        
        public Integer getPosition() {
            return mPosition;
        }
        
        public Integer getId() {
            return mId;
        }
        
        public Boolean getIsChecked() {
            return mIsChecked;
        }
        
        public void setIsChecked(Boolean isChecked)
        {
            mIsChecked = isChecked;
        }
    }
}
