/*
 * Lists download records from a local database in two sections, one for active downloads and one
 * for finished and failed ones, and keeps them in step with a transfer service. On each resume,
 * LoadDataTask builds fresh adapters, reads every record on a worker thread sorted by id, and
 * sends each one back to the UI thread to be filed by state. It then attaches the list and
 * registers a callback whose MyHandler moves the head downloading row into history as done or
 * failed. Tapping a done row opens or plays the file. Tapping a retryable failed row moves it back
 * to downloading and broadcasts a re-download request. A popup menu switches the history section
 * into checkbox mode, and a footer toolbar there selects all or deletes the checked records from
 * both the database and the list.
 */
package com.dallario.tpan.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.bookreader.BookReaderActivity;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.adapter.DownloadHistoryAdapter;
import com.dallario.tpan.db.model.DownloadHistory;
import com.dallario.tpan.db.model.HistoryItem;
import com.dallario.tpan.imageviewer.ViewLocalPictureAcitvity;
import com.dallario.tpan.musicplayer.FileInfoSource;
import com.dallario.tpan.musicplayer.MusicPlayerPopup;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ITransfer;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.ui.ctrl.HistoryAdapter;
import com.dallario.tpan.ui.ctrl.HistoryMulSelectAdapter;
import com.dallario.tpan.ui.ctrl.PopupMenuPanel;
import com.dallario.tpan.ui.ctrl.SeparatedListAdapter;
import com.dallario.tpan.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows transfer history as two sections in one list: active downloads under KEY_DOWNLOADING, then finished
 * and failed downloads under KEY_HISTORY. Row states are 0 or 1 for downloading, 2 for done and -1 for
 * failed. All row positions below assume KEY_DOWNLOADING comes before KEY_HISTORY and that each section has one
 * header row.
 */
public class DownloadActivity extends BaseActivity {	
	private static final String TAG = "TpanApp.DownloadActivity";
	
    /**
     * Identifies the clear-history entry; PopupMenuPanel hands this id back to OnMenuItemSelected.
     */
    private static final int MENU_ID_OPTIONS_CLEAR_DOWNLOAD = 4866;
    
    private TpanApplication mApp;
    /**
     * Set only by registerTransferObserver, which runs at the end of each load.
     */
    private ITransfer mTransfer;
    /**
     * Wraps a MyHandler; it is created on the first registration and reused by every later one.
     */
    private ICallBack mCallBack;
    
	/**
	 * Opened lazily by openDBHelper on the load task's worker thread and reused afterwards.
	 */
	private DownloadHistoryAdapter mDownDbHelper;
	
	private ListView mDownloadListView;
	private MusicPlayerPopup mMusicPlayerPopup;
	private PopupMenuPanel mPopupMenu;
    private SeparatedListAdapter mListAdapter;
    private FileInfoSource mFileInfoSource;
	/**
	 * Position within the downloading section of the row whose cancel button was pressed last; a
	 * finish message with code -2 removes this row.
	 */
	private int mRemovedPosition;
    
	private Context mContext;
	
	private LinearLayout mSelectAllLayout;
	private ImageView mSelectAllViewIcon;
	private TextView mSelectAllViewText;
	private LinearLayout mClearLayout;
	private ImageView mClearViewIcon;
	private TextView mClearViewText;
	
	private View m_FooterToolbarView;	
	private Animation mFooterAppear ;
	private Animation mFooterDisappear;
	
	/**
	 * These localized captions serve both as header text and as section keys, so onCreate must set
	 * them before any adapter is built.
	 */
	private String KEY_DOWNLOADING = "";
	private String KEY_HISTORY = "";
	
	/**
	 * Holds the number of history rows and is recomputed after every change to that section; the
	 * select-all logic compares the checked count against it.
	 */
	private int m_CurrentFileCount = 0;//当前列表文件数量
	/**
	 * True while history checkboxes are shown; row clicks do nothing in that mode.
	 */
	private Boolean mIsInDeleteMode = false;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_download);
		
		mRemovedPosition = 0;
    	
    	// Each LoadDataTask constructor later replaces this with the activity itself.
    	mContext = getApplicationContext();

    	KEY_DOWNLOADING = getString(R.string.download_record_downloading_now);
    	KEY_HISTORY = getString(R.string.download_record_download_just_now);
		initCtrls();
	}

	@Override
	protected void initCtrls() {
		super.initCtrls();
		
		// One popup is reused for every audio file played from this screen.
		mMusicPlayerPopup = new MusicPlayerPopup(this, null);
		
    	LinearLayout emptyView = (LinearLayout) findViewById(R.id.download_act_comic_view);
    	mDownloadListView = (ListView) findViewById(R.id.download_listView);
    	mDownloadListView.setEmptyView(emptyView);
    	mDownloadListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// In delete mode the history adapter's checkboxes handle selection, so the click
				// is ignored here.
				if(!mIsInDeleteMode){
					DownloadHistory item = null;
					try {
						// Any item that is not a DownloadHistory makes the cast throw, and the
						// click is dropped.
						item = (DownloadHistory)parent.getAdapter().getItem(position);
					}
					catch(ClassCastException e) {
						Log.e(TAG, "find ClassCastException", e);
						return;
					}
					
					String path = item.getPath();
					int state = item.getState();
					
					if (state == 2) { //下载成功
						File tmpFile = new File(path);
						if(tmpFile.exists()) {
							if(FileUtil.getMIMEType(tmpFile).startsWith("audio")) {
								// The play list holds every history file, failed ones included, in
								// the same order as the history rows.
								List<File> mDatas = recombineData(parent);
								
								mFileInfoSource = new FileInfoSource(DownloadActivity.this, mDatas, 0);
								mFileInfoSource.setFile(new File(tmpFile.getParent()));
								
								SeparatedListAdapter sepAdapter = (SeparatedListAdapter)parent.getAdapter();				
				                if (sepAdapter == null) { //不可能为空
				                	// Converts a list position to a history index by skipping both
				                	// headers and every downloading row. For example, with 3
				                	// downloading rows, a tap at position 6 gives 6 - 2 - 3 = 1,
				                	// the second history file.
				                	mFileInfoSource.refreshPlayIndex(position - 2);
				                } else {
				                	int downloadingItemCount = sepAdapter.getItemCount(KEY_DOWNLOADING);
				                	mFileInfoSource.refreshPlayIndex(position - 2 - downloadingItemCount);
				                }
								
								mMusicPlayerPopup.setFileInfoSource(mFileInfoSource);
								mMusicPlayerPopup.showPopupWindow();
							} else {
					        	openFile(tmpFile);
							}							
						} else {
						    Toast.makeText(DownloadActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
						}	
					} else if (state == -1 
							&& couldReDownload(item.getErrorCode())) { //取消下载失败的项目，可以单击重新下载					
		    			//重新下载文件
		    			SeparatedListAdapter adapter = (SeparatedListAdapter) parent.getAdapter();
		    			int itemcount = adapter.getItemCount(KEY_DOWNLOADING);
		    			// Uses the same position-to-index arithmetic as the audio branch to drop
		    			// the failed row from history.
		    			adapter.removeItemFromSection(KEY_HISTORY, position - 2 - itemcount);
		    			// State 1 marks the record as downloading again, matching how
		    			// onProgressUpdate files states 0 and 1.
		    			item.setState(1);				
		    			// The record is appended at the end of the downloading section.
		    			adapter.addItemToSection(KEY_DOWNLOADING, item);
		    			// The history row count has just shrunk by one, so the select-all
		    			// comparison needs the new value.
		    			m_CurrentFileCount = adapter.getItemCount(KEY_HISTORY);
		    			adapter.notifyDataSetChanged();
		    			
		    			// Called after the list is updated, so the row already shows as
		    			// downloading when the request goes out.
		    			reDownloadFile(item);							
					}						
				}			
			}
    	});
    	
		m_FooterToolbarView = findViewById(R.id.act_download_toolbar);
		m_FooterToolbarView.setOnClickListener(null); //避免在toolbar下的表，可以被点击。
		
		initializeFooterButtons();		
	}
	
	/**
	 * Reuses the generic multi-select toolbar and relabels its upload slot as the clear-history
	 * button.
	 */
	private void initializeFooterButtons(){
		mSelectAllLayout = (LinearLayout) findViewById(R.id.mul_select_all);
		mSelectAllViewIcon = (ImageView) findViewById(R.id.mul_select_all_icon);
		mSelectAllViewText = (TextView) findViewById(R.id.mul_select_all_text);
		mSelectAllViewIcon.setImageResource(R.drawable.mul_select_all);
		mSelectAllViewText.setText(R.string.download_history_selectall);
		
		mClearLayout = (LinearLayout) findViewById(R.id.mul_select_upload);
		mClearViewIcon = (ImageView) findViewById(R.id.mul_select_upload_icon);
		mClearViewText = (TextView) findViewById(R.id.mul_select_upload_text);
		mClearViewIcon.setImageResource(R.drawable.mul_select_clear_history);
		mClearViewText.setText(R.string.download_history_clear);		
		
	    mSelectAllLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The button toggles between checking and unchecking every history row and swaps
				// its own icon and label to match.
				SeparatedListAdapter sepAdapter = (SeparatedListAdapter)mDownloadListView.getAdapter();
                if (sepAdapter != null) {
                   SeparatedListAdapter.Section downloadSection = sepAdapter.getSection(KEY_HISTORY);
                   if (downloadSection != null) {
                	   HistoryMulSelectAdapter hisAdapter = (HistoryMulSelectAdapter)downloadSection.adapter;
                	   if(hisAdapter != null){
                		   // m_CurrentFileCount is the history row count, 0 until a non-empty load.
                		   // While fewer rows are checked than that, the button selects all;
                		   // otherwise it clears all.
                		   if(hisAdapter.getCheckedCount() < m_CurrentFileCount){
                               if(hisAdapter != null){ 
                            	   hisAdapter.checkAll();
                                   sepAdapter.notifyDataSetChanged(); 
                                   mSelectAllViewIcon.setImageResource(R.drawable.mul_select_cancel);
                                   mSelectAllViewText.setText(R.string.download_history_unselectall);
                               }                				   
                		   }else{
                               if(hisAdapter != null){ 
                            	   hisAdapter.unCheckAll();
                                   sepAdapter.notifyDataSetChanged(); 
                                   mSelectAllViewIcon.setImageResource(R.drawable.mul_select_all);
                                   mSelectAllViewText.setText(R.string.download_history_selectall);
                               }                  			   
                		   }	
                	   }
                   }
                }				
			}
		});
	    
	    mClearLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    // Leaves checkbox mode before deleting, so the remaining rows redraw without
			    // checkboxes.
			    setMultiSelectable(false);
			    doClear();
			    hideFooter();				
			}    	
	    });					
	}
	
	/**
	 * Deletes each checked history record from the database, then removes the matching rows from
	 * the list and refreshes the row count.
	 */
	private void doClear(){
        SeparatedListAdapter sepAdapter = (SeparatedListAdapter)mDownloadListView.getAdapter();
        if (sepAdapter != null) {
        	SeparatedListAdapter.Section downloadSection = sepAdapter.getSection(KEY_HISTORY);
           if (downloadSection != null) {
        	   HistoryMulSelectAdapter hisAdapter = (HistoryMulSelectAdapter)downloadSection.adapter;
        	   if(hisAdapter != null){
        		   List<HistoryMulSelectAdapter.CheckItem> checkList = hisAdapter.getCheckedList();
        		   List<Integer> removePositionList = new ArrayList<Integer>();
        		   
        		   TransferDBHelper dbHelper = TransferDBHelper.Instance(mContext);
        		   for(HistoryMulSelectAdapter.CheckItem item : checkList){
        				// Each database row is deleted by id before its list position is
        				// collected. The position is looked up by id, because rows inserted at
        				// the top since the entry was made have moved it.
        				dbHelper.DownloadAdapter().delete(item.getId().intValue());
	    				removePositionList.add(hisAdapter.getPositionById(item.getId().intValue()));
        		   }
        		   // Positions are removed from the highest down so earlier removals do not shift
        		   // later ones. For example, with positions [1, 3], removing 1 first would move
        		   // the old 3 to 2.
        		   Collections.sort(removePositionList);
					int size = removePositionList.size();
					for (int i = size - 1; i >= 0; i--) {
						sepAdapter.removeItemFromSection(KEY_HISTORY, removePositionList.get(i).intValue());
					}
				
					//移除列表组头
					 if(sepAdapter.getAllItemCount() == 0){
						 	sepAdapter.clear();
					 }
						// Keeps the select-all comparison in step with the rows that remain.
						m_CurrentFileCount = sepAdapter.getItemCount(KEY_HISTORY);
						sepAdapter.notifyDataSetChanged();  			  
        	   }
           }
        }		
	}
	
	/**
	 * Shows the toolbar with a fade-in and resets the select-all label unless every history row is
	 * already checked.
	 */
	private void showFooter(){ 
	    int count = getCheckedItemCount();
		
		// getCheckedItemCount returns -1 when there is no history section, which is below any row
		// count, so the label is reset.
		if(count < m_CurrentFileCount){
	        mSelectAllViewIcon.setImageResource(R.drawable.mul_select_all);
	        mSelectAllViewText.setText(R.string.file_chooser_selectall);
		}
		
		m_FooterToolbarView.setVisibility(View.VISIBLE);
		// Each animation is loaded once and kept for later calls.
		if(mFooterAppear == null){
			mFooterAppear = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		}
		m_FooterToolbarView.startAnimation(mFooterAppear);
	}
	
	private void hideFooter(){
		// Only a visible toolbar is hidden, so repeated calls from onResume and the back key do
		// not replay the fade-out.
		if(m_FooterToolbarView.getVisibility() == View.VISIBLE){
			m_FooterToolbarView.setVisibility(View.GONE);
			if(mFooterDisappear == null){
				mFooterDisappear = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			}
			m_FooterToolbarView.startAnimation(mFooterDisappear);			
		}
	}
	
	/**
	 * Collects the history section's files in row order. The loop runs up to the list's total
	 * count minus one, but only indexes below the history adapter's count add a file. For example,
	 * with 2 downloading and 3 history rows, indexes 0 to 2 add files and the rest are skipped.
	 */
	private List<File> recombineData(AdapterView<?> parent) {
		List<File> datas = new ArrayList<File>();		
		for (int i = 0; i < parent.getAdapter().getCount() - 1; i++) {
			HistoryItem item = null;
			File f;
			try {
	            SeparatedListAdapter sepAdapter = (SeparatedListAdapter)parent.getAdapter();
	            if (sepAdapter != null) {
	               SeparatedListAdapter.Section downloadSection = sepAdapter.getSection(KEY_HISTORY);
	               if (downloadSection != null) {
	            	   HistoryMulSelectAdapter hisAdapter = (HistoryMulSelectAdapter)downloadSection.adapter;
					   
					   //只取历史记录部分范围内的项目
					   if(hisAdapter != null && i <= hisAdapter.getCount() - 1){
						   item = hisAdapter.getItem(i);
						   
						   f = new File(item.getPath());
						   datas.add(f);
					   }
	               }
	            }
			}
			catch(ClassCastException e) {
				Log.e(TAG, "find ClassCastException", e);
				continue;
			}
		}
		
		return datas;
	}	
	
	@Override	
	protected void onResume() {
		// Each resume rebuilds the list from the database, because onPause clears it and drops the
		// observer.
		super.onResume();
		
		setTitle(R.string.download_record_title);
		hideLeftButtonOfTitle();
		hideRightButtonOfTitle();
		hideFooter();
		mIsInDeleteMode = false;
		
		if(mDownloadListView == null){
	    	mDownloadListView = (ListView) findViewById(R.id.download_listView);
		}
		
		// An AsyncTask can run only once, so a new task is made on every resume.
		LoadDataTask task = new LoadDataTask(this);
		task.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Unregistering and clearing share one try block, so if unregister throws, the list is not
		// cleared and the exception is only logged.
		try {
			mTransfer.unregisterObserver();
			
			SeparatedListAdapter adapter = (SeparatedListAdapter) mDownloadListView.getAdapter();
			adapter.clear();			
		}
		catch(Exception e) {
			Log.w(TAG, "mTransfer.unregisterObserver Exception", e);
		}		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestory");
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Back closes an open music popup first and leaves the activity only when no popup is
        	// showing.
        	if (mMusicPlayerPopup != null && mMusicPlayerPopup.isShowing()) {
        		mMusicPlayerPopup.closePopupWindow();
                handled = true;
        	} else {
                handled = super.onKeyDown(keyCode, event);
        	}
        	break;
        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }
        
        return handled;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		// hideFooter acts only while the toolbar is visible.
    		hideFooter();
    		break;
    	}
    	
    	return super.onKeyUp(keyCode, event);
    }  
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A placeholder item keeps the options menu non-empty, so opening it reaches onMenuOpened.
        menu.add("none");
        return true;
    }


    /**
     * Shows the custom popup menu and returns false so that the system menu itself never appears.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
		
		// The popup and its single clear entry are built on first use and kept for later openings.
		if(mPopupMenu == null){
			
			mPopupMenu = new PopupMenuPanel(mContext, getString(R.string.record_popup_dialog_menu_title), 
					new PopupMenuPanel.OnMenuItemSelectedListener() {

						@Override
						public void OnMenuItemSelected(int menu_id) {
				            switch(menu_id){
				            case MENU_ID_OPTIONS_CLEAR_DOWNLOAD:
				            	
				            	int count = getDownloadHistoryCount();
				            	// Checkbox mode is entered only when history has rows to select.
				            	if(count != 0){
							        showFooter();
							        setMultiSelectable(true);
				            	}
			            	    break;
				            }					
						}
			});
		
			mPopupMenu.addMenuItem(getString(R.string.download_record_clear_download_data_record), R.drawable.menu_item_clear_history, MENU_ID_OPTIONS_CLEAR_DOWNLOAD);			
		}
		
        View parent = findViewById(R.id.act_download_view);
        mPopupMenu.show(parent);
        
        return false;
    }  
    
	/**
	 * Returns 0 when the list has no adapter attached.
	 */
	private int getDownloadHistoryCount(){
		int count = 0;
		 SeparatedListAdapter sepAdapter = (SeparatedListAdapter)mDownloadListView.getAdapter();
        if (sepAdapter != null) {
          count = sepAdapter.getItemCount(KEY_HISTORY);
        }
		return count;		
	}
    
	/**
	 * 设置多选状态
	 * @param multiSelectAble - 可不可以多选
	 */
	private void setMultiSelectable(Boolean multiSelectAble){
        SeparatedListAdapter sepAdapter = (SeparatedListAdapter)mDownloadListView.getAdapter();
        if (sepAdapter != null) {
           SeparatedListAdapter.Section downloadSection = sepAdapter.getSection(KEY_HISTORY);
           if (downloadSection != null) {
        	   HistoryMulSelectAdapter hisAdapter = (HistoryMulSelectAdapter)downloadSection.adapter;           		   
        	   if(hisAdapter != null){
                   if(multiSelectAble){
                	   // setCheckable takes a View visibility constant, so checkboxes are shown
                	   // with VISIBLE and hidden with GONE.
                	   hisAdapter.setCheckable(View.VISIBLE);
                	   mIsInDeleteMode = true;
                   }else{
                	   hisAdapter.setCheckable(View.GONE);
                	   mIsInDeleteMode =false;
                   }
                   sepAdapter.notifyDataSetChanged();       				  
        	   }
           }
        }		
	}
    
    /**
     * 创建列表容器适配器
     * 	可以控制列表组头文字 
     * @return
     */
	private SeparatedListAdapter newSeparatedListAdapter(){
		SeparatedListAdapter adapter = new SeparatedListAdapter(mContext){	
        	/*返回组头view*/
        	@Override
        	protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent, int itemCount) {    		
        		// A recycled header view is reused, and a new one is inflated only when there is
        		// none.
        		LinearLayout result = (LinearLayout)convertView;
        		
        		if(convertView == null){
        			result = (LinearLayout)DownloadActivity.this.getLayoutInflater().inflate(R.layout.fileinfo_list_header, null);
        		}

        		TextView textView = (TextView)result .findViewById(R.id.demoheader_title);
        		if(caption != null){
        			textView.setText(caption);
        		}else{
        			textView.setVisibility(View.GONE);
        		}
        		
				/*
				 * 如果该section所对应的适配器里内容数量为 0，那么隐藏掉该组头
				 */
				if(itemCount == 0){
					textView.setVisibility(View.GONE);
				}else{
					textView.setVisibility(View.VISIBLE);
				}
				
        		return result;
        	}				
		};
		return adapter;
	}
    
	/**
	 * 创建 下载中 内容列表适配器
	 * @return
	 */
	private HistoryAdapter newAdapter() {
     
    	// Each downloading row's cancel button asks the transfer service to cancel by task id; the
    	// row is removed later, when the finish message arrives.
    	HistoryAdapter adapter = new HistoryAdapter(this, 
    			new View.OnClickListener() {

					@Override
					public void onClick(View v) {					
						// Disabling the button stops repeated cancel requests for the same row.
						v.setEnabled(false);

		    			HistoryAdapter.ItemTag tag = (HistoryAdapter.ItemTag)v.getTag();
		    			
		    			mRemovedPosition = tag.getPosition();
		    			
		    			try {
		    				mTransfer.cancel_download(tag.getId());
		    			}
		    			catch(RemoteException re) {
		    				Log.w(TAG, "cancel_download RemoteException", re);
		    			}
		    			catch(Exception e) {
		    				Log.w(TAG, "cancel_download Exception", e);
		    			}							
					}

    			});

		return adapter;
   	}   
	
	/**
	 * 创建 历史记录 内容列表适配器
	 * @return
	 */	
	private HistoryMulSelectAdapter newHistoryMulSelectAdapter(){
		// Each checkbox click updates the select-all label: select-all while some rows are
		// unchecked, unselect-all once all are checked.
		HistoryMulSelectAdapter adapter = new HistoryMulSelectAdapter(mContext, new View.OnClickListener() {							
					@Override
					public void onClick(View v) {
					    int count = getCheckedItemCount();
						if(count < m_CurrentFileCount){
					        mSelectAllViewIcon.setImageResource(R.drawable.mul_select_all);
					        mSelectAllViewText.setText(R.string.file_chooser_selectall);
						}else{
							mSelectAllViewIcon.setImageResource(R.drawable.mul_select_cancel);
							mSelectAllViewText.setText(R.string.file_chooser_unselectall);
						}
					}
				});
		return adapter;
	}   	

	private int getCheckedItemCount(){
		// Stays -1 when there is no adapter, history section or section adapter.
		int count = -1;
	   SeparatedListAdapter sepAdapter = (SeparatedListAdapter)mDownloadListView.getAdapter();
       if (sepAdapter != null) {
          SeparatedListAdapter.Section downloadSection = sepAdapter.getSection(KEY_HISTORY);
          if (downloadSection != null) {
       	   HistoryMulSelectAdapter hisAdapter = (HistoryMulSelectAdapter)downloadSection.adapter;
       	   if(hisAdapter != null){
       	   	   count = hisAdapter.getCheckedCount();
       	   }
          }
       }		
       
       return count;
	}
    
    /**
     * Picks a viewer by MIME type: text goes to the book reader, images go to the picture viewer,
     * and other types go to any app that handles ACTION_VIEW for that type.
     */
    private void openFile(File f) {
    	if(!f.exists()) {
    		
    		String format = getString(R.string.special_file_not_found);
    		String prompt = String.format(format, f.getAbsolutePath());
    		
    		Toast.makeText(this, prompt, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	String type = FileUtil.getMIMEType(f);	

		Intent intent = null;
    	if (type.startsWith("text")) {
    		intent = new Intent(this, BookReaderActivity.class);
    		intent.putExtra("path", f.getAbsolutePath());
    	}
    	else if(type.startsWith("image")) {
    		intent = new Intent(this, ViewLocalPictureAcitvity.class);
    		intent.putExtra("path", f.getAbsolutePath());
    	}
    	else if(type.startsWith("audio")) {
    		
    	}
    	else {
			intent = new Intent();
            // The flag lets the chosen viewer start in a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(f), type);
    	}  
    	
    	try {
			startActivity(intent);
		} 
        catch (ActivityNotFoundException e) {
        	// When nothing handles the exact type, the intent is retried with a wildcard type so
        	// any viewer can offer itself; a second failure is only logged.
        	intent.setDataAndType(Uri.fromFile(f), "*/*");
        	
        	try {
        		startActivity(intent);
        	}
        	catch (ActivityNotFoundException e2) {
        		Log.w(TAG, "no activity opens " + f, e2);
        	}
        }
    }
    
    /*
     * 该函数所做事情：分发广播
     */
    private void reDownloadFile(HistoryItem item) {
		Bundle data = new Bundle();
		data.putInt("tpan.intent.extra.row_id", item.getTaskId());
		data.putString("tpan.intent.extra.file_id", item.getFileId());
		data.putString("tpan.intent.extra.parent_id", item.getParentId());
		data.putString("tpan.intent.extra.target_path", item.getPath());
		data.putLong("tpan.intent.extra.file_size", item.getSize());
		data.putInt("tpan.intent.extra.file_type", CONST.FOLDER_TYPE.FILE.ordinal());
		
		Intent intent = new Intent();
		intent.setAction("tpan.intent.action.RE_DOWNLOAD_FILES");
		intent.putExtra("tpan.intent.extra.bundle", data);
		sendBroadcast(intent);
    }
    
    //判断是否可以重新下载
    private boolean couldReDownload(int error_code) {
    	// Codes -3 and -4 block a retry; every other code allows it.
    	if(error_code == -4 || error_code == -3) {
    		return false;
    	}
    	
    	return true;
    }
    
    private void registerTransferObserver() {
		// The transfer interface is fetched from the application again on each registration.
		mApp = (TpanApplication)getApplication();	
		mTransfer = mApp.getTransfer();	
			
		if(mCallBack == null) {
			Handler handler = new MyHandler();
			mCallBack = new CallBackImpl(handler);
		}
		
		try {
			mTransfer.registerObserver(mCallBack);
		} catch (Exception e) {
			Log.w(TAG, "mTransfer.registerObserver Exception", e);
		}    	
    }
    
	private void openDBHelper() {
		// The database is opened once, and its download table adapter is kept for later loads.
		if(mDownDbHelper == null) {
			TransferDBHelper transfer = TransferDBHelper.Instance(this);
			transfer.open(true);
			
			mDownDbHelper = transfer.DownloadAdapter();
		}		
	}	

	/**
	 * Loads every download record off the UI thread and fills a fresh pair of section adapters,
	 * one record at a time, on the UI thread.
	 */
	private class LoadDataTask extends AsyncTask<Void, Object, Integer>
	{
		private HistoryAdapter mDownloadingAdapter; //正在下载列表适配器
	
		private HistoryMulSelectAdapter mHistoryAdapter; //下载完成，包括失败的项目列表适配器
	
		/**
		 * Runs on the UI thread: it resets the history count and builds new adapters, so a load
		 * never adds to the rows of an earlier one.
		 */
		public LoadDataTask(Context context){
			mDownloadingAdapter = null;
			mHistoryAdapter = null;
			
			mContext = context;
			m_CurrentFileCount = 0;
			mDownloadingAdapter = newAdapter();//下载中部分
			mHistoryAdapter = newHistoryMulSelectAdapter(); //下载成功
			mListAdapter = newSeparatedListAdapter();			
						
			// The sections must be added in this order. All position arithmetic in the activity
			// depends on KEY_DOWNLOADING coming first.
			mListAdapter.addSection(KEY_DOWNLOADING, mDownloadingAdapter);
			mListAdapter.addSection(KEY_HISTORY, mHistoryAdapter);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			openDBHelper();
			// Returns -1 when the table is empty and 0 otherwise; each record goes to
			// onProgressUpdate on the UI thread to be filed.
			List<DownloadHistory> list = mDownDbHelper.fetchAll();
			if(list.size() != 0) { /*非空执行*/
				// Records are sorted by ascending id before being published.
				Collections.sort(list, new MyComparator());	
				
				for(DownloadHistory item : list) {
					publishProgress(item);
				}
			} else {
				return -1;
			}			
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			DownloadHistory item = (DownloadHistory)values[0];
			int state = item.getState();
			
			// States 0 and 1 go to the downloading section; every other state goes to history.
			if(state == 0
					|| state == 1) {
				if(mDownloadingAdapter == null) {
					Log.i(TAG, "mDownloadingAdapter is null");
					mDownloadingAdapter = newAdapter();//下载中部分
				}
				mDownloadingAdapter.addItem(item);
			}
			else { //其余状态的项目放到“历史记录”部分
				if(mHistoryAdapter == null) {
					mHistoryAdapter = newHistoryMulSelectAdapter();
				}
				
				mHistoryAdapter.addItem(item);
			}			
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// On an empty table the new adapter is never attached, so the list keeps the adapter
			// that onPause cleared and the history count stays 0.
			if(result == 0){
				mHistoryAdapter.reSortDatas(true);
				mDownloadListView.setAdapter(mListAdapter);
				
				m_CurrentFileCount = mListAdapter.getItemCount(KEY_HISTORY);
			}else{
			   if(mListAdapter != null)	{
				   mListAdapter.notifyDataSetChanged();
			   }
			}
		   
			// The observer is registered after every load, whether or not the table had records.
			registerTransferObserver();	
		}	
	}
	
	private class MyComparator implements Comparator<DownloadHistory> {

		@Override
		public int compare(DownloadHistory arg0, DownloadHistory arg1) {
			int id0 = arg0.getId();
			int id1 = arg1.getId();
			
			// Compares with explicit checks instead of subtracting, so extreme ids cannot
			// overflow.
			return id0>id1 ? 1 : id0<id1 ? -1 : 0;
		}
		
	}
	
	/**
	 * Handles transfer callbacks and assumes the download in progress is the first row of the
	 * downloading section.
	 */
	private class MyHandler extends Handler {
    	/**
    	 * Cached between progress messages and cleared on finish, so the next download looks up
    	 * its own bar.
    	 */
    	private ProgressBar mProgressBar;
    	
    	@Override
		public void handleMessage(Message msg) {
    		switch(msg.what) {
    		// Progress is shown only while the list is scrolled to the top. Child 0 is then the
    		// KEY_DOWNLOADING header and child 1 the first downloading row. The size is cast to int, so
    		// values above Integer.MAX_VALUE wrap.
    		case CallBackImpl.CBMSG.MSG_ID_DOWNLOAD_PROGRESS: //下载进度
    			long download_size = msg.peekData().getLong("download_size");
    			
    			int position = mDownloadListView.getFirstVisiblePosition();
    			if(position == 0) {
    		    	View view = mDownloadListView.getChildAt(1);
    				if(view != null) {
    					// The bar is looked up again only when it is found, so an earlier one
    					// stays cached if the row view is missing.
    					mProgressBar = (ProgressBar)view.findViewById(R.id.file_download_progressbar);
    				}
    				
    				if(mProgressBar != null) {
    					mProgressBar.setProgress((int)download_size);
    				}    				
    			}
    			break;
    		case CallBackImpl.CBMSG.MSG_ID_DOWNLOAD_START: //下载状态改变
    			DownloadHistory item = null;
    			try {
    				// List position 1 is the first downloading row, directly below the KEY_DOWNLOADING
    				// header.
    				item = (DownloadHistory)mListAdapter.getItem(1);
    			}
    			catch(ClassCastException e) {
    				Log.e(TAG, "find ClassCastException", e);
    				return ;
    			}

    			// State 0 marks the head row as started; notifyDataSetChanged redraws it.
    			item.setState(0);
    			
    			mListAdapter.notifyDataSetChanged();
    			break;
    		case CallBackImpl.CBMSG.MSG_ID_DOWNLOAD_FINISH: //下载结束
    			// The finished row's bar must not receive the next download's progress.
    			mProgressBar = null;
    			
    			// Code 0 means success, -2 means cancelled, and any other code is kept on the
    			// failed record so couldReDownload can judge it later.
    			int error_code = msg.getData().getInt("error_code");
    			if(error_code == 0) {
        			//重新设置，改变此项目状态
        			HistoryItem success_item = mListAdapter.removeItemFromSection(KEY_DOWNLOADING, 0);
        			if(success_item == null){
        				break;
        			}
        			// State 2 makes a tap open or play the file.
        			success_item.setState(2);  
        			//将此项目添加到另一组头下，即放到历史记录列表开头
        			mListAdapter.insertItemToSection(KEY_HISTORY, 0, success_item);
    			}
				else if(error_code == -2) { //取消下载
					// A cancelled row is dropped rather than moved to history.
					mListAdapter.removeItemFromSection(KEY_DOWNLOADING, mRemovedPosition);
				}
   				else {
   					//重新设置，改变此项目状态
   					HistoryItem itemFail = mListAdapter.removeItemFromSection(KEY_DOWNLOADING, 0);
        			if(itemFail == null){
        				break;
        			}
	    			// State -1 together with the stored code lets a tap offer a retry.
	    			itemFail.setState(-1); //下载失败的项目
	    			itemFail.setErrorCode(error_code);	    		
	    			//将此项目添加到另一组头下，即放到历史记录列表开头
	    			mListAdapter.insertItemToSection(KEY_HISTORY, 0, itemFail);
    			}   			
   				
    			// The history section has changed, so the select-all comparison needs the new
    			// count.
    			m_CurrentFileCount = mListAdapter.getItemCount(KEY_HISTORY);
    			mListAdapter.notifyDataSetChanged();    			
    			break; 
    		default:
    			super.handleMessage(msg);
    		}
    		
    	}
    }	

}
