/*
 * Lists one remote document folder that is mirrored to a local storage folder, and lets the user
 * open, download, re-download and delete files, create folders and start uploads. onCreate
 * registers a CallBackImpl wrapping MyHandler with the application proxy, so results of remote
 * calls (list, delete, mkdir) come back as messages handled on the UI thread. A list result is
 * parsed and passed to fillData, which builds a FileItemAdapter over mDatas; DownLoadStatesThread
 * then reads running download paths from the transfer database and marks matching rows.
 * mDownLoadStates is a flag list kept index-aligned with mDatas, and local paths pass
 * isInCurrentFolder before a file is downloaded to or deleted.
 */
package com.dallario.tpan.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.dallario.tpan.ui.ctrl.FileProgressDialog;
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
 * 我的文档界面
 */
public class MyDocumentActivity extends BaseDataActivity {
	/**
	 * Request code passed to startActivityForResult in openChoosePanelAndUpload and matched again
	 * in onActivityResult.
	 */
	protected static final int ACTIVITY_CODE_CHOOSE_FILE = 1;

	private ListView m_ListView;
	/**
	 * Created once in onCreateDialog for DIALOG_ID_DOWNORUPLOAD_PROGRESS; managed dialogs are
	 * built once per id, so onPrepareDialog later reconfigures this same instance for every
	 * transfer.
	 */
	private FileProgressDialog m_ProgressDialog;
	private View.OnClickListener m_ButtonListener;
	protected boolean mAnalyzeMenuPressed = true;
	/**
	 * One flag per row of mDatas at the same index; true marks a row whose download was started,
	 * shown with download_now_flag until the local copy is complete.
	 */
	private List<Boolean> mDownLoadStates;
	/**
	 * Opened lazily by openDBHelper, which runs on the DownLoadStatesThread.
	 */
	private DownloadHistoryAdapter mDownDbHelper;

	// 多文件上传的时候，需要传递的临时变量，
	// 可以减少参数传递时变量对象反复创建的开销
	private int mUploadingFileIndex;
	/**
	 * onPrepareDialog reads this list and mUploadingFileIndex to title the upload progress dialog.
	 */
	private ArrayList<String> mUploadingFileArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.file_explorer);

		// The handler must exist before the callback is built, because CallBackImpl is given it to
		// deliver remote results.
		mContext = MyDocumentActivity.this;
		mHandler = new MyHandler();
		mApp = (TpanApplication) getApplication();
		ICallProxy proxy = mApp.getProxy();
		ICallBack callback = new CallBackImpl(mHandler);
		// If registration throws, the error is only logged and creation continues.
		try {
			mCaller = proxy.registerCaller(callback);
		}
		catch (Exception e) {
			Log.e(TAG, "Caller.registerCaller Exception", e);
		}

		// Navigation starts at the application's storage folder with an empty folder stack.
		m_CurrentStorageFolder = mApp.getStorageFolder();
		m_FolderStack = new ArrayList<Common.FileInfo3>();
		// FileItemAdapter formats each row's operation time with this pattern: year-month-day,
		// then 24-hour time.
		m_DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mAnalyzeBackBtnPressed = false;

		// An optional "parent" extra holds a serialized FileInfo3; when it is present the activity
		// opens one level down, inside that folder. A name that resolves outside the current
		// folder, such as one containing "..", fails isInCurrentFolder and the root folder is
		// kept.
		byte[] data = getIntent().getByteArrayExtra("parent");
		if (data != null) {
			try {
				Common.FileInfo3 finfo = Common.FileInfo3.parseFrom(data);
				File next = new File(m_CurrentStorageFolder, finfo.getName());
				if (isInCurrentFolder(next)) {
					m_FolderStack.add(finfo);
					m_CurrentStorageFolder = next;
				}
			}
			catch (InvalidProtocolBufferException ipbe) {
				// A malformed extra is logged and the activity stays at the storage root.
				Log.e(TAG, "InvalidProtocolBufferException in MyDocumentActivity.onCreate", ipbe);
			}
		}

		initCtrls();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The listener is made once and reused across resumes; both title buttons share it and
		// ButtonClickListener dispatches on the view id.
		if (m_ButtonListener == null) m_ButtonListener = new ButtonClickListener();
		this.setLeftButtonOfTitle(R.drawable.titlebar_btn_left_back_bg, m_ButtonListener);
		this.setRightButtonOfTitle(R.drawable.titlebar_btn_right_upload_bg, m_ButtonListener);
        
		// loadData is called on each resume, after the title buttons are set.
		loadData();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Builds the managed dialog for an id; ids not handled here fall through to the base
		// class. The error dialogs cannot be cancelled by back, and their button only dismisses
		// them.
		Dialog result = null;
		switch( id ) {
		case DIALOG_ID_GET_FILE_LIST_ERROR:
			result =  new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_get_sub_list_error_title)
			.setMessage(R.string.dialog_get_sub_list_error_msg)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_iknown, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
			break;
		case DIALOG_ID_DOWNLOAD_FILE_ERROR:
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_download_error_title)
			.setMessage(R.string.dialog_download_error_msg)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_iknown, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.create();
			break;
		case DIALOG_ID_UPLOAD_FILE_ERROR:
			// The message given here is replaced in onPrepareDialog according to the error_code
			// argument.
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_upload_error_title)
			.setMessage(R.string.dialog_upload_error_msg)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_iknown, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.create();
			break;
		case DIALOG_ID_READ_FILE_ERROR:
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_upload_error_title)
			.setMessage(R.string.dialog_upload_error_read_file_failed)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_iknown, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.create();
			break;
		case DIALOG_ID_DOWNLOAD_CANCEL:
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_download_error_title)
			.setMessage(R.string.dialog_download_error_cancel_by_user)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_iknown, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.create();
			break;
		case DIALOG_ID_DOWNORUPLOAD_PROGRESS:
			// args must be non-null for this id, because its keys are read directly.
			boolean is_download = args.getBoolean("is_download");
			long file_size = args.getLong("file_size");
			m_ProgressDialog = new FileProgressDialog(this);
			m_ProgressDialog.setCancelable(true);
			// The size is cast to int; sizes above Integer.MAX_VALUE do not fit in the cast.
			m_ProgressDialog.setMax((int)file_size);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The search key is consumed so it never reaches the dialog; other keys pass through,
			// so back still cancels the cancelable dialog and sends the cancel message set in
			// onPrepareDialog.
			m_ProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
				
			});
			// This title is overwritten in onPrepareDialog each time the dialog is shown.
			if (is_download) {
				m_ProgressDialog.setTitle(R.string.dialog_download_title);
			}
			else {
				m_ProgressDialog.setTitle(R.string.dialog_upload_title);
			}
			result = m_ProgressDialog;
			break;
		case DIALOG_ID_FUNCTION_NOT_SUPPORT:
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_prompt_function_not_support_title)
			.setMessage(R.string.dialog_prompt_function_not_support_msg)
			.setPositiveButton(R.string.btn_iknown, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
				
			}).create();
			break;
		default:
			result = super.onCreateDialog(id, args);
			break;
		}
		return result;
	}

	// Called each time before a managed dialog is shown, to reset its content
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch( id ) {
		// The message is chosen by error_code: -2 selects dialog_upload_error_cancel_by_user, -3
		// selects dialog_upload_error_out_of_memory, and any other code, for example 5, is
		// formatted into dialog_upload_error_msg_with_state.
		case DIALOG_ID_UPLOAD_FILE_ERROR:{
			AlertDialog alert = (AlertDialog)dialog;
			alert.setTitle(R.string.dialog_upload_error_title);
			int ret_code = args.getInt("error_code");
			if (ret_code == -2) 
			{
				String message = getString(R.string.dialog_upload_error_cancel_by_user);
				alert.setMessage(message);
			}
			else if (ret_code == -3) 
			{
				String message = getString(R.string.dialog_upload_error_out_of_memory);
				alert.setMessage(message);
			}
			else 
			{
				String format = getString(R.string.dialog_upload_error_msg_with_state);
				String message = String.format(format, ret_code);
				alert.setMessage(message);
			}
		}
		break;
		// The maximum, title and cancel message are reset on every show, because one dialog
		// instance serves both downloads and uploads of different files.
		case DIALOG_ID_DOWNORUPLOAD_PROGRESS:{
			String file_name = args.getString("file_name");
			long file_size = args.getLong("file_size");
			m_ProgressDialog.setMax((int)file_size);
			boolean is_download = args.getBoolean("is_download");
			if (is_download) {					
				m_ProgressDialog.setTitle(R.string.dialog_download_title);
				// The cancel message carries the whole args bundle, so the handler learns which
				// transfer was cancelled.
				Message msg = Message.obtain(mHandler, MSG_ID_DOWNLOAD_CANCELED);
				msg.setData(args);
				m_ProgressDialog.setCancelMessage(msg);
			}
			else {
				String title = null;
				// A single upload is titled with the file name when one is given. For several
				// uploads the zero-based index is shown plus one: index 1 of 3 files reads as the
				// 2nd of 3.
				if (mUploadingFileArray == null || mUploadingFileArray.size() == 1) {
					title = getString(R.string.dialog_upload_title);
					if (file_name != null)
						title += (": " + file_name);
				} else {
					title = "正在上传第 " + (mUploadingFileIndex+1) + " 个，共 " + mUploadingFileArray.size() + " 个";
				}
				m_ProgressDialog.setTitle(title);
				Message msg = Message.obtain(mHandler, MSG_ID_UPLOAD_CANCELED);
				msg.setData(args);
				m_ProgressDialog.setCancelMessage(msg);
			}
			// Progress is reset to zero by adding its negative; at 700 this calls
			// incrementProgressBy(-700).
			FileProgressDialog progress_dialog = (FileProgressDialog)dialog;
			progress_dialog.incrementProgressBy(-progress_dialog.getProgress());
		}
		break;
		case DIALOG_ID_MKDIR_REQUEST_FNAME:{
			// The new-folder dialog's edit field is looked up by a fixed view id, then cleared and
			// focused on each show.
			EditText editView = (EditText)dialog.findViewById(4369);
			if (editView != null) {
				  editView.setText(R.string.empty_string);
				  editView.requestFocus();
			}
		}
		break;
		default:
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This flag is cleared for every result, whatever the request or result code.
		mIsNeedReLoadData = false;
		// Only RESULT_OK from the file chooser starts an upload; a cancelled choice does nothing.
		if (resultCode == RESULT_OK) {
			switch(requestCode)	{
			case ACTIVITY_CODE_CHOOSE_FILE:
				uploadFile(data);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void initCtrls() {
		super.initCtrls();

		m_ListView = (ListView) findViewById(R.id.list_ctrl);
		TextView emptyView = (TextView)findViewById(R.id.list_tip_when_empty);
		// The empty view appears while the adapter has no rows; fillData sets its text to the
		// empty, loading or error prompt.
		m_ListView.setEmptyView(emptyView);

		m_ListView.setOnCreateContextMenuListener(
				new View.OnCreateContextMenuListener(){

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;	
						// The file id is stored instead of the position, because
						// onContextItemSelected finds the row again by id after the list may have
						// changed.
						Common.FileInfo3 fitem = (Common.FileInfo3)m_ListView.getAdapter().getItem(info.position);
						mContextFileId = fitem.getId();
						String file_name = fitem.getName();
						LayoutInflater inflater = (LayoutInflater) 
								getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						View view = inflater.inflate(
								R.layout.context_menu_title,
								null);
						TextView head_title = (TextView)view.findViewById(R.id.context_menu_title_text);
						head_title.setText(file_name);	

						menu.setHeaderView(view);
						
						// Re-download and delete-local are offered only when a local regular file
						// with this name exists.
						File tmpF = new File(m_CurrentStorageFolder, fitem.getName());
						if(tmpF.exists() && !tmpF.isDirectory()) {
							menu.add(0, MENU_ID_RE_DOWNLOAD, 0, R.string.menu_list_redownload_file);
							menu.add(0, MENU_ID_DELETE_LOCAL, 0, R.string.menu_list_delete_downloaded);
						}
						
						// Bit 0 of prop marks a directory, the same test used in onItemClick and
						// getView; here it only changes the label of the delete-both item.
						if ((fitem.getProp() & 1) == 1) {
							menu.add(0, MENU_ID_DELETE_BOTH,
									0, R.string.menu_list_delete_folder);
						} else {
							menu.add(0, MENU_ID_DELETE_BOTH,
									0, R.string.menu_list_delete_both_file);
						}						
					}

				});
		
		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> listview, View view,
					int position, long id) {
				
				// A directory tap pushes the entry onto m_FolderStack, moves
				// m_CurrentStorageFolder into it and reloads. A name that resolves outside the
				// current folder is ignored.
				Common.FileInfo3 fInfo = (Common.FileInfo3)listview.getAdapter().getItem(position);
				int prop = fInfo.getProp();
				if((prop & 1) == 1) //If this item is directory
				{
					File next = new File(m_CurrentStorageFolder, fInfo.getName());
					if (isInCurrentFolder(next)) {
						m_FolderStack.add(fInfo);
						m_CurrentStorageFolder = next;
						loadData();
					}
				}
				else
				{
					//If this file has downloaded
					ImageView down_ok = (ImageView)view.findViewById(R.id.file_icon_download_ok);
					// getView makes this flag visible both for a complete local copy and for a row
					// marked as downloading; either case calls openFile.
					if(down_ok.getVisibility() == View.VISIBLE)
					{
						openFile(position);
					}
					else
					{
						int task_id = position;
						Bundle args = new Bundle();
						args.putBoolean("is_download", true);
						args.putInt("task_id", task_id);
						args.putLong("file_size", fInfo.getSize());

						String parent_id = fInfo.getParentId();
						String file_id = fInfo.getId();

						String file_name = fInfo.getName();
						long file_size =  fInfo.getSize();						
						File targetFile = new File(m_CurrentStorageFolder, file_name);
						String target_path = targetFile.getPath();
						String type = FileUtil.getMIMEType(targetFile);
						
						// audio (except wma) is opened directly instead of being downloaded
						if(type.startsWith("audio") && !type.startsWith("audio/x-ms-wma")){
							openFile(position);
						} else if (isInCurrentFolder(targetFile)) {
							downloadFile(file_id, parent_id, target_path, file_size, CONST.FOLDER_TYPE.DOCUMENT.ordinal());
							// The animation starts from the middle of the tapped row.
							int cy = (view.getLeft()+view.getRight())/2;
							int cx = (view.getTop() + view.getBottom()) /2;
							showAnimation(cy,cx);
							// Marks the row so getView shows download_now_flag until the local
							// file reaches the server size.
							mDownLoadStates.set(position, true);
							FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
							adapter.notifyDataSetChanged();
						}
					}
				}
			}

		});
		

	}
	
	public void openPopupMenu() {
		// The panel and its listener are built once; later calls clear and re-add the items so the
		// task counts are current.
		if(mPopupMenu == null){
			mPopupMenu = new PopupMenuPanel(mContext, "请选择", new PopupMenuPanel.OnMenuItemSelectedListener() {
				
				@Override
				public void OnMenuItemSelected(int menu_id) {
					Intent intent = null;
					switch (menu_id) {
					case MENU_ID_OPTIONS_UPLOAD:
						mobclickAgentEvent("UPLOAD");
						openChoosePanelAndUpload();
						break;
					case MENU_ID_OPTIONS_NEW_FOLDER:
						mobclickAgentEvent("NEW_FOLDER");
						makeNewDir();
						break;
					case MENU_ID_OPTIONS_DOWNLOAD_HISTORY:
						intent = new Intent(MyDocumentActivity.this, DownloadActivity.class);
						startActivity(intent);
						break;
					case MENU_ID_OPTIONS_UPLOAD_HISTORY:
						intent = new Intent(MyDocumentActivity.this, UploadActivity.class);
						startActivity(intent);
						break;
					case MENU_ID_OPTIONS_REFRESH:
						mobclickAgentEvent("REFRESH");
						refresh();
						break;
					}
				}
			});
		} else {
			mPopupMenu.clearAll();
		}

		// A count of zero passes null, so the history item shows no badge; a count of 3 passes
		// "3".
		int uploadCount = mApp.getUploadTaskCount();
		int downloadCount = mApp.getDownloadTaskCount();
		
		mPopupMenu.addMenuItem("上传文件", R.drawable.menu_item_upload_file, MENU_ID_OPTIONS_UPLOAD);
		mPopupMenu.addMenuItem("创建文件夹", R.drawable.menu_item_make_folder, MENU_ID_OPTIONS_NEW_FOLDER);
		mPopupMenu.addMenuItem(getString(R.string.tab_upload), R.drawable.menu_item_upload, MENU_ID_OPTIONS_UPLOAD_HISTORY, 0 == uploadCount ? null: "" + uploadCount);
		mPopupMenu.addMenuItem(getString(R.string.tab_download), R.drawable.menu_item_download, MENU_ID_OPTIONS_DOWNLOAD_HISTORY, 0 == downloadCount ? null : "" + downloadCount);
		mPopupMenu.addMenuItem("刷新", R.drawable.menu_item_refresh, MENU_ID_OPTIONS_REFRESH);
		
		// The panel is shown anchored on the main container view.
		View parent = findViewById(R.id.main_container);
		mPopupMenu.show(parent);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The row is found again by the stored file id; if it is gone, for example removed by a
		// delete that finished meanwhile, the item is consumed with no action.
		int position = positionOf(m_ListView.getAdapter(), mContextFileId);
		if (position < 0) return true;
		Common.FileInfo3 fitem = (Common.FileInfo3)m_ListView.getAdapter().getItem(position);
		String file_id = fitem.getId();

		boolean handled = false;
		
		switch(item.getItemId())
		{
		case MENU_ID_DELETE_LOCAL:
			File targetFile = new File(m_CurrentStorageFolder, fitem.getName());
			// The local copy is deleted only when its path is inside the current folder; on
			// success the row's downloading flag is cleared too.
			if(isInCurrentFolder(targetFile) && FileUtil.delete(targetFile))
			{
				mDownLoadStates.set(position, false);
				FileItemAdapter files = (FileItemAdapter)m_ListView.getAdapter();
				files.notifyDataSetChanged();
				Toast.makeText(mContext, R.string.delete_local_file_success, Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(mContext, R.string.delete_file_failed, Toast.LENGTH_SHORT).show();
			handled = true;
			break;
		case MENU_ID_DELETE_BOTH:
			try{
				// The list position is sent as the request code. MSG_ID_DELETE_FINISH picks the row to
				// remove by the file id it carries.
				mCaller.delete(position, file_id, 0);
			}catch(RemoteException e){
				// A remote failure is only logged; the item still counts as handled.
				Log.e(TAG,e.getMessage(), e);
			}
			handled = true;
			break;
		case MENU_ID_RE_DOWNLOAD:
			String parent_id = null;
			long file_size = 0;
			String file_name = fitem.getName();
			targetFile = new File(m_CurrentStorageFolder, file_name);
			// A path outside the current folder consumes the item without deleting or downloading.
			if(!isInCurrentFolder(targetFile))
			{
				handled = true;
				break;
			}
			// The old copy is deleted first, so getView's size check no longer shows the row as
			// complete while the new download runs.
			if(FileUtil.delete(targetFile))
			{
				FileItemAdapter files = (FileItemAdapter)m_ListView.getAdapter();
				files.notifyDataSetChanged();
			}
			parent_id = fitem.getParentId();
			file_size =  fitem.getSize();
			String target_path = targetFile.getPath();
			downloadFile(file_id, parent_id, target_path, file_size, CONST.FOLDER_TYPE.DOCUMENT.ordinal());
			// Child views are indexed from the first visible row, so the list position is shifted
			// by getFirstVisiblePosition.
			View tmpView = m_ListView.getChildAt(position - m_ListView.getFirstVisiblePosition());
			int cx = tmpView.getRight()/2;
			int cy = (tmpView.getTop() + tmpView.getBottom()) /2;
			showAnimation(cx,cy);
			mDownLoadStates.set(position, true);
			FileItemAdapter files = (FileItemAdapter)m_ListView.getAdapter();
			files.notifyDataSetChanged();
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	protected void onDataSetChanged(String action)
	{
		super.onDataSetChanged(action);
		// Only the download-finish action refreshes rows here, letting getView re-check local file
		// sizes; the null check covers a broadcast that arrives before the first list.
		if("tpan.intent.action.DOWNLOAD_FINISH".equals(action) && m_ListView.getAdapter() != null){
			FileItemAdapter files = (FileItemAdapter)m_ListView.getAdapter();
			files.notifyDataSetChanged();
		}
	}
	/**
	 * mobclick 统计点击具体某个命令和他们的次数
	 * @param arg
	 */
	 private void mobclickAgentEvent(String arg){
		 // Every event shares the id "Document_Menu_Item" and is told apart by its argument, such
		 // as "UPLOAD".
		 MobclickAgent.onEvent(this, "Document_Menu_Item", arg);
	 }

	private boolean isInCurrentFolder(File file) {
		try {
			// Both paths are canonicalized, so ".." and symbolic links are resolved before
			// comparing. With base "/s/docs", the appended separator makes "/s/docs/a" pass while
			// "/s/docs2/a" fails; the folder itself also fails. Any IOException counts as outside.
			String base = m_CurrentStorageFolder.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * 调用cop接口成功后，获取返回的列表信息，将其填充到list列表中.
	 */
	protected void fillData(Appsvr.ListResponse response) {

		TextView emptyView = (TextView)findViewById(R.id.list_tip_when_empty);

		int retCode = -1;
		// retCode is assigned inside the condition, so the error log shows the server's code, or
		// -1 when response is null.
		if(response != null && (retCode = response.getError().getCode()) == 0)
		{
			Log.i(TAG, "File Count: " + response.getFileListCount() + " in " + response.getFile().getName());
			// recombineData also replaces mDownLoadStates with one false flag per file.
			mDatas = recombineData(response, null);

			// The text only shows while the list is empty: the empty prompt when there are zero
			// files, otherwise the loading prompt.
			if (mDatas.size() == 0)
				emptyView.setText(R.string.empty_list_prompt);
			else
				emptyView.setText(R.string.loading_list_prompt);
			// The adapter keeps the same list object as mDatas, so its inserts and removes change
			// mDatas as well.
			FileItemAdapter adapter = new FileItemAdapter(this, mDatas, R.layout.fileinfo_list_item);		
			m_ListView.setAdapter(adapter);
		}
		else
		{
			Log.i(TAG, "Get File List Error: " + retCode);
			
			emptyView.setText(R.string.load_list_error_prompt);
			
			// With a network connection only a short toast is shown. Without one, DIALOG_ID_NO_NETWORK is
			// opened instead.
			boolean hasNet = NetworkUtil.getNetWorkStatus(MyDocumentActivity.this, false,-1);
			if(hasNet) {
				Toast.makeText(this, R.string.dialog_get_sub_list_error_title, Toast.LENGTH_SHORT).show();
			} else {
				showMyDialog(DIALOG_ID_NO_NETWORK, null);
			}
		}
		
		((MasterActivity)getParent()).hideLoadProgress("Document");
	}

	/**
	 * 将得到的返回列表中文件的信息组装成fileInfo的类型。
	 * 新增可以设置对文件信息进行排序， 默认按照时间排序
	 * @param response
	 * @param comparator
	 */
	private List<Common.FileInfo3> recombineData(Appsvr.ListResponse response, Comparator<Common.FileInfo3> comparator)
	{
		Common.FileInfo3 fitem;
		List<Common.FileInfo3> datas = new ArrayList<Common.FileInfo3>();		
		// Flags are all false and added in response order; sorting datas afterwards cannot
		// misalign them because every flag has the same value.
		mDownLoadStates = new ArrayList<Boolean>();

		for(int i = 0; i < response.getFileListCount(); i++)
		{
			fitem = response.getFileList(i);
			datas.add(fitem);
			mDownLoadStates.add(false);
		}
		
		// 排序
		if (null == comparator) 
			Collections.sort(datas, new FileInfoComparator.OpTimeComparator());
		else 
			Collections.sort(datas, comparator);
		
		return datas;
	}

	private void uploadFile(Intent data)
	{
		// The chooser returns the selected paths in the "paths" extra; null data starts nothing.
		if (data != null) {
			ArrayList<String> files = data.getStringArrayListExtra("paths");
			uploadFiles(files);
		}
	}

	private void openChoosePanelAndUpload()
	{
		Intent i = new Intent(this, FileChooser.class);
		// Asks the chooser to list files, passing the FILE folder type's ordinal.
		i.putExtra("fill_type", CONST.FOLDER_TYPE.FILE.ordinal());
		startActivityForResult(i, ACTIVITY_CODE_CHOOSE_FILE);
	}
	
	private void openDBHelper() {
		// Opens the transfer database once and keeps only its download adapter for later queries.
		if(mDownDbHelper == null){
			TransferDBHelper transfer = TransferDBHelper.Instance(this);
			transfer.open(true);
			mDownDbHelper = transfer.DownloadAdapter();
		}
	}

	private class ButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Both title buttons share this listener, so it dispatches on the clicked view's id.
			switch(v.getId())
			{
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
	 * Binds FileInfo3 rows to the list item layout. It shares its list with the activity's mDatas,
	 * and each insert or remove also updates mDownLoadStates at the same index.
	 */
	private class FileItemAdapter extends BaseAdapter {
		private Context mContext;
		private int mResourceId;
		private LayoutInflater mInflater;
		private List<Common.FileInfo3> mDatas;

		/**
		 * These view fields are overwritten by initSubCtrls for each row being bound, so they hold
		 * valid views only during a single getView call.
		 */
		private TextView file_name_view = null;
		private TextView tv_fsize = null;
		private TextView create_at_view = null;
		private ImageView icon_view = null;
		private ImageView down_ok = null;

		public FileItemAdapter(Context context, List<Common.FileInfo3> data, int resource) {
			mContext = context;
			mDatas = data;
			mResourceId = resource;
			mInflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			// The position doubles as the item id.
			return position;
		}
		
		/**
		 * Appends at the end with a false flag and refreshes the list.
		 */
		public boolean insertItem(Common.FileInfo3 item) {
			boolean bRet = mDatas.add(item);
			mDownLoadStates.add(false);
			this.notifyDataSetChanged();
			
			return bRet;
		}
		
		/**
		 * Insert item into specified position.
		 * When you add a new file or directory, you need to call the method to add.
		 * @param location:int
		 * @param item:Common.FileInfo3
		 */
		public void insertItem( int location, Common.FileInfo3 item ) {
			// A negative location is ignored; a location beyond the size throws from List.add.
			if(location >= 0) {
				mDatas.add(location, item);	
				mDownLoadStates.add(location,false);
				this.notifyDataSetChanged();
			}
		}
		
		/**
		 * remove item from specified position.
		 * When you remove a file or directory, you need to call the method to remove.
		 * @param position:int
		 * @return the removed Common.FileInfo3
		 */
		public Common.FileInfo3 removeItem(int position) {
			// The flag at the same index is removed so the two lists stay aligned.
			Common.FileInfo3 fitem = mDatas.remove(position);
			mDownLoadStates.remove(position);
			this.notifyDataSetChanged();

			return fitem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Common.FileInfo3 fInfo = (Common.FileInfo3)getItem(position);
			if (convertView == null){
				// Recycled views are reused, and initSubCtrls looks up their children again on
				// every bind.
				convertView = mInflater.inflate(mResourceId, parent, false);
		
			}
		
			initSubCtrls(convertView);

			Integer prop = fInfo.getProp();
			Long size = fInfo.getSize();
			String file_name = fInfo.getName();
			Long op_time = fInfo.getOpTime();
			
			// op_time is passed to Date as milliseconds since the epoch.
			String op_time_str = m_DateFormat.format(new Date(op_time));

			create_at_view.setText(op_time_str);
			file_name_view.setText(file_name);

			// For folders, size is shown as an item count: 0 gives the empty summary, and 4 is
			// formatted into list_summary_item_count_format.
			if((prop & 1) == 1) {
				icon_view.setImageResource(R.drawable.folder_icon);
				down_ok.setVisibility(View.GONE);
 
				String text;
				if (size == 0) 
					text = mContext.getResources()
					.getString(R.string.list_summary_empty);
				else 
					text = String.format(mContext.getResources()
							.getString(R.string.list_summary_item_count_format), size);
				tv_fsize.setText(text);
			}
			else
			{
				int icon_id = CommonUtil.getIconIdWithPropAndFileName(prop, file_name);
				icon_view.setImageResource(icon_id);
				
				File tmpF = new File(m_CurrentStorageFolder, file_name);
				
				// A file counts as downloaded only when the local length equals the server size; a
				// shorter partial file falls through to the downloading check.
				if(tmpF.exists() && tmpF.length() == size)
				{
					down_ok.setImageResource(R.drawable.download_ok_flag);
					down_ok.setVisibility(View.VISIBLE);
				} else if (mDownLoadStates.get(position))
				{	down_ok.setImageResource(R.drawable.download_now_flag);
					down_ok.setVisibility(View.VISIBLE);
				
				}else
				{	down_ok.setVisibility(View.GONE);
				
				}
				// For files, size is shown as a human-readable byte size.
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
	 * 开启一个线程，用于获取文件的下载状态
	 */
	private class DownLoadStatesThread extends Thread{

		@Override
		public void run() {
			// Runs off the UI thread so the database query does not block it; with no list loaded
			// yet there is nothing to mark.
			if(mDatas == null)
				return;
			
			openDBHelper();
			// Paths of running downloads come from the transfer database; with none, no rows
			// change.
			final List<String> filepaths = mDownDbHelper.getDownLoadingFilePaths();
			if(filepaths.size() == 0)
				return;
			// The rows are marked and refreshed on the UI thread, which alone inserts and removes
			// rows.
			MyDocumentActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A row is marked when any running download path ends with its file name, so
					// the match is by suffix regardless of folder.
					for(int i = 0;i < mDownLoadStates.size(); i++){
						for(String path : filepaths){
							if(path.endsWith(mDatas.get(i).getName()))
								mDownLoadStates.set(i, true);
						}
					}
					// run is called directly because this code is already on the UI thread.
					new RefreshUIRunnable().run();
				}
			});
		}
		
	}

	private class RefreshUIRunnable implements Runnable{

		@Override
		public void run() {
			// Rebinding the rows makes getView re-read the local files and the flags.
			FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
			adapter.notifyDataSetChanged();
		}
		
	}
	
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			Bundle data;
			byte[] response_data;
			switch(msg.what)
			{
			case CBMSG.MSG_ID_LIST_FINISH:
				data = msg.peekData();

				response_data = data.getByteArray("data");

				try{
					Appsvr.ListResponse response 
					= Appsvr.ListResponse.parseFrom(response_data);
					fillData(response);
					// After each successful fill a new thread marks rows that are already
					// downloading.
					DownLoadStatesThread downLoadStates = new DownLoadStatesThread();
					downLoadStates.start();
				}catch(InvalidProtocolBufferException ipbe){
					Log.w(TAG, 
							"Appsvr.ListResponse.parseFrom InvalidProtocolBufferException", 
							ipbe);
					// Both parse failures show the error state through fillData(null).
					fillData(null);
				}catch(Exception e){
					Log.w(TAG, 
							"Appsvr.ListResponse.parseFrom Exception", 
							e);
					fillData(null);
				}
				break;
			case CBMSG.MSG_ID_DELETE_FINISH:
				data = msg.peekData();
			
				int ret_code = data.getInt("error_code");
				// The row holding the file id the result names. Rows may have moved or gone since
				// the request (a new folder, a reload, another delete).
				int position = positionOf(m_ListView.getAdapter(), data.getString("file_id"));
				// A failure only shows a toast and leaves the list unchanged.
				if (ret_code == 0) {
					FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
					// On success the row and its state flag are removed together, and any local
					// copy is deleted as well.
					if (position >= 0) {
						Common.FileInfo3 fitem = adapter.removeItem(position);
						File tmpF = new File(m_CurrentStorageFolder, fitem.getName());
						if (isInCurrentFolder(tmpF))
							FileUtil.delete(tmpF);
					}
					Toast.makeText(mContext, R.string.delete_tpan_file_success, Toast.LENGTH_SHORT).show();
				}else
				{
					Toast.makeText(mContext, R.string.delete_file_failed, Toast.LENGTH_SHORT).show();
				}
				
				break;
			case CBMSG.MSG_ID_MKDIR_FINISH:
				data = msg.peekData();
				ret_code = data.getInt("error_code");
				response_data = data.getByteArray("data");
				Appsvr.MkDirResponse response = null;
				try {
					// A parse failure is logged; response is only used on the success path.
					response = Appsvr.MkDirResponse.parseFrom(response_data);
				} catch (InvalidProtocolBufferException e) {
					Log.e(TAG, e.getMessage(),e);
				}
				if(ret_code == 0) {
					Common.FileInfo3 fItem  = response.getFile();
					FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
					// The new folder is inserted at the top with a false flag, and the list
					// scrolls to it.
					adapter.insertItem(0, fItem);
					m_ListView.setSelection(0);
				} else {
					// The error code is formatted into the mkdir_failed message and shown as a
					// long toast.
					String format =	getString(R.string.mkdir_failed);
					String prompt = String.format(format, ret_code);
					Toast.makeText(MyDocumentActivity.this, prompt,
							Toast.LENGTH_LONG).show();
				}
				
				break;
			case CBMSG.MSG_ID_REFRESH://check for the downloading state
				// Rebinding lets getView update the download flags.
				FileItemAdapter adapter = (FileItemAdapter)m_ListView.getAdapter();
				adapter.notifyDataSetChanged();
            
				break;
			}
		}
	}

}
