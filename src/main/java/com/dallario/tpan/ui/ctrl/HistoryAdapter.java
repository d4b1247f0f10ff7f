/*
 * Feeds a list of transfer history rows from an in-memory list of HistoryItem, drawing each row
 * with a layout chosen by the item's transfer state. getView inflates or reuses a row, then
 * initSubCtrls looks up that row's child views and stores them in adapter fields, and the rest of
 * getView fills those fields. Each row's external-operation button carries an ItemTag holding its
 * position and id, and reports to the one click listener passed to the constructor. Adding,
 * inserting, removing and sorting change the list without notifying it; only clear notifies.
 */
package com.dallario.tpan.ui.ctrl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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

public class HistoryAdapter extends BaseAdapter{
    private Context mContext = null;
    private List<HistoryItem> mDatas = null;
    private LayoutInflater mInflater = null;
    /**
     * These view fields are not per-row state. initSubCtrls overwrites them on every getView call,
     * and a field stays null when the chosen layout has no such child.
     */
    private TextView file_name_view = null;
    private TextView tv_fsize = null;
    private TextView create_at_view = null;
    private ImageView icon_view = null;
    private ProgressBar progress_view = null;
    private ImageButton imgBtn = null;
    private TextView error_message_view = null;
    private View.OnClickListener mListener = null;

	private Format mDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
    public HistoryAdapter(Context context, View.OnClickListener listener) {
        mContext = context;
        mListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDatas = new ArrayList<HistoryItem>();
    }

    public int getCount() {
        return mDatas.size();
    }

    public HistoryItem getItem(int position) {
        return mDatas.get(position);
    }
    
    public HistoryItem removeItem(int position)
    {
        // A position past the end returns null instead of throwing, but a negative position still
        // reaches List.remove and throws.
        if(mDatas != null && position < mDatas.size())
            return mDatas.remove(position);
        else
            return null;
    }

    public void insertItem(int position, HistoryItem item)
    {
        mDatas.add(position, item);
    }
    
    public boolean addItem(HistoryItem item)
    {
        return mDatas.add(item);
    }
    
    public void clear()
    {
        mDatas.clear();
        this.notifyDataSetInvalidated();
    }
    
    /**
     * Sorts only when isHistory is true, ordering by id from highest to lowest, so id 9 comes
     * before id 4.
     */
    public void reSortDatas(boolean isHistory)
    {
        if(isHistory)
            Collections.sort(mDatas, new HistoryComparator());
    }

    public long getItemId(int position) {
        return mDatas.get(position).getId();
    }
    
    /**
     * Scans in order and returns the index of the first item whose id matches, or -1 when no item
     * matches.
     */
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

    public View getView(int position, View convertView, ViewGroup parent){
        if(position >= mDatas.size())
            return null;
        
        HistoryItem fInfo = getItem(position);
        
        Integer state = fInfo.getState();
        
        // The row tag records the state the view was inflated for, so a recycled view is reused
        // only for an item in the same state. State 2 maps to the finish layout, -1 to error, 1 to
        // waiting, 0 to transferring, and any other value to the plain layout.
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
            
        // Must run before the lines below, which use the fields it sets for this row.
        initSubCtrls(convertView, position, state);

        int icon_id = CommonUtil.getIconIdWithExt(fInfo.getPath());
        icon_view.setImageResource(icon_id);
        String file_name = new File(fInfo.getPath()).getName();
        file_name_view.setText(file_name);        
        tv_fsize.setText(CommonUtil.convert2HumanFormat(fInfo.getSize()));
        // Only layouts that contain the progress bar reach this; the maximum is the file size, and
        // the progress itself is not set here.
        if(progress_view != null)
            progress_view.setMax((int)fInfo.getSize());  
        if(create_at_view != null)
        {
            String op_time_str = mDataFormat.format(fInfo.getTransferTime());
            create_at_view.setText(op_time_str);
        }
        if(error_message_view != null)
        {
            // Any error code other than 2002 gets a retry hint appended; code 2002 shows its
            // message alone.
            String errorMessage = CommonUtil.getErrorMessageByCode(mContext, fInfo.getErrorCode());
            if(fInfo.getErrorCode() != 2002)
                errorMessage += ", 点击重试";
            error_message_view.setText(errorMessage);
            error_message_view.setSelected(true);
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
        imgBtn = (ImageButton) v.findViewById(R.id.file_external_operation);
        if(imgBtn != null)
        {
            imgBtn.setFocusable(false);
            imgBtn.setFocusableInTouchMode(false);
            // The tag lets the shared click listener tell which row's button was pressed, both by
            // position and by item id.
            imgBtn.setTag(new ItemTag(position, (int)getItemId(position)));
            imgBtn.setOnClickListener(mListener);
        }
        error_message_view = (TextView) v.findViewById(R.id.file_transfer_error);
    }
    
    /**
     * Orders by descending id; for example, ids 3, 7, 5 end up as 7, 5, 3.
     */
    private class HistoryComparator implements Comparator<HistoryItem>
    {
        public int compare(HistoryItem arg0, HistoryItem arg1) {
            int id0 = arg0.getId();
            int id1 = arg1.getId();
            return id0 > id1 ? -1 : (id0 < id1 ? 1 : 0);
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
}
