/*
 * Shows one remote folder of the user's storage as a list, mirrors it onto a local storage folder,
 * and lets the user open subfolders, download, re-download, delete, create folders and upload
 * files. onCreate registers a CallBackImpl bound to MyHandler with the application's proxy, so
 * results of remote list, mkdir and delete calls come back as messages handled on the UI thread. A
 * list result goes through fillData, which builds mDatas, the parallel mDownLoadStates flags and a
 * new FileItemAdapter; then DownLoadStatesThread flags rows whose files are already queued in the
 * download table. mDownLoadStates must stay index-aligned with the adapter's rows, so every insert
 * and remove in the adapter changes both lists. Local paths for list entries are built by
 * localFile, which returns null for names that resolve outside the current storage folder.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.adapter.DownloadHistoryAdapter;
import com.dallario.tpan.model.protos.Appsvr.ListResponse;
import com.dallario.tpan.model.protos.Appsvr.MkDirResponse;
import com.dallario.tpan.model.protos.Common.FileInfo3;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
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

public class MyFileActivity extends BaseDataActivity {

    private static final String TAG = "MyFileActivity";

    private ListView m_ListView;

    /**
     * Paths returned by the file chooser under the "paths" extra, kept here and handed to
     * uploadFiles.
     */
    protected ArrayList<String> mUploadingFileArray;

    protected int mUploadingFileIndex;

    /**
     * Download table adapter, opened lazily by openDBHelper from DownLoadStatesThread and then
     * reused.
     */
    private DownloadHistoryAdapter mDownDbHelper;
    /**
     * One flag per list row, at the same index as mDatas; true means a download was started from
     * this screen or is queued in the download table. recombineData replaces it on each list
     * result.
     */
    private List<Boolean> mDownLoadStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer);

        mContext = this;
        // The handler must exist before CallBackImpl is built on it, since the callback delivers
        // remote results through it.
        mHandler = new MyHandler();

        // 注册回调
        mApp = (TpanApplication) getApplication();
        ICallProxy proxy = mApp.getProxy();
        ICallBack callback = new CallBackImpl(mHandler);
        // A registration failure is only logged; the activity still goes on to build its controls.
        try {
            mCaller = proxy.registerCaller(callback);
        } catch (Exception e) {
            Log.e(TAG, "Caller.registerCaller Exception", e);
        }

        // data init
        m_CurrentStorageFolder = mApp.getStorageFolder();
        m_FolderStack = new ArrayList<FileInfo3>();
        m_DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mAnalyzeBackBtnPressed = false;
        // 载入父目录值
        byte[] data = getIntent().getByteArrayExtra("parent");
        if (data != null) {
            try {
                FileInfo3 finfo = FileInfo3.parseFrom(data);
                File folder = localFile(finfo.getName());
                if (folder != null) {
                    m_FolderStack.add(finfo);
                    m_CurrentStorageFolder = folder;
                }
            } catch (InvalidProtocolBufferException ipbe) {
                Log.e(TAG, "InvalidProtocolBufferException in MyFileActivity.onCreate", ipbe);
            }
        }

        initCtrls();
    }

    /**
     * Resolves name under the current folder and returns it only when its canonical path starts
     * with the folder's canonical path plus a separator. Example: folder /sdcard/tpan, name
     * "a/b.txt" gives /sdcard/tpan/a/b.txt and is returned; "../x" resolves to /sdcard/x and gives
     * null. The added separator keeps a sibling such as /sdcard/tpan2 from passing, and a name of
     * "." resolves to the folder itself, lacks the separator and also gives null. Callers treat
     * null as nothing to do.
     */
    private File localFile(String name) {
        File file = new File(m_CurrentStorageFolder, name);
        try {
            String base = m_CurrentStorageFolder.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (file.getCanonicalPath().startsWith(prefix)) {
                return file;
            }
        } catch (IOException e) {
            Log.w(TAG, "Can't resolve local path of " + name, e);
        }
        return null;
    }

    private OnClickListener m_ButtonListener;
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is created on the first resume and reused for both title buttons
        // afterwards.
        if (m_ButtonListener == null) {
            m_ButtonListener = new ButtonClickListener();
        }
        setLeftButtonOfTitle(R.drawable.titlebar_btn_left_back_bg, m_ButtonListener);
        setRightButtonOfTitle(R.drawable.titlebar_btn_right_upload_bg, m_ButtonListener);
        // Called on every resume, after the title buttons are set.
        loadData();
    }

    @Override
    protected void initCtrls() {
        super.initCtrls();
        m_ListView = (ListView) findViewById(R.id.list_ctrl);
        // 设置列表为空时的显示
        TextView emptyView = (TextView)findViewById(R.id.list_tip_when_empty);
        // The empty view shows only while the adapter has no rows; fillData changes its text.
        m_ListView.setEmptyView(emptyView);

        // Stores the file id, not the position, in mContextFileId so onContextItemSelected can
        // find the row again by id after rows have moved.
        m_ListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenuInfo menuInfo) {
                AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
                FileInfo3 fitem = (FileInfo3)m_ListView.getAdapter().getItem(info.position);
                mContextFileId = fitem.getId();
                String file_name = fitem.getName();
 
                LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = li.inflate(R.layout.context_menu_title, null);
                TextView head_title = (TextView)view.findViewById(R.id.context_menu_title_text);
                head_title.setText(file_name);
                menu.setHeaderView(view);
                /* 如果文件在本地已存在，则加上 "重新下载" 和 "删除本地文件" 两项*/
                File tmpF = localFile(fitem.getName());
                if(tmpF != null && tmpF.exists() && !tmpF.isDirectory()) {
                    menu.add(0, MENU_ID_RE_DOWNLOAD, 0, R.string.menu_list_redownload_file);
                    menu.add(0, MENU_ID_DELETE_LOCAL, 0, R.string.menu_list_delete_downloaded);
                }
                /* 删除文件的项*/
                if((fitem.getProp() & 1) == 1)
                    menu.add(0, MENU_ID_DELETE_BOTH, 0, R.string.menu_list_delete_folder);
                else
                    menu.add(0, MENU_ID_DELETE_BOTH, 0, R.string.menu_list_delete_both_file);
            }
        });

        // 设置结果列表的点击响应
        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A folder row is pushed on the folder stack, the local folder moves into it and the
            // list reloads. A file row is opened or downloaded.
            @Override
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                FileInfo3 fInfo = (FileInfo3) listview.getAdapter().getItem(position);
                int prop = fInfo.getProp();
                if ((prop & 1) == 1) {
                    File folder = localFile(fInfo.getName());
                    if (folder == null) {
                        return;
                    }
                    m_FolderStack.add(fInfo);
                    m_CurrentStorageFolder = folder;
                    loadData();
                } else {
                    ImageView down_ok = (ImageView)view.findViewById(R.id.file_icon_download_ok);
                    // The flag is visible both for a complete local copy and for a download
                    // started earlier (see getView); either way the tap opens the file.
                    if (down_ok.getVisibility() == View.VISIBLE) {
                        openFile(position);
                        return;
                    }

                    // The row position is used as the download task id.
                    int task_id = position;

                    Bundle args = new Bundle();
                    args.putBoolean("is_download", true);
                    args.putInt("task_id", task_id);

                    args.putLong("file_size", fInfo.getSize());
                    String parent_id = fInfo.getParentId();
                    String file_id = fInfo.getId();
                    String file_name = fInfo.getName();
                    long file_size = fInfo.getSize();

                    File targetFile = localFile(file_name);
                    if (targetFile == null) {
                        return;
                    }
                    String target_path = targetFile.getPath();
                    String type = FileUtil.getMIMEType(targetFile);

                    // Audio types other than audio/x-ms-wma are opened straight away with
                    // openFile; every other type is downloaded into the current local folder.
                    if (type.startsWith("audio") && !type.startsWith("audio/x-ms-wma")) {
                        openFile(position);
                    } else {
                        downloadFile(file_id, parent_id, target_path, file_size, CONST.FOLDER_TYPE.FILE.ordinal());

                        // The animation starts at the centre of the tapped row.
                        showAnimation((view.getLeft() + view.getRight()) / 2, (view.getTop() + view.getBottom()) / 2);

                        // Setting the flag before the redraw makes getView show the
                        // download-in-progress icon until the local file size matches.
                        mDownLoadStates.set(position, true);

                        FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Builds the popup once and keeps its listener; later calls clear the items and add them again
     * so the transfer counts are current.
     */
    public void openPopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new PopupMenuPanel(mContext, "请选择", new PopupMenuPanel.OnMenuItemSelectedListener() {
                @Override
                public void OnMenuItemSelected(int menu_id) {
                    switch(menu_id) {
                    // Each option except the two history lists first logs an analytics event with
                    // the option's name.
                    case MENU_ID_OPTIONS_REFRESH: // refresh
                        mobclickAgentEvent("REFRESH");
                        refresh();
                        break;

                    case MENU_ID_OPTIONS_NEW_FOLDER: // create folder
                        mobclickAgentEvent("NEW_FOLDER");
                        makeNewDir();
                        break;

                    case MENU_ID_OPTIONS_UPLOAD: // upload file
                        mobclickAgentEvent("UPLOAD");
                        openChoosePanelAndUpload(CONST.FOLDER_TYPE.FILE);
                        break;

                    case MENU_ID_OPTIONS_UPLOAD_HISTORY: // upload list
                        Intent intent = new Intent(MyFileActivity.this, UploadActivity.class);
                        startActivity(intent);
                        break;

                    case MENU_ID_OPTIONS_DOWNLOAD_HISTORY: // download list
                        Intent intent1 = new Intent(MyFileActivity.this, DownloadActivity.class);
                        startActivity(intent1);
                        break;

                    default:
                        break;
                    }
                }
            });
        } else {
            mPopupMenu.clearAll();
        }

        int uploadCount = mApp.getUploadTaskCount();
        int downloadCount = mApp.getDownloadTaskCount();

        mPopupMenu.addMenuItem("上传文件", R.drawable.menu_item_upload_file, MENU_ID_OPTIONS_UPLOAD);
        mPopupMenu.addMenuItem("创建文件夹", R.drawable.menu_item_make_folder, MENU_ID_OPTIONS_NEW_FOLDER);
        // A count of 0 passes null so no badge is shown; 3 tasks show "3".
        mPopupMenu.addMenuItem(getString(R.string.tab_upload), R.drawable.menu_item_upload, MENU_ID_OPTIONS_UPLOAD_HISTORY,
                uploadCount == 0 ? null : ""+uploadCount);
        mPopupMenu.addMenuItem(getString(R.string.tab_download), R.drawable.menu_item_download, MENU_ID_OPTIONS_DOWNLOAD_HISTORY,
                downloadCount == 0 ? null : ""+downloadCount);
        mPopupMenu.addMenuItem("刷新", R.drawable.menu_item_refresh, MENU_ID_OPTIONS_REFRESH);

        View parent = findViewById(R.id.main_container);
        mPopupMenu.show(parent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row is found again by the id saved when the menu opened; if it is gone, for example
        // after a reload, nothing is done and the event counts as handled.
        int position = positionOf(m_ListView.getAdapter(), mContextFileId);
        if (position < 0) return true;
        FileInfo3 fitem = (FileInfo3)m_ListView.getAdapter().getItem(position);
        String file_id = fitem.getId();
        boolean bRet = true;

        switch (item.getItemId()) {
            // On success the row's flag is cleared so its icon hides on the redraw.
            case MENU_ID_DELETE_LOCAL:
                // Just Delete Local File
                File localF = localFile(fitem.getName());
                if (localF != null && FileUtil.delete(localF)) {
                    mDownLoadStates.set(position, false);
                    FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(mContext, R.string.delete_local_file_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.delete_file_failed, Toast.LENGTH_SHORT).show();
                }
                break;

            case MENU_ID_DELETE_BOTH:
                // Delete both remote file and local file
                try {
                    // The list position is sent as the request code. The MSG_ID_DELETE_FINISH result picks the
                    // row to remove by the file id it carries.
                    mCaller.delete(position, file_id, 0);
                } catch (RemoteException re) {
                    Log.e(TAG, "mCaller.delete RemoteException", re);
                } catch (Exception e) {
                    Log.e(TAG, "mCaller.delete Remote", e);
                }
                break;

            // The old copy is deleted first so getView no longer finds a local file whose length
            // equals the size, then the download starts as for a fresh tap.
            case MENU_ID_RE_DOWNLOAD:
                String file_name = fitem.getName();
                File targetFile = localFile(file_name);
                if (targetFile == null) {
                    break;
                }

                if (FileUtil.delete(targetFile)) {
                    FileItemAdapter adapter = (FileItemAdapter) m_ListView.getAdapter();
                    adapter.notifyDataSetChanged();
                }

                String parent_id = fitem.getParentId();
                long file_size = fitem.getSize();
                String target_path = targetFile.getPath();

                downloadFile(file_id, parent_id, target_path, file_size, CONST.FOLDER_TYPE.FILE.ordinal());
                // getChildAt counts only visible children, so the list position is shifted by the
                // first visible position; row 12 with row 9 at the top is child 3.
                View tmpView = m_ListView.getChildAt(position - m_ListView.getFirstVisiblePosition());
                // The animation starts at half the row's right edge, at the row's vertical centre.
                showAnimation(tmpView.getRight()/2,  (tmpView.getTop() + tmpView.getBottom())/2);

                mDownLoadStates.set(position, true);

                FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
                adapter.notifyDataSetChanged();
                break;

            default:
                // Unknown item ids return false so the menu event is passed on.
                bRet = false;
        }
        return bRet;
    }

    @Override
    protected void onDataSetChanged(String action) {
        super.onDataSetChanged(action);

        // A finished download redraws the rows so completed files show the done flag; the adapter
        // check covers a broadcast that arrives before the first list result.
        if ("tpan.intent.action.DOWNLOAD_FINISH".equals(action) && m_ListView.getAdapter() != null) {
            FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Analytics events from the popup menu are grouped under "File_Menu_Item" with the option as
     * the value.
     */
    private void mobclickAgentEvent(String arg) {
        MobclickAgent.onEvent(this, "File_Menu_Item", arg);
    }

    /**
     * Replaces the adapter with a new one on each result, or sets the error tip, and always hides
     * the parent's load progress. ret_code stays -1 when there is no response, so the log shows -1
     * then.
     */
    protected void fillData(ListResponse response) {
        int ret_code = -1;
        TextView tip = (TextView)findViewById(R.id.list_tip_when_empty);

        // Only error code 0 counts as success. Any other code, or no response, shows the error
        // tip, then a toast if the network is up, or DIALOG_ID_NO_NETWORK if it is not.
        if (response != null && (ret_code = response.getError().getCode()) == 0) {
            Log.i(TAG, "File Count: " + response.getFileListCount() + " in " + response.getFile().getName());

            // Sorted by operation time, with every download flag reset to false.
            mDatas = recombineData(response, null);
            if (mDatas.size() == 0) {
                tip.setText(R.string.empty_list_prompt);
            } else {
                // With rows present the tip is hidden behind the list, so its text only matters if
                // the list later empties.
                tip.setText(R.string.loading_list_prompt);
            }

            FileItemAdapter adapter = new FileItemAdapter(this, mDatas, R.layout.fileinfo_list_item);
            m_ListView.setAdapter(adapter);
        } else {
            Log.i(TAG, "Get File List Error: " + ret_code);
            tip.setText(R.string.load_list_error_prompt);

            boolean has_network = NetworkUtil.getNetWorkStatus(MyFileActivity.this, false, -1);
            if (has_network) {
                Toast.makeText(MyFileActivity.this, R.string.dialog_get_sub_list_error_title,
                        Toast.LENGTH_SHORT).show();
            } else {
                showMyDialog(DIALOG_ID_NO_NETWORK, null);
            }
        }

        // The parent is cast to MasterActivity, so this screen has to run inside it; this runs on
        // both the success and the error path.
        MasterActivity ma = (MasterActivity) getParent();
        ma.hideLoadProgress("File");
    }

    /**
     * Copies the response entries and adds one false flag per entry, then sorts; the sort reorders
     * only the entries, which keeps the alignment since every flag is false. A null comparator
     * means operation-time order.
     */
    private List<FileInfo3> recombineData(ListResponse response, Comparator<FileInfo3> comparator) {
        List<FileInfo3> datas = new ArrayList<FileInfo3>();
        mDownLoadStates = new ArrayList<Boolean>();
        FileInfo3 fitem;
        for (int i = 0; i < response.getFileListCount(); ++i) {
            fitem = response.getFileList(i);
            datas.add(fitem);
            mDownLoadStates.add(false);
        }
        if (comparator == null) {
            Collections.sort(datas, new FileInfoComparator.OpTimeComparator());
        } else {
            Collections.sort(datas, comparator);
        }

        return datas;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The reload flag is cleared before any result is handled.
        mIsNeedReLoadData = false;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // Only a RESULT_OK return from the file chooser starts an upload.
            case ACTIVITY_CODE_CHOOSE_FILE: // files chosen for upload
                uploadFile(data);
                break;

            default:
                break;
            }
        }
    }

    private void uploadFile(Intent data) {
        // A result without data is ignored.
        if (data != null) {
            mUploadingFileArray = data.getStringArrayListExtra("paths");
            uploadFiles(mUploadingFileArray);
        }
    }

    private void openChoosePanelAndUpload(CONST.FOLDER_TYPE type) {
        Intent i = new Intent(MyFileActivity.this, FileChooser.class);
        // The folder type's ordinal tells the chooser what to list; the chosen paths come back
        // through onActivityResult under ACTIVITY_CODE_CHOOSE_FILE.
        i.putExtra("fill_type", type.ordinal());
        startActivityForResult(i, ACTIVITY_CODE_CHOOSE_FILE);
    }

    /**
     * Opens the shared transfer database once and keeps only its download adapter.
     */
    private void openDBHelper() {
        if (mDownDbHelper == null) {
            TransferDBHelper transfer = TransferDBHelper.Instance(this);
            transfer.open(true);
            mDownDbHelper = transfer.DownloadAdapter();
        }
    }

    /**
     * Rows come from the same list object fillData stored in mDatas, and each row id is its
     * position. Insert and remove also update mDownLoadStates at the same index.
     */
    private class FileItemAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private int mResourceId;

        private Context mContext;

        private List<FileInfo3> mDatas;

        /**
         * Overwritten by initSubCtrls for every row, so they hold one row's views only within a
         * single getView call.
         */
        private TextView file_name_view = null;
        private TextView tv_fsize = null;
        private TextView create_at_view = null;
        private ImageView icon_view = null;
        private ImageView down_ok = null;

        public FileItemAdapter(Context context, List<FileInfo3> data, int resource) {
            mContext = context;
            mDatas = data;
            mResourceId = resource;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Appends a row with a cleared flag and redraws.
         */
        public boolean insertItem(FileInfo3 item) {
            boolean bRet = mDatas.add(item);
            mDownLoadStates.add(false);
            notifyDataSetChanged();
            return bRet;
        }

        public void insertItem(int location, FileInfo3 item) {
            // A negative location is ignored.
            if (location >= 0) {
                mDatas.add(location, item);
                mDownLoadStates.add(location, false);
                notifyDataSetChanged();
            }
        }

        /**
         * Removes the row and its flag at the same index and returns the removed entry.
         */
        public FileInfo3 removeItem(int position) {
            FileInfo3 fitem = mDatas.remove(position);
            mDownLoadStates.remove(position);
            notifyDataSetChanged();
            return fitem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileInfo3 fInfo = (FileInfo3) getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(mResourceId, parent, false);
            }
            initSubCtrls(convertView);

            Integer prop = fInfo.getProp();
            Long size = fInfo.getSize();
            String file_name = fInfo.getName();
            Long op_time = fInfo.getOpTime();
            String op_time_str = m_DateFormat.format(new Date(op_time));
            create_at_view.setText(op_time_str);
            file_name_view.setText(file_name);

            if ((prop & 1) == 1) {
                icon_view.setImageResource(R.drawable.folder_icon);
                down_ok.setVisibility(View.GONE);
                String text;
                // For a folder the size field holds its item count: 0 shows the empty summary, 5
                // fills the count format with 5.
                if (size == 0) {
                    text = mContext.getResources().getString(R.string.list_summary_empty);
                } else {
                    text = String.format(mContext.getResources().getString(R.string.list_summary_item_count_format), size);
                }
                tv_fsize.setText(text);
            } else {
                int icon_id = CommonUtil.getIconIdWithPropAndFileName(prop, file_name);
                icon_view.setImageResource(icon_id); //设置预览图片
                File tmpF = localFile(file_name);

                // The done flag needs a local file whose length equals the remote size; a 512-byte
                // partial copy of a 1024-byte file does not count and falls through to the row's
                // download flag.
                if(tmpF != null && tmpF.exists() && tmpF.length() == size) { //设置下载完成的进度图

                    down_ok.setImageResource(R.drawable.download_ok_flag);
                    down_ok.setVisibility(View.VISIBLE);
                } else if (mDownLoadStates.get(position)) { //如果点击了下载按钮则立即显示进度

                    down_ok.setImageResource(R.drawable.download_now_flag);
                    down_ok.setVisibility(View.VISIBLE);
                } else {
                    down_ok.setVisibility(View.GONE);
                }
                tv_fsize.setText(CommonUtil.convert2HumanFormat(size));
            }
            return convertView;
        }

        /**
         * Looks up the row's child views by id on each call instead of caching them in the row
         * view.
         */
        private void initSubCtrls(View v) {
            file_name_view = (TextView) v.findViewById(R.id.file_name);
            tv_fsize = (TextView) v.findViewById(R.id.file_size);
            create_at_view = (TextView) v.findViewById(R.id.file_create_at);
            icon_view = (ImageView) v.findViewById(R.id.file_icon);
            down_ok = (ImageView) v.findViewById(R.id.file_icon_download_ok);
        }
    }

    /**
     * Left title button goes back, right one opens the popup; any other id is only logged.
     */
    private class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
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
     * Created in onCreate on the UI thread, so it handles messages on the main looper and may
     * touch views directly.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case CBMSG.MSG_ID_LIST_FINISH: // file list result
                // The result bytes are a serialized ListResponse; a parse failure goes to
                // fillData(null), which shows the error tip.
                Bundle bundle = msg.peekData();
                byte[] data = bundle.getByteArray("data");
                try {
                    ListResponse response = ListResponse.parseFrom(data);
                    fillData(response);

                    // Started after fillData so the thread reads the new mDatas and flags.
                    DownLoadStatesThread downLoadStates = new DownLoadStatesThread();
                    downLoadStates.start();
                } catch (InvalidProtocolBufferException ipbe) {
                    Log.w(TAG, "Appsvr.ListResponse.parseFrom InvalidProtocolBufferException", ipbe);
                    fillData(null);  // 会在内部提示载入数据失败
                } catch (Exception e) {
                    Log.w(TAG, "Appsvr.ListResponse.parseFrom Exception", e);
                    fillData(null);
                }
                break;

            case CBMSG.MSG_ID_MKDIR_FINISH: // mkdir result
                bundle = msg.peekData();
                int ret_code = bundle.getInt("error_code");
                byte[] response_data = bundle.getByteArray("data");
                MkDirResponse response = null;
                try {
                    response = MkDirResponse.parseFrom(response_data);
                } catch (InvalidProtocolBufferException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // A created folder is inserted at the top with a cleared flag and the list scrolls
                // there; a nonzero code is formatted into the failure toast.
                if (ret_code == 0) {
                    FileInfo3 fitem = response.getFile();
                    ((FileItemAdapter)m_ListView.getAdapter()).insertItem(0, fitem);
                    m_ListView.setSelection(0); // keep display the top of list.
                } else {
                    String format = getString(R.string.mkdir_failed);
                    String prompt = String.format(format, ret_code);
                    Toast.makeText(MyFileActivity.this, prompt, Toast.LENGTH_LONG).show();
                }
                break;

            case CBMSG.MSG_ID_DELETE_FINISH: // delete result
                bundle = msg.peekData();
                ret_code = bundle.getInt("error_code");
                // The row is the one holding the file id the result names. Rows may have moved or
                // gone since the request (a new folder, a reload, another delete).
                int position = positionOf(m_ListView.getAdapter(), bundle.getString("file_id"));
                // On failure only a toast is shown and the list is left as it is.
                if(ret_code != 0) {
                    Toast.makeText(mContext, R.string.delete_file_failed, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Remove the deleted item from the listview and delete its local copy
                if (position >= 0) {
                    FileInfo3 fitem = ((FileItemAdapter) m_ListView.getAdapter()).removeItem(position);
                    File tmpF = localFile(fitem.getName());
                    if (tmpF != null) {
                        FileUtil.delete(tmpF);
                    }
                }
                // The success toast is shown even when no row held the file id.
                Toast.makeText(mContext, R.string.delete_tpan_file_success, Toast.LENGTH_SHORT).show();
                break;

            case CBMSG.MSG_ID_REFRESH: // progress refresh
                // Progress messages only redraw the rows.
                FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
                adapter.notifyDataSetChanged();
                break;

            default :
                break;
            }
        }
    }

    /**
     * Redraws the rows; DownLoadStatesThread runs it directly inside its UI-thread block.
     */
    private class RefreshUIRunnable implements Runnable {
        @Override
        public void run() {
            FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the download table off the UI thread. The rows whose files are already queued in it
     * are marked on the UI thread, which alone inserts and removes rows, and the adapter is
     * refreshed there.
     */
    private class DownLoadStatesThread extends Thread {
        @Override
        public void run() {
            if (mDatas != null) {
                openDBHelper();
                final List<String> filepaths = mDownDbHelper.getDownLoadingFilePaths();
                if (filepaths.size() == 0) return;

                MyFileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < mDownLoadStates.size(); ++i) {
                            for (String path : filepaths) {
                                if (path.endsWith(mDatas.get(i).getName())) {
                                    mDownLoadStates.set(i, true);
                                }
                            }
                        }
                        new RefreshUIRunnable().run();
                    }
                });
            }
        }
    }

}
