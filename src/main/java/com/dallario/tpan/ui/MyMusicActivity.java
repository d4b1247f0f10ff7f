/*
 * Shows one folder of the remote music storage as a list, mirrored onto a local folder with the
 * same layout, and lets the user open, download, re-download, delete and upload its files.
 * Requests go out through mCaller, which onCreate registers with the application's proxy. Results
 * come back as messages to MyHandler, which parses the protobuf responses and then fills the
 * FileItemAdapter or inserts and removes its rows. mDatas and mDownLoadStates are parallel lists
 * indexed by row position: recombineData rebuilds both, the adapter's insert and remove methods
 * keep them in step, and DownLoadStatesThread marks rows still downloading. Before a download
 * writes to a local path or a delete removes one, isInsideCurrentFolder checks that the path stays
 * under the current storage folder.
 */
package com.dallario.tpan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dallario.tpan.CONST;
import com.dallario.tpan.CONST.FOLDER_TYPE;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.adapter.DownloadHistoryAdapter;
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Appsvr.ListResponse;
import com.dallario.tpan.model.protos.Common.FileInfo3;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.dallario.tpan.soundrecord.SoundRecorderActivity;
import com.dallario.tpan.ui.ctrl.PopupMenuPanel;
import com.dallario.tpan.util.CommonUtil;
import com.dallario.tpan.util.FileInfoComparator;
import com.dallario.tpan.util.FileUtil;
import com.dallario.tpan.util.NetworkUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Music screen built on BaseDataActivity. It relies on inherited state such as
 * m_CurrentStorageFolder, m_FolderStack, mDatas and mCaller, and it runs as a child of a
 * MasterActivity.
 */
public class MyMusicActivity extends BaseDataActivity {
	
	private static final String TAG = "MyMusicActivity";
	
    private View.OnClickListener m_ButtonListener;
	private ListView m_ListView; 

    /**
     * Paths from the last file-chooser result, handed to uploadFiles.
     */
    protected ArrayList<String> mUploadingFileArray;
    protected int mUploadingFileIndex;
	
	/**
	 * One flag per row of mDatas, at the same index; true means a download was started here or was
	 * found running. recombineData replaces it on every list load, so any insert or removal in
	 * mDatas must be mirrored here.
	 */
	private List<Boolean> mDownLoadStates;
    /**
     * Opened lazily by openDBHelper on the background thread and kept for later reloads.
     */
    private DownloadHistoryAdapter mDownDbHelper;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer);
        
        super.mContext = this;
        // The handler must exist before the CallBackImpl below is built, because the callback
        // delivers its results to it.
        super.mHandler = new MyHandler(); 
        super.mApp =(TpanApplication)this.getApplication();
        
        ICallProxy proxy = super.mApp.getProxy();

        ICallBack callback = new CallBackImpl(mHandler);
        
        // A failed registration is only logged; the activity goes on building its UI regardless.
        try{
            super.mCaller = proxy.registerCaller(callback);
        }catch(Exception e){
            Log.e(TAG, "Caller.registerCaller Exception",e);
        } 

        // The walk starts at the application's storage root with an empty folder stack.
        m_CurrentStorageFolder = super.mApp.getStorageFolder();

        m_FolderStack = new ArrayList<FileInfo3>();
        m_DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mAnalyzeBackBtnPressed = false;
        
        // An optional "parent" extra holds a serialized FileInfo3 of a folder to open directly. It
        // is pushed as one stack level only if the resulting local path stays under the root, so a
        // name such as "../x", which canonicalizes outside the root, is ignored and the root is
        // shown instead.
        byte[] data = getIntent().getByteArrayExtra("parent");
        if(data!=null){
            try {
                FileInfo3 finfo = FileInfo3.parseFrom(data);
                File folder = new File(m_CurrentStorageFolder,finfo.getName());
                if(isInsideCurrentFolder(folder)){
                    m_FolderStack.add(finfo);
                    m_CurrentStorageFolder = folder;
                }
            } catch (InvalidProtocolBufferException ipbe) {
                Log.e(TAG, "InvalidProtocolBufferException in MyMusicActivity.onCreate",ipbe);
            } 
        }
        
        initCtrls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is created once and reused on every later resume.
        if(m_ButtonListener==null){
            m_ButtonListener = new ButtonClickListener();
        }

        setLeftButtonOfTitle(R.drawable.titlebar_btn_left_back_bg,m_ButtonListener);
        setRightButtonOfTitle(R.drawable.titlebar_btn_right_upload_bg, m_ButtonListener);
        // Called on every resume, including returns from the recorder and the file chooser.
        loadData();
    }

    @Override
    protected void initCtrls(){
        super.initCtrls();
        m_ListView = (ListView)findViewById(R.id.list_ctrl);
        TextView emptyView = (TextView)findViewById(R.id.list_tip_when_empty);
        
        // The ListView shows this view only while the adapter has no rows; fillData sets its text.
        m_ListView.setEmptyView(emptyView);
        // The menu stores the row's file id, not its position, so onContextItemSelected can find
        // the row again even if the list changed while the menu was open.
        m_ListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenuInfo menuInfo) {
                AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
                FileInfo3 fitem = (FileInfo3)(m_ListView.getAdapter().getItem(info.position));
                mContextFileId = fitem.getId();
                String file_name = fitem.getName();
                LayoutInflater inflater = (LayoutInflater)MyMusicActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.context_menu_title, null);
                TextView head_title = (TextView)view.findViewById(R.id.context_menu_title_text);
                head_title.setText(file_name);
                menu.setHeaderView(view);
                
                // bit 1 of the file property marks a folder
                File tmpF = new File(m_CurrentStorageFolder,fitem.getName());
                // Example: a file already on disk gets re-download and delete-local; a file not on
                // disk gets download; a folder gets neither. Every row also gets one delete entry,
                // labelled for a folder or for a file.
                if(tmpF.exists()&&!tmpF.isDirectory()){
                    menu.add(0, MENU_ID_RE_DOWNLOAD, 0,R.string.menu_list_redownload_file);
                    menu.add(0, MENU_ID_DELETE_LOCAL, 0, R.string.menu_list_delete_downloaded);
                }else{
	                if((fitem.getProp() & 1)!=1)
	                    menu.add(0, MENU_ID_DOWNLOAD, 0,R.string.menu_list_download_file);
                }
                if((fitem.getProp() & 1)==1){
                    menu.add(0, MENU_ID_DELETE_BOTH, 0, R.string.menu_list_delete_folder);
                }else{
                    menu.add(0, MENU_ID_DELETE_BOTH, 0, R.string.menu_list_delete_both_file);
                }
            }
        });
        // A folder row opens that folder by pushing it on the stack and reloading. A file row
        // either opens the file or starts its download.
        m_ListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                FileInfo3 fInfo = (FileInfo3)listview.getAdapter().getItem(position);
                int prop = fInfo.getProp();
                
                if((prop&1)==1){
                    File folder = new File(m_CurrentStorageFolder,fInfo.getName());
                    if(isInsideCurrentFolder(folder)){
                        m_FolderStack.add(fInfo);
                        m_CurrentStorageFolder = folder;
                        loadData();
                    }
                }else{
                	ImageView down_ok = (ImageView)view.findViewById(R.id.file_icon_download_ok);
                	// The row's download flag view decides the branch. It is also visible while a
                	// download is only in progress, so an unfinished file goes down the open
                	// branch, where a file other than audio opens only once it is whole.
                	if(down_ok.getVisibility() == ImageView.VISIBLE){
                		File tmpF = new File(m_CurrentStorageFolder,fInfo.getName());
                        String type = FileUtil.getMIMEType(tmpF);
                		// Audio opens by position whatever its local length. Any other type opens
                		// only when the local length equals the server size.
                		if (type.startsWith("audio")) {
                			openFile(position);
                		} else if (tmpF.length() == fInfo.getSize()) {
                			openFile(tmpF);
                		}
                    }else{
                        int task_id = position;

                        Bundle args = new Bundle();
                        args.putBoolean("is_download", true);
                        args.putInt("task_id", task_id);
                        args.putLong("file_size", fInfo.getSize());

                        String parent_id = fInfo.getParentId();
                        String file_id = fInfo.getId();
                        String file_name = fInfo.getName();
                        long file_size = fInfo.getSize();

                        File targetFile = new File(m_CurrentStorageFolder, file_name);
                        String target_path = targetFile.getPath();
                        String type = FileUtil.getMIMEType(targetFile);
                        // Example: "audio/mpeg" opens by position without a download, while
                        // "audio/x-ms-wma" and non-audio types fall to the download below.
                        if (type.startsWith("audio") && !type.startsWith("audio/x-ms-wma")) {
                            openFile(position);
                        } else if (isInsideCurrentFolder(targetFile)) {
                            // The MUSIC ordinal tags the transfer with the folder type it belongs
                            // to.
                            downloadFile(file_id, parent_id, target_path, file_size, CONST.FOLDER_TYPE.MUSIC.ordinal());
                            // The animation starts at the centre of the clicked row.
                            showAnimation((view.getLeft() + view.getRight())/2,	(view.getTop() + view.getBottom())/2);
                            // Marking the row makes getView show the in-progress flag until the
                            // local file reaches full size.
                            mDownLoadStates.set(position, true);
                            ((FileItemAdapter)m_ListView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * The panel is built once; later opens clear it and add the items again, so the upload and
     * download counts shown are current each time. The upload, new-folder, refresh and record
     * entries each log an event before acting.
     */
    public void openPopupMenu(){
        if (mPopupMenu == null) {
            mPopupMenu = new PopupMenuPanel(mContext, "请选择", new PopupMenuPanel.OnMenuItemSelectedListener(){
                    public void OnMenuItemSelected(int menu_id){
                        switch(menu_id){
                        case MENU_ID_OPTIONS_UPLOAD:
                        	mobclickAgentEvent("UPLOAD");
                            openChoosePanelAndUpload(FOLDER_TYPE.MUSIC);
                            break;
                        case MENU_ID_OPTIONS_NEW_FOLDER:
                        	mobclickAgentEvent("NEW_FOLDER");
                            makeNewDir();
                            break;
                        case MENU_ID_OPTIONS_REFRESH:
                        	mobclickAgentEvent("REFRESH");
                            refresh();
                            break;
                        case MENU_ID_OPTIONS_RECORD_SOUND_UPLOAD:
                        	mobclickAgentEvent("SOUND_UPLOAD");
                            startupRecording();
                            break;
                        case MENU_ID_OPTIONS_UPLOAD_HISTORY:{
                                Intent intent = new Intent(MyMusicActivity.this, UploadActivity.class);
                                MyMusicActivity.this.startActivity(intent);
                            }
                            break;
                        case MENU_ID_OPTIONS_DOWNLOAD_HISTORY:{
                                Intent intent = new Intent(MyMusicActivity.this, DownloadActivity.class);
                                MyMusicActivity.this.startActivity(intent);
                            }
                        default:
                            break;
                        }
                    }
                });
        }else{
            mPopupMenu.clearAll();
        }
        
        // A zero count is passed as null rather than "0" for the history entries.
        int uploadCount = mApp.getUploadTaskCount();
        int downloadCount = mApp.getDownloadTaskCount();
        
        mPopupMenu.addMenuItem("上传音乐", R.drawable.menu_item_upload_music, MENU_ID_OPTIONS_UPLOAD);
        mPopupMenu.addMenuItem("录音上传", R.drawable.menu_item_soundrecording_upload, MENU_ID_OPTIONS_RECORD_SOUND_UPLOAD);
        mPopupMenu.addMenuItem("创建文件夹", R.drawable.menu_item_make_folder, MENU_ID_OPTIONS_NEW_FOLDER);
        mPopupMenu.addMenuItem(getString(R.string.tab_upload),R.drawable.menu_item_upload,MENU_ID_OPTIONS_UPLOAD_HISTORY,(uploadCount==0?null:"" + uploadCount));
        mPopupMenu.addMenuItem(getString(R.string.tab_download),R.drawable.menu_item_download,MENU_ID_OPTIONS_DOWNLOAD_HISTORY,(downloadCount==0?null:"" + downloadCount));
        mPopupMenu.addMenuItem("刷新", R.drawable.menu_item_refresh, MENU_ID_OPTIONS_REFRESH);
        
        View parent = findViewById(R.id.main_container);
        // The menu is shown against the main container view.
        mPopupMenu.show(parent);
    }

    /**
     * Handles the context menu item. If no row holds the remembered file id any more, it returns
     * true so the selection counts as handled and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bHandle = true;
        int position = positionOf(m_ListView.getAdapter(), mContextFileId);
        if (position < 0) return true;
        FileInfo3 fitem = (FileInfo3)(m_ListView.getAdapter().getItem(position));
        String file_id = fitem.getId();
        
        switch(item.getItemId()){
        case MENU_ID_DOWNLOAD:
        case MENU_ID_RE_DOWNLOAD:{
        		// Both menu ids download again. For MENU_ID_RE_DOWNLOAD the existing local copy is removed first,
        		// so the fresh download doesn't land on the old file.
        		String file_name = fitem.getName();
        		File targetFile = new File(m_CurrentStorageFolder, file_name);
        		if(!isInsideCurrentFolder(targetFile)){
        			break;
        		}
        		if(FileUtil.delete(targetFile)){
        			((FileItemAdapter)m_ListView.getAdapter()).notifyDataSetChanged();
        		}
        		String parent_id = fitem.getParentId();
                long file_size = fitem.getSize();
                String target_path = targetFile.getPath();
                
                downloadFile(file_id, parent_id, target_path, file_size, FOLDER_TYPE.MUSIC.ordinal());
                
                // Subtracting the first visible position turns the adapter position into an index
                // among the visible child views. The animation's x is half the row's right edge.
                View tmpView = m_ListView.getChildAt(position - m_ListView.getFirstVisiblePosition());						
                showAnimation(tmpView.getRight()/2,	(tmpView.getTop() + tmpView.getBottom())/2);
                mDownLoadStates.set(position, true);
            ((FileItemAdapter)m_ListView.getAdapter()).notifyDataSetChanged();
            }
            break;
        case MENU_ID_DELETE_LOCAL:{
        		File tmpF = new File(m_CurrentStorageFolder,fitem.getName());
                // The containment check runs first, so a path outside the folder counts as a
                // failed delete and shows the same toast.
                if(isInsideCurrentFolder(tmpF) && FileUtil.delete(tmpF)) {
                	mDownLoadStates.set(position, false);
        			((FileItemAdapter)m_ListView.getAdapter()).notifyDataSetChanged();
        		}else {
                    Toast.makeText(mContext, R.string.delete_file_failed, Toast.LENGTH_SHORT).show();
        		} 
            }
            break;
        case MENU_ID_DELETE_BOTH:
            try {
                // The list position goes out as the request code. MSG_ID_DELETE_FINISH picks the row to
                // remove by the file id it carries.
                mCaller.delete(position,file_id,0);
            } catch (RemoteException re) {
                Log.e(TAG, "mCaller.delete RemoteException",re);
            } catch (Exception e) {
                Log.e(TAG, "mCaller.delete Exception",e);
            }
            break;
        default:
        	// Returning false lets other handlers process the unknown item.
        	bHandle = false;
        	break;
        }
        return bHandle;
    }
    
    private void mobclickAgentEvent(String arg){
    	// Records the chosen menu entry as the label of a "Music_Menu_Item" event.
    	MobclickAgent.onEvent(this, "Music_Menu_Item", arg);
    }
    
    /**
     * Treats the response as a success only when it is non-null and its error code is 0. retCode
     * stays -1 for a null response, which is what gets logged. Each success installs a new adapter
     * over a freshly sorted list. The final line casts getParent to MasterActivity, so this
     * activity must be hosted by one.
     */
    protected void fillData(ListResponse response){
        TextView emptyView = (TextView)findViewById(R.id.list_tip_when_empty);
        int retCode = -1;
        if(response!=null&&(retCode=response.getError().getCode())==0){
            Log.i(TAG, "File Count: " + response.getFileListCount() + " in " + response.getFile().getName());
            mDatas = recombineData(response,new FileInfoComparator.OpTimeAndMIMETypeComparator("audio"));
            if(mDatas.size()==0){
                emptyView.setText(R.string.empty_list_prompt);
            }else{
                emptyView.setText(R.string.loading_list_prompt);
            }
            
            FileItemAdapter adapter = new FileItemAdapter(this, mDatas, R.layout.fileinfo_list_item);
            m_ListView.setAdapter(adapter);
        }else{
            Log.i(TAG, "Get File List Error: " + retCode);
            emptyView.setText(R.string.load_list_error_prompt);
            // On failure, a toast is shown when a network is available and the no-network dialog
            // when it isn't.
            boolean has_network = NetworkUtil.getNetWorkStatus(this, false, -1);
            if(has_network){
                Toast.makeText(this, R.string.dialog_get_sub_list_error_title, Toast.LENGTH_SHORT).show();
            }else{
                showMyDialog(DIALOG_ID_NO_NETWORK, null);
            }
        }
        ((MasterActivity)this.getParent()).hideLoadProgress("Music");
    }
    
    /**
     * Copies the response entries into a new list and creates a new state list with one false per
     * entry. Because every state starts false, sorting the entries afterwards can't misalign them.
     * A null comparator falls back to OpTimeComparator.
     */
    private List<FileInfo3> recombineData(ListResponse response,Comparator<FileInfo3> comparator){
        List<FileInfo3> datas = new ArrayList<FileInfo3>();
        mDownLoadStates = new ArrayList<Boolean>();
        for(int i=0;i<response.getFileListCount();i++){
            FileInfo3 fitem = response.getFileList(i);
            datas.add(fitem);
            mDownLoadStates.add(false);
        }

        if(comparator == null){
            Collections.sort(datas, new FileInfoComparator.OpTimeComparator());
        }else{
            Collections.sort(datas, comparator);
        }
        return datas;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mIsNeedReLoadData = false;
        if(resultCode == RESULT_OK){
            switch(requestCode){
            case ACTIVITY_CODE_START_MUSIC:
                uploadMusic(data);
                break;
            case ACTIVITY_CODE_CHOOSE_FILE:
                uploadFile(data);
                break;
            default:
                break;
            }
        }
    }
    
    @Override
    protected void onDataSetChanged(String action) {
    	super.onDataSetChanged(action);
    	// A finished download only redraws; getView then sets each row's flag again from the local
    	// file sizes. The null check covers broadcasts that arrive before the first list load.
    	if("tpan.intent.action.DOWNLOAD_FINISH".equals(action) && m_ListView.getAdapter() != null) {
    		FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
    		adapter.notifyDataSetChanged();
    	} 
    }
    
    private void uploadMusic(Intent data){
    	if(data != null){
			//录音产生的音频
	    	String music_path = data.getStringExtra("file_path");
	    	File music_file = music_path == null ? null : new File(music_path);
	    	// A missing or zero-length recording is skipped silently.
	    	if(music_path != null && music_file.exists()&&music_file.length()>0){
	    		ArrayList<String> tempList = new ArrayList<String>(1);
	    		tempList.add(music_path);
	    		uploadFiles(tempList);
	    	}
    	}
    }
    
    private void uploadFile(Intent data) {
        if (data != null) {
            // The chooser returns its selection as a "paths" string list.
            mUploadingFileArray = data.getStringArrayListExtra("paths");
            uploadFiles(mUploadingFileArray);
        }
    }

    protected void startupRecording(){
    	Intent intent = new Intent(MyMusicActivity.this, SoundRecorderActivity.class);
    	// The recorder is asked for AMR audio; its result comes back under
    	// ACTIVITY_CODE_START_MUSIC.
    	intent.setType("audio/amr");
        startActivityForResult(intent, ACTIVITY_CODE_START_MUSIC);
    }
    
    private void openChoosePanelAndUpload(FOLDER_TYPE type){
        Intent i = new Intent(MyMusicActivity.this, FileChooser.class);
        // The folder type's ordinal tells the chooser what kind of files to list.
        i.putExtra("fill_type", type.ordinal());
        startActivityForResult(i, ACTIVITY_CODE_CHOOSE_FILE);
    }
    
    private void openDBHelper() {
        // Opens the transfer database only on the first call and keeps its download adapter.
        if(mDownDbHelper == null) {
        	TransferDBHelper transfer = TransferDBHelper.Instance(this);
        	transfer.open(true);
            mDownDbHelper = transfer.DownloadAdapter();
        }
    }

    /**
     * Compares canonical paths, with a separator appended to the base. Example with base
     * "/sd/tpan/music/": "/sd/tpan/music2/a.mp3" fails the prefix test, "/sd/tpan/music/../x"
     * resolves to "/sd/tpan/x" and fails, and the folder itself fails because it lacks the
     * trailing separator. An IOException while resolving also counts as outside.
     */
    private boolean isInsideCurrentFolder(File f) {
        try {
            String base = m_CurrentStorageFolder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.w(TAG, "getCanonicalPath IOException", e);
            return false;
        }
    }
    /*--------------------Local Class-----------*/

    private class FileItemAdapter extends BaseAdapter{
        /**
         * Shows the list it is given, which fillData passes as the activity's mDatas, so row i
         * pairs with mDownLoadStates entry i.
         */
        private Context mContext;
        private List<FileInfo3> mDatas;
        private int mResourceId;
        private LayoutInflater mInflater;
        
        /**
         * These hold the subviews of the row being bound. initSubCtrls sets them again on every
         * getView call, so they are valid only during that call.
         */
        private TextView file_name_view = null;
        private TextView tv_fsize = null;
        private TextView create_at_view = null;
        private ImageView icon_view = null;
        private ImageView down_ok = null;
        
        public FileItemAdapter(Context context, List<FileInfo3> data, int resource){
            mContext = context;
            mDatas = data;
            mResourceId = resource; 
            mInflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        public int getCount() {
            return mDatas.size();
        }

        public Object getItem(int position) {
            return mDatas.get(position);
        }

        public long getItemId(int position) {
            // The id is just the position, so it changes when rows are inserted or removed.
            return position;
        }
        
        public boolean insertItem(FileInfo3 item){
            boolean bRet = mDatas.add(item);
            // Appends a matching false state so both lists stay the same length.
            mDownLoadStates.add(false);
            this.notifyDataSetChanged();
            return bRet;
        }
        
        public void insertItem(int location,FileInfo3 item){
            // A negative location is ignored and nothing changes.
            if(location>=0){
                mDatas.add(location,item);
                mDownLoadStates.add(location, false);
                this.notifyDataSetChanged();
            }
        }
        
        public FileInfo3 removeItem(int position){
            FileInfo3 fitem = mDatas.remove(position);
            // Removes the same index from the state list to keep the two lists aligned.
            mDownLoadStates.remove(position);
            this.notifyDataSetChanged();
            return fitem;
        }

        /**
         * Reuses the recycled row view when one is given. For a folder row the size field holds an
         * item count; for a file row it is a byte size checked against the local copy.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            FileInfo3 fInfo = (FileInfo3)getItem(position);
            
            if(convertView == null){
                convertView = mInflater.inflate(mResourceId, parent,false);
            }
            
            initSubCtrls(convertView);

            Integer prop = fInfo.getProp();
            Long size = fInfo.getSize();
            String file_name = fInfo.getName();
            Long op_time = fInfo.getOpTime();

            // The op time is read as epoch milliseconds.
            String op_time_str = m_DateFormat.format(new Date(op_time));

            create_at_view.setText(op_time_str);
            file_name_view.setText(file_name);

            if((prop&1)==1){
                icon_view.setImageResource(R.drawable.folder_icon);
                down_ok.setVisibility(View.GONE);
                
                String text;
				// A folder whose count is 0 shows the empty summary; otherwise the count fills the
				// format string.
				if (size == 0) {
					text = mContext.getResources().getString(R.string.list_summary_empty);
				} else {
					text = String.format(mContext.getResources()
							.getString(R.string.list_summary_item_count_format), size);
				}
				
				tv_fsize.setText(text);
            }else{
                int icon_id = CommonUtil.getIconIdWithPropAndFileName(prop, file_name);
                icon_view.setImageResource(icon_id);
                File tmpF = new File(m_CurrentStorageFolder,file_name);
                // Example: for a server size of 1000, a local file of 1000 bytes shows the done
                // flag. A local file of 400 bytes with the row's state true shows the in-progress
                // flag. With the state false, no flag is shown.
                if(tmpF.exists()&&tmpF.length()==size){
                    down_ok.setImageResource(R.drawable.download_ok_flag);
                    down_ok.setVisibility(View.VISIBLE);
                }else if(mDownLoadStates.get(position)){
                	down_ok.setImageResource(R.drawable.download_now_flag);
                	down_ok.setVisibility(View.VISIBLE);
                }else{
                    down_ok.setVisibility(View.GONE);
                }
                tv_fsize.setText(CommonUtil.convert2HumanFormat(size));
            }

            return convertView;
        }
        
        private void initSubCtrls(View v) {
            file_name_view = (TextView)v.findViewById(R.id.file_name);
            tv_fsize = (TextView)v.findViewById(R.id.file_size);
            create_at_view = (TextView)v.findViewById(R.id.file_create_at);
            icon_view = (ImageView)v.findViewById(R.id.file_icon);
            down_ok = (ImageView)v.findViewById(R.id.file_icon_download_ok);
        }
    } 
    
    /**
     * Created on the UI thread in onCreate, so every callback result below is handled there, where
     * the adapter and state lists are changed.
     */
    private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
            // file list received
            case CBMSG.MSG_ID_LIST_FINISH:{
                    // A parse failure or any other exception falls through to fillData(null),
                    // which shows the load error. On success, a background thread afterwards marks
                    // the rows still downloading.
                    byte[] data = msg.peekData().getByteArray("data");
                    try {
                        Appsvr.ListResponse response = Appsvr.ListResponse.parseFrom(data);
                        fillData(response);
                        DownLoadStatesThread downLoadStates = new DownLoadStatesThread();
                        downLoadStates.start();
                    } catch (InvalidProtocolBufferException ipbe) {
                        Log.w(TAG, "Appsvr.ListResponse.parseFrom InvalidProtocolBufferException",ipbe);
                        fillData(null);
                    }catch(Exception e){
                        Log.w(TAG, "Appsvr.ListResponse.parseFrom Exception",e);
                        fillData(null);
                    }
                }
                break;
            // new folder created
            case CBMSG.MSG_ID_MKDIR_FINISH:{
                    Bundle data = msg.peekData();
                    int ret_code = data.getInt("error_code");
                    byte[] response_data = data.getByteArray("data");
                    Appsvr.MkDirResponse response = null;
                    try {
                        response = Appsvr.MkDirResponse.parseFrom(response_data);
                    } catch (InvalidProtocolBufferException e) {
                        Log.e(TAG,e.getMessage(), e);
                    }
                    // On success, the new folder goes to the top of the list, with a matching
                    // state entry, and the list scrolls to it.
                    if (ret_code == 0) {
                        FileInfo3 fitem = response.getFile();
                        ((FileItemAdapter)MyMusicActivity.this.m_ListView.getAdapter()).insertItem(0, fitem);
                        m_ListView.setSelection(0);
                    }else{
                        String format = getString(R.string.mkdir_failed);
                        // On failure, the error code is placed into the failure message.
                        String prompt = String.format(format, ret_code);
                        Toast.makeText(MyMusicActivity.this,prompt,Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // single file deleted on the server
            case CBMSG.MSG_ID_DELETE_FINISH:{
                    Bundle data = msg.peekData();
                    int ret_code = data.getInt("error_code");
                    // The row is the one holding the file id the result names. Rows may have
                    // moved or gone since the request (a new folder, a reload, another delete).
                    int position = positionOf(m_ListView.getAdapter(), data.getString("file_id"));
                    // The local copy is removed only when the row is still found and its path
                    // stays inside the folder. The success toast is shown either way.
                    if(ret_code==0){
                        if(position >= 0){
                            FileInfo3 fitem = ((FileItemAdapter)m_ListView.getAdapter()).removeItem(position);
                            File tmpF = new File(m_CurrentStorageFolder,fitem.getName());
                            if(isInsideCurrentFolder(tmpF)){
                                FileUtil.delete(tmpF);
                            }
                        }
                        
                        Toast.makeText(mContext, R.string.delete_tpan_file_success, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(mContext, R.string.delete_file_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // list needs redrawing
            case CBMSG.MSG_ID_REFRESH:{
        			// Redraws the rows without reloading data.
        			FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
                	adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
            }
        }
    }
    
    private class ButtonClickListener implements View.OnClickListener{
        /**
         * The left title button goes back a level; the right one opens the popup menu.
         */
        public void onClick(View v){
            switch(v.getId()){
            case R.id.titlebar_button_left:
                goBack();
                break;
            case R.id.titlebar_button_right:
                openPopupMenu();
                break;
            default:
                Log.w(TAG, "Can't found the View:" + v.toString());
                break;
            }
        }
    }

    /**
     * Reads the download table off the UI thread, then, on the UI thread, which alone inserts and
     * removes rows, marks rows whose name matches a path still downloading and redraws.
     */
    private class DownLoadStatesThread extends Thread {
 		@Override
		public void run() {
			// Does nothing before the first list load has set mDatas.
			if(mDatas != null) {
				openDBHelper();
				final List<String> filepaths = mDownDbHelper.getDownLoadingFilePaths();
				// When nothing is downloading, it returns without a redraw.
				if(filepaths.size() == 0) return;
				runOnUiThread(new Runnable() {
					public void run() {
						for(int i = 0; i < mDownLoadStates.size(); i++) {
							for(String path : filepaths) {
								// Matches a row by whether a download path ends with the row's
								// file name, e.g. ".../music/a.mp3" marks the row "a.mp3".
								if(path.endsWith(mDatas.get(i).getName())) {
									mDownLoadStates.set(i, true);
								}
							}
						}
						// Called directly here, so the redraw also runs on the UI thread.
						new RefreshUIRunnable().run();
					}
				});
			}
		}
	}
    
    /**
     * Redraws the current adapter's rows. It assumes an adapter is already set, which holds after
     * fillData.
     */
    private class RefreshUIRunnable implements Runnable {
		@Override
		public void run() {
			FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
        	adapter.notifyDataSetChanged();
		} 
	}
}
