/*
 * Shows one remote photo folder as a grid and lets the user open subfolders, view images,
 * download, delete, make folders and upload from the gallery, the camera or a new-image list.
 * onCreate registers a CallBackImpl built on mHandler, and MyHandler handles the resulting
 * messages on the UI thread: listings go to fillData, while mkdir, delete and thumb messages
 * update the ImageAdapter. fillData sorts the listing, installs a new adapter and queues batches
 * of missing thumbs on ImageLoader. ImageLoader's worker fetches them into m_PreviewCacheFolder
 * under the current folder's path, where getView reads them. m_CurrentStorageFolder and
 * m_FolderStack are the shared navigation state from which item clicks, thumb paths and local
 * download paths are derived, and per-user preferences drive the new-image prompts shown from
 * onResume.
 */
package com.dallario.tpan.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.camera.CameraActivity;
import com.dallario.tpan.imageviewer.OnlineImageViewActivity;
import com.dallario.tpan.mediapicker.BitmapManager;
import com.dallario.tpan.mediapicker.GalleryPicker;
import com.dallario.tpan.mediapicker.ImageInfo;
import com.dallario.tpan.mediapicker.NewImagesActivity;
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.dallario.tpan.ui.ctrl.PopupMenuPanel;
import com.dallario.tpan.util.FileInfoComparator;
import com.dallario.tpan.util.FileUtil;
import com.dallario.tpan.util.NetworkUtil;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Runs as a child of a MasterActivity: fillData casts getParent() to it to hide the "Photo" load
 * progress after every listing, successful or not.
 */
public class MyPhotoActivity extends BaseDataActivity {
	
	private static final String TAG = "MyPhotoActivity";
	
	//[ Fields for self-use
	private GridView mGridView;
	/**
	 * Created on the first onResume and reused afterwards; ButtonClickListener tells the two title
	 * buttons apart by view id.
	 */
	private View.OnClickListener m_ButtonListener;//All titlebar-button use the same OnClickListener
	/**
	 * startupCapture deletes any leftover tmp_image.bmp here before launching the camera; the
	 * captured picture itself is read back from the result intent's data string in uploadPicture.
	 */
	private File m_tmpFile; //Store the captured image to cache
	/**
	 * Root of the thumb cache, the "small" folder inside the app cache folder. A thumb for item
	 * name N in folder F lives at small/F/N, the layout that fillData, getView,
	 * AsyncGenerateImageThumbs, ImageLoader and the delete handler all use.
	 */
	private File m_PreviewCacheFolder;
	
	/**
	 * Filled by uploadFile from the picker's "images_info" extra and only read there.
	 */
	private ArrayList<ImageInfo> mUploadingFileArray;
	//Asynchronous decoding Image to thumbs
	private AsyncGenerateImageThumbs mGenerateImageThumbTask;
	/**
	 * Batch sizes for thumb requests: fillData starts at the minimum and adds 3 after each full
	 * batch until it reaches the maximum, so batches run 6, 9, 12, 15, 18, 21, 24, 27, 30, 30 and
	 * so on.
	 */
	private static final int THUMBS_SINGLE_REQUEST_MAX_COUNT = 30;
	private static final int THUMBS_SINGLE_REQUEST_MIN_COUNT = 6;
	
	/**
	 * Created in onCreate and set to null in onDestroy; fillData checks it for null before each
	 * use.
	 */
	private ImageLoader mImageLoader;
	//]
	//[ The Dialog ID defined in this class
	private static final int DIALOG_ID_UPLOAD_IMAGE = 0x1010;
	/**
	 * Shown by showNewImagesDialog: the first id when no scan state is stored yet, this one when
	 * the stored state is 2.
	 */
	private static final int DIALOG_ID_UPLOAD_NEW_IMAGE = 0x1011;
	//]
	private static final int START_ONLINE_IMAGE_VIEW_ACTIVITY_ID = 0x1101;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them together with
	 * codes not defined in this class.
	 */
	private static final int ACTIVITY_CODE_CHOOSE_IMAGE = 0x1001;
	private static final int ACTIVITY_CODE_CHOOSE_NEW_IMAGE = 0x1002;
	/**
	 * Folder name that getView replaces with a localized label, and only while mIsTopFolder is
	 * set.
	 */
	private static final String IPHONEPHOTO_FOLDER_NAME = "iPhonePhoto";
	/**
	 * 86,400,000 ms, which fits in an int; showNewImagesDialog adds it to a long timestamp, so the
	 * sum is computed as a long.
	 */
	private static final int SCAN_INTERVAL = 24 * 60 * 60 * 1000;//24 hours
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myphoto);
		
		mContext = this;
		mHandler = new MyHandler();
		mApp = (TpanApplication)getApplication();
		ICallProxy proxy = mApp.getProxy();
		// The callback wraps mHandler; MyHandler is where list, mkdir, delete and thumb results
		// are handled.
		ICallBack callback = new CallBackImpl(mHandler);
		try {
			// If registration throws, the exception is only logged and mCaller is not assigned
			// here, so later mCaller calls rely on their own catch blocks.
			mCaller = proxy.registerCaller(callback);
		} catch (Exception e) {
			Log.e(TAG, "Caller.registerCaller Exception", e);
		}
		m_PreviewCacheFolder = new File(mApp.getCacheFolder(), "small");
		
		// The stack holds one entry per path level of m_CurrentStorageFolder: the starting folder
		// from the "parent" extra, then one entry per folder opened from the grid.
		m_FolderStack = new ArrayList<Common.FileInfo3>();
		mAnalyzeBackBtnPressed = false;
		
		mImageLoader = new ImageLoader();
		
		Intent intent = getIntent();
		// "parent" holds a serialized FileInfo3 whose name becomes the root of
		// m_CurrentStorageFolder. When the extra is missing or fails to parse, the stack stays
		// empty and m_CurrentStorageFolder is not set here.
		byte[] data = intent.getByteArrayExtra("parent");
		if (null != data) {
			Common.FileInfo3 finfo;
			try {
				finfo = Common.FileInfo3.parseFrom(data);
				m_FolderStack.add(finfo);
				m_CurrentStorageFolder = new File(finfo.getName());
			} catch (InvalidProtocolBufferException e) {
				Log.e(TAG, "InvalidProtocolBufferException in MyPhotoActivity.onCreate", e);
			}
		}
		
		//Initilize the controls in this class
		initCtrls();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (m_ButtonListener == null) {
			m_ButtonListener = new ButtonClickListener();
		}
		setLeftButtonOfTitle(R.drawable.titlebar_btn_left_back_bg, m_ButtonListener);
		setRightButtonOfTitle(R.drawable.titlebar_btn_right_upload_bg, m_ButtonListener);
		
		// Reloads the listing on every resume, then checks the per-user switch, which defaults to
		// true, before deciding whether to prompt about new images.
		loadData();
		SharedPreferences user_pref = getCurrentUserPreferences();
		boolean show_newimage = user_pref.getBoolean(CONST.PREFERENCE_AUTO_CHECK_NEWIMAGE, true);
		if (show_newimage) {
			showNewImagesDialog();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops thumb downloads before the activity goes away. A nulled loader also makes fillData
		// skip its cancel and queue no batches for a listing delivered after this.
		if (mImageLoader != null) {
			mImageLoader.cancelTask();
			mImageLoader = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on every return from a child activity, before the result code is looked at.
		mIsNeedReLoadData = false;
		// Cancelled or failed results are ignored entirely.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case ACTIVITY_CODE_START_CAPTURE: //Captured by CameraActivity
				uploadPicture(data);
				break;
			case ACTIVITY_CODE_CHOOSE_FILE: //Picked in GalleryPicker
				//Generate thumbs in background, then upload the picked images
				mGenerateImageThumbTask = new AsyncGenerateImageThumbs();
				mGenerateImageThumbTask.execute(data);
				uploadFile(data);
				break;
			case ACTIVITY_CODE_CHOOSE_NEW_IMAGE:
				// NewImagesActivity returns plain file paths under "paths" rather than ImageInfo
				// objects.
				ArrayList<String> paths = data.getStringArrayListExtra("paths");
				uploadFiles(paths);
				break;
			case START_ONLINE_IMAGE_VIEW_ACTIVITY_ID:
				((ImageAdapter)mGridView.getAdapter()).notifyDataSetChanged();
				try {
					// Any exception here, including one from a null result intent, is swallowed,
					// so only the scroll back to the last viewed image is skipped.
					int position = data.getIntExtra("LAST_VIEW_INDEX", 0);
					mGridView.smoothScrollToPosition(position);
				} catch (Exception e) {
				}
				break;
			case ACTIVITY_CODE_CHOOSE_IMAGE:
				uploadFile(data);
				break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		// The framework builds each dialog once per id and reuses it, so the count in the second
		// title is the one stored when that dialog was first shown.
		switch(id) {
		case DIALOG_ID_UPLOAD_IMAGE:
			dialog = new AlertDialog.Builder(this)
			.setTitle("发现新照片，是否上传？")
			.setPositiveButton("查看并上传", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Either button of this dialog moves the scan state to 1 and stamps the
					// current time, which restarts the 24 hour rescan interval in
					// showNewImagesDialog.
					SharedPreferences user_pref = getCurrentUserPreferences();
					SharedPreferences.Editor editor = user_pref.edit();
					editor.putInt(CONST.PREFERENCE_SCAN_STATE, 1);
					editor.putLong(CONST.PREFERENCE_LAST_UPDATE_TIME, new Date().getTime());
					editor.commit();
					
					Intent i = new Intent(mContext, GalleryPicker.class);
					i.putExtra("inclusion", GalleryPicker.INCLUDE_IMAGES);
					startActivityForResult(i, ACTIVITY_CODE_CHOOSE_IMAGE);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences user_pref = getCurrentUserPreferences();
					SharedPreferences.Editor editor = user_pref.edit();
					editor.putInt(CONST.PREFERENCE_SCAN_STATE, 1);
					editor.putLong(CONST.PREFERENCE_LAST_UPDATE_TIME, new Date().getTime());
					editor.commit();
					
					// User clicked Cancel button
				}
			}).create();
			break;
		case DIALOG_ID_UPLOAD_NEW_IMAGE:
			SharedPreferences user_pref = getCurrentUserPreferences();
			int new_images_count = user_pref.getInt(CONST.PREFERENCE_NEW_IMAGES_COUNT, 0);
			dialog = new AlertDialog.Builder(this)
			.setTitle("您有 " + new_images_count + " 张新照片未上传，是否上传？")
			.setPositiveButton("查看并上传", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Unlike the other three buttons, this one sets state 1 without stamping a new
					// time, so the last scan time stays as it was.
					SharedPreferences user_pref = getCurrentUserPreferences();
					SharedPreferences.Editor editor = user_pref.edit();
					editor.putInt(CONST.PREFERENCE_SCAN_STATE, 1);
					editor.commit();
					
					Intent i = new Intent(mContext, NewImagesActivity.class);
					startActivityForResult(i, ACTIVITY_CODE_CHOOSE_NEW_IMAGE);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences user_pref = getCurrentUserPreferences();
					SharedPreferences.Editor editor = user_pref.edit();
					editor.putInt(CONST.PREFERENCE_SCAN_STATE, 1);
					editor.putLong(CONST.PREFERENCE_LAST_UPDATE_TIME, new Date().getTime());
					editor.commit();
					
					// User clicked Cancel button
				}
			}).create();
			break;
		default:
			// Any other id goes to the base class.
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void initCtrls() {
		super.initCtrls();
		mGridView = (GridView)findViewById(R.id.grid_ctrl);
		TextView emptyView = (TextView)findViewById(R.id.list_tip_when_empty);
		// setEmptyView shows the tip only while the adapter is empty; fillData picks its text.
		mGridView.setEmptyView(emptyView);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Bit 0x01 of prop marks a folder and bit 0x100 an image, as tested throughout
				// this class; a folder opens in place, an image opens the viewer and any other
				// file starts a download.
				Common.FileInfo3 fInfo = (Common.FileInfo3)mGridView.getAdapter().getItem(position);
				int prop = fInfo.getProp();
				if((prop & 0x01) == 0x01) {//Folder
					// Only a single plain name may be appended, so new
					// File(m_CurrentStorageFolder, name) always names a direct child; names like
					// ".." or "a/b" are logged and ignored.
					if (!isPlainFileName(fInfo.getName())) {
						Log.w(TAG, "Invalid folder name: " + fInfo.getName());
						return;
					}
					// The stack and the path grow together so they keep one entry per level.
					m_FolderStack.add(fInfo);
					m_CurrentStorageFolder = new File(m_CurrentStorageFolder, fInfo.getName());
					loadData();
				} else {//File
					if ((fInfo.getProp() & 0x100) == 0x100) { //Image
						Intent intent = new Intent();
						
						intent.setClass(MyPhotoActivity.this, OnlineImageViewActivity.class);
						// The viewer gets the current folder, the clicked position in the sorted
						// list, and the whole stack as stack_0 up to stack_{n-1} plus
						// stack_counter; a stack of two folders sends stack_0, stack_1 and
						// stack_counter 2.
						intent.putExtra("cur_folder", m_CurrentStorageFolder.getAbsolutePath());
						intent.putExtra("index", position);
						
						intent.putExtra("stack_counter", m_FolderStack.size());
						for (int count = 0; count < m_FolderStack.size(); count++) {
							Common.FileInfo3 finfo_ = m_FolderStack.get(count);
							intent.putExtra("stack_" + count, finfo_.toByteArray());
						}
						
						//Start Activiy to View Images
						MyPhotoActivity.this.startActivityForResult(intent, START_ONLINE_IMAGE_VIEW_ACTIVITY_ID);
						mIsNeedReLoadData = false;
						return;
					} else {
						if (!isPlainFileName(fInfo.getName())) {
							Log.w(TAG, "Invalid file name: " + fInfo.getName());
							return;
						}
						int task_id = position;
						Bundle in_param = new Bundle();
						in_param.putBoolean("is_download", true);
						in_param.putInt("task_id", task_id);
						in_param.putLong("file_size", fInfo.getSize());
						// The local copy mirrors the remote folder under the storage folder:
						// current folder "Photos/Trip" and name "a.jpg" give
						// <storage>/Photos/Trip/a.jpg.
						File tmpF = new File(m_CurrentStorageFolder, fInfo.getName());
						File targetFile = new File(mApp.getStorageFolder(), tmpF.getPath());
						String parent_id = fInfo.getParentId();
						String file_id = fInfo.getId();
						long file_size = fInfo.getSize();
						String target_path = targetFile.getPath();
	
						downloadFile(file_id, parent_id, target_path, file_size, CONST.FOLDER_TYPE.PICTURE.ordinal());				
						// Center of the tapped cell; for example left 0 and right 144 give x 72.
						showAnimation((view.getLeft()+view.getRight())/2, (view.getTop()+view.getBottom())/2);
					}
				}
			}
		});
		
		mGridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = 
					(AdapterView.AdapterContextMenuInfo)menuInfo;
				Common.FileInfo3 fitem = (Common.FileInfo3)mGridView.getAdapter().getItem(info.position);
				// The id, not the position, is kept, so onContextItemSelected finds the item again
				// with positionOf even if the list changed while the menu was open.
				mContextFileId = fitem.getId();
				String file_name = fitem.getName();
				
				LayoutInflater inflater = (LayoutInflater)
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.context_menu_title, null);
				TextView head_title = (TextView)view.findViewById(R.id.context_menu_title_text);
				head_title.setText(file_name);
				menu.setHeaderView(view);
				
				File tmpF = new File(m_CurrentStorageFolder, file_name);
				File targetFile = new File(mApp.getStorageFolder(), tmpF.getPath());
				// An existing local regular file gets re-download and delete-local items;
				// otherwise only non-folders get a download item.
				if(targetFile.exists() && !targetFile.isDirectory()) {
				menu.add(0, MENU_ID_RE_DOWNLOAD, 0, R.string.menu_list_redownload_file);
				menu.add(0, MENU_ID_DELETE_LOCAL, 0, R.string.menu_list_delete_downloaded);
				} else {
					if ((fitem.getProp() & 0x01) != 0x01) { //Not a folder
						menu.add(0, MENU_ID_DOWNLOAD, 0, R.string.menu_list_download_file);
					}
				}
				
				// Folders and files share MENU_ID_DELETE_BOTH and differ only in the label.
				if ((fitem.getProp() & 0x01) == 0x01) { //Folder
					menu.add(0, MENU_ID_DELETE_BOTH, 0, R.string.menu_list_delete_folder);
				} else {
					menu.add(0, MENU_ID_DELETE_BOTH, 0, R.string.menu_list_delete_both_picture);
				}
			}
		});
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				//nothing to do
			}
		});
	}
	
	private SharedPreferences getCurrentUserPreferences() {
		// Each user gets a private preferences file named after the stored username, or "unknown"
		// when none is stored, so scan state, last scan time, new image count and the auto-check
		// switch are all kept per user.
		SharedPreferences sharedpreferences = mApp.getTPanPreferences();
		String current_username = sharedpreferences.getString(
				CONST.PREFERENCE_KEY_USERNAME, "unknown");
		SharedPreferences user_pref = getSharedPreferences(current_username, Context.MODE_PRIVATE);
		return user_pref;
	}
	
	private void showNewImagesDialog() {
		// -1 means nothing is stored yet, so the first dialog opens and a scan starts; 0 does
		// nothing; any other value rescans once the last stamp is over 24 hours old, and 2 also
		// shows the count dialog.
		int state = getScanState();
		if (state == -1) {
			showDialog(DIALOG_ID_UPLOAD_IMAGE);
			try {
				mCaller.scan_newImages();
			} catch (RemoteException e) {
				Log.e(TAG, "mCaller.scan_newImages RemoteException", e);
			} catch (Exception e) {
				Log.e(TAG, "mCaller.scan_newImages Exception", e);
			}
		} else if (state == 0){ //nothing to do
			;
		} else {
			SharedPreferences user_pref = getCurrentUserPreferences();
			// A missing stamp defaults to now, so it never triggers a rescan by itself. With stamp
			// T and now T plus 25 hours, T plus 24 hours is smaller than now, so scan_newImages
			// runs.
			long last_time = user_pref.getLong(CONST.PREFERENCE_LAST_UPDATE_TIME, new Date().getTime());
			if (last_time + SCAN_INTERVAL < new Date().getTime()) {// scan again every day
				try {
					Log.d(TAG, "Scan New Images Now");
					mCaller.scan_newImages();
				} catch (RemoteException e) {
					Log.e(TAG, "mCaller.scan_newImages RemoteException", e);
				} catch (Exception e) {
					Log.e(TAG, "mCaller.scan_newImages Exception", e);
				}
			}
			
			// State 1 shows no dialog.
			if (state == 1) {
			} else if (state == 2) {
				showDialog(DIALOG_ID_UPLOAD_NEW_IMAGE);
			}
		}
	}
	
	private int getScanState() {
		SharedPreferences user_pref = getCurrentUserPreferences();
		// -1 when the key has never been written.
		return user_pref.getInt(CONST.PREFERENCE_SCAN_STATE, -1);
	}
	
	/**
	 * Accepts a name only if it is non-empty, not "." or "..", and equal to its own last path
	 * component, so it contains no separator: "a.jpg" passes, while "x/a.jpg" (last component
	 * "a.jpg") and "a/" (last component "a") fail.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0
				&& !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}
	
	/**
	 * Open the popup menu which includes upload, capture, make-new-folder,
	 * upload/download queue and refresh items.
	 */
	public void openPopupMenu() {
		// The panel is built once; later opens clear its items and add them again so the queue
		// counts are current each time.
		if (mPopupMenu == null) {
			mPopupMenu = new PopupMenuPanel(mContext, "请选择", new PopupMenuPanel.OnMenuItemSelectedListener() {
				@Override public void OnMenuItemSelected(int menu_id) {
					switch(menu_id) {
					case MENU_ID_OPTIONS_REFRESH: //Refresh
						mobclickAgentEvent("REFRESH");
						refresh();
						break;
					case MENU_ID_OPTIONS_UPLOAD: //Upload
						mobclickAgentEvent("UPLOAD");
						openChoosePanelAndUpload(CONST.FOLDER_TYPE.PICTURE);
						break;
					case MENU_ID_OPTIONS_NEW_FOLDER: //New folder
						mobclickAgentEvent("NEW_FOLDER");
						makeNewDir();
						break;
					case MENU_ID_OPTIONS_CAPTURE_UPLOAD: //Capture and upload
						mobclickAgentEvent("CAPTURE_UPLOAD");
						startupCapture();
						break;
					case MENU_ID_OPTIONS_UPLOAD_HISTORY: //Upload queue
						Intent intent = new Intent(MyPhotoActivity.this, UploadActivity.class);
						startActivity(intent);
						break;
					case MENU_ID_OPTIONS_DOWNLOAD_HISTORY: //Download queue
						Intent intent1 = new Intent(MyPhotoActivity.this, DownloadActivity.class);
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
		
		//Upload and Download Queue Count
		int upload_count = mApp.getUploadTaskCount();
		int download_count = mApp.getDownloadTaskCount();
		
		mPopupMenu.addMenuItem("上传图片", R.drawable.menu_item_upload_picture, MENU_ID_OPTIONS_UPLOAD);
		mPopupMenu.addMenuItem("拍照上传", R.drawable.menu_item_capture_upload, MENU_ID_OPTIONS_CAPTURE_UPLOAD);
		mPopupMenu.addMenuItem("创建文件夹", R.drawable.menu_item_make_folder, MENU_ID_OPTIONS_NEW_FOLDER);
		mPopupMenu.addMenuItem(getString(R.string.tab_upload), R.drawable.menu_item_upload, MENU_ID_OPTIONS_UPLOAD_HISTORY, upload_count == 0 ? null : "" + upload_count);
		mPopupMenu.addMenuItem(getString(R.string.tab_download), R.drawable.menu_item_download, MENU_ID_OPTIONS_DOWNLOAD_HISTORY, download_count == 0 ? null : "" + download_count);
		mPopupMenu.addMenuItem("刷新", R.drawable.menu_item_refresh, MENU_ID_OPTIONS_REFRESH);
		// Anchored to main_container.
		View parent = findViewById(R.id.main_container);
		mPopupMenu.show(parent);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Looked up by the id saved when the menu was built; if the item is gone, the selection is
		// consumed with no action.
		int position = positionOf(mGridView.getAdapter(), mContextFileId);
		if (position < 0) return true;
		Common.FileInfo3 fitem = (Common.FileInfo3)mGridView.getAdapter().getItem(position);
		String file_id = fitem.getId();
		switch(item.getItemId()) {
		case MENU_ID_DELETE_LOCAL: //Delete the downloaded local file
			File tmpF = new File(m_CurrentStorageFolder, fitem.getName());
			// A name that is not plain is refused, and refusal or a failed delete both show the
			// failure toast; on success the adapter is notified.
			if(isPlainFileName(fitem.getName())
					&& FileUtil.delete(new File(mApp.getStorageFolder(), tmpF.getPath()))) {
				((ImageAdapter)mGridView.getAdapter()).notifyDataSetChanged();
				Toast.makeText(mContext, R.string.delete_local_file_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, R.string.delete_file_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		case MENU_ID_DELETE_BOTH: //Delete on the server
			try {
				// The grid position is sent as the request code. The delete result carries the
				// file id, which the handler uses to find the item to remove.
				mCaller.delete(position, file_id, 0);
			} catch (RemoteException e) {
				Log.e(TAG, "mCaller.delete RemoteException", e);
			} catch (Exception e) {
				Log.e(TAG, "mCaller.delete Exception", e);
			}
			break;
		case MENU_ID_DOWNLOAD: //Download
		case MENU_ID_RE_DOWNLOAD: //Download again
			if (!isPlainFileName(fitem.getName())) {
				Log.w(TAG, "Invalid file name: " + fitem.getName());
				break;
			}
			File tmpF2 = new File(m_CurrentStorageFolder, fitem.getName());
			File targetFile = new File(mApp.getStorageFolder(), tmpF2.getPath());
			String parent_id = fitem.getParentId();
			long file_size = fitem.getSize();
			String target_path = targetFile.getPath();

			downloadFile(file_id, parent_id, target_path, file_size, CONST.FOLDER_TYPE.PICTURE.ordinal());				
			// The screen child index is the list position minus the first visible position:
			// position 12 with 9 first visible gives child 3.
			View tmpView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition());
			showAnimation((tmpView.getLeft()+tmpView.getRight())/2, (tmpView.getTop()+tmpView.getBottom())/2);
			break;
		default:
			// Ids not handled here return false so other handlers can take them.
			return false;
		}
		return true;
	}
	
	@Override
	protected void onDataSetChanged(String action) {
		super.onDataSetChanged(action);
		// Only the download-finish action redraws the grid, and only once an adapter exists, since
		// the first listing may not have arrived yet.
		if("tpan.intent.action.DOWNLOAD_FINISH".equals(action) && mGridView.getAdapter() != null) {
			((ImageAdapter)mGridView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	private void mobclickAgentEvent(String arg) {
		MobclickAgent.onEvent(this, "Photo_Menu_Item", arg);
	}
	
	/**
	 * Fill data to GridView and queue the missing thumbs for loading
	 * @param response
	 */
	protected void fillData(Appsvr.ListResponse response) {
		// Batches from the previous listing are dropped first, so thumbs are queued only for the
		// listing being shown.
		if (mImageLoader != null) {
			mImageLoader.cancelTask();
		}
		TextView emptyView = (TextView)findViewById(R.id.list_tip_when_empty);
		// retCode stays -1 when no response was parsed, which is what the error log then shows.
		int retCode = -1;
		if (null != response && (retCode = response.getError().getCode()) == 0) {
			Log.i(TAG, "File Count: " + response.getFileListCount()
					+ " in folder: " + response.getFile().getName());
			// recombineData copies the entries into a mutable list and sorts it with the
			// comparator given "image".
			List<Common.FileInfo3> datas = recombineData(response, 
					new FileInfoComparator.OpTimeAndMIMETypeComparator("image"));
			// The empty view only shows while the list has no items, so the loading text set for a
			// non-empty list appears only if its items are later removed down to none.
			if(datas.size() == 0) {
				emptyView.setText(R.string.empty_list_prompt);
			} else {
				emptyView.setText(R.string.loading_list_prompt);
			}
			
			// A new adapter is made per listing; insertItem and removeItem later change its list
			// in place.
			ImageAdapter adapter = new ImageAdapter(this, datas, R.layout.photo_gridview_item);
			mGridView.setAdapter(adapter);
			int fragment_count = 0;
			HashMap<String,String> file_ids = new HashMap<String,String>();
			// Thumb existence is checked against the folder shown now.
			File targetFolder = new File(m_PreviewCacheFolder, m_CurrentStorageFolder.getPath());
			int SINGLE_REQUEST_COUNT = THUMBS_SINGLE_REQUEST_MIN_COUNT;
			for (int i = 0; i < datas.size(); i++) {
				Common.FileInfo3 fitem = datas.get(i);
				// Each image lacking a usable thumb goes into the current batch as id to name. A
				// non-empty thumb file is kept, a zero-length one is deleted and fetched again,
				// and images whose names are not plain are skipped.
				if((fitem.getProp() & 0x100) ==  0x100) { //Image
					if (!isPlainFileName(fitem.getName())) {
						continue;
					}
					File thumb_file = new File(targetFolder , fitem.getName());
					if (thumb_file.exists()) {
						if (thumb_file.length() != 0)
							continue;
						thumb_file.delete();
					}
					file_ids.put(fitem.getId(), fitem.getName());
					fragment_count++;
				}
				
				// With 20 missing thumbs, a batch of 6 is sent, then 9, and the remaining 5 go out
				// after the loop.
				if (fragment_count == SINGLE_REQUEST_COUNT) {
					// No batches are queued once onDestroy has nulled the loader. addTask copies
					// the map, so clearing it here leaves the queued batch intact.
					if (mImageLoader != null) mImageLoader.addTask(file_ids);
					file_ids.clear();
					fragment_count = 0;
					if (SINGLE_REQUEST_COUNT < THUMBS_SINGLE_REQUEST_MAX_COUNT) {
						SINGLE_REQUEST_COUNT += 3;
					}
				}
			}
			if (fragment_count > 0) {
				if (mImageLoader != null) mImageLoader.addTask(file_ids);
				file_ids.clear();
			}
		} else {
			// A failed or missing response shows the error text, then a toast when a network is
			// reported, or the no-network dialog otherwise.
			Log.i(TAG, "Get File List Error: " + retCode);
			emptyView.setText(R.string.load_list_error_prompt);
			boolean has_network = NetworkUtil.getNetWorkStatus(this, false, -1);
			if (has_network) {
				Toast.makeText(this, R.string.dialog_get_sub_list_error_title, Toast.LENGTH_SHORT).show();
			} else {
				showMyDialog(DIALOG_ID_NO_NETWORK, null);
			}
		}
		
		//Hide Progress In Master Interface
		((MasterActivity)getParent()).hideLoadProgress("Photo");
	}
	
	/**
	 * Copies the response entries into an ArrayList so they can be sorted; a null comparator falls
	 * back to OpTimeComparator, though fillData always passes one.
	 */
	private List<Common.FileInfo3> recombineData(Appsvr.ListResponse response, Comparator<Common.FileInfo3> comparator) {
		List<Common.FileInfo3> datas = new ArrayList<Common.FileInfo3> ();
		for (int i = 0; i < response.getFileListCount(); i++) {
			Common.FileInfo3 fitem = response.getFileList(i);
			datas.add(fitem);
		}
		if (comparator == null) {
			Collections.sort(datas, new FileInfoComparator.OpTimeComparator());
		} else {
			Collections.sort(datas, comparator);
		}
		return datas;
	}
	
	protected void startupCapture() {
		Log.d(TAG, this.getClass().getName() + ".startupCapture");
		try {
			// A stale temp file is removed before the camera starts.
			m_tmpFile = new File(mApp.getCacheFolder(), "tmp_image.bmp");
			if(m_tmpFile.exists()) {
				m_tmpFile.delete();
			}
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("iscapture", true);
			startActivityForResult(intent, ACTIVITY_CODE_START_CAPTURE);
		}catch(Exception e){
			// Any failure to start the camera is only logged.
			Log.e(TAG, "Turn On Camera Failure", e);
		}
	}	
	
	/**
	 * Builds thumbs of freshly picked gallery images in the local cache so fillData finds them and
	 * does not queue those names for download; doInBackground runs off the UI thread.
	 */
	private class AsyncGenerateImageThumbs extends AsyncTask<Intent, Integer, Void> {
		private String previewCachePath;
		/**
		 * Thumbs fit within a 144 by 144 box.
		 */
		private static final int THUMB_WIDTH = 144;
		private static final int THUMB_HEIGHT = 144;
		
		@Override
		protected Void doInBackground(Intent... params) {
			Intent data = params[0];
			if (data != null) {
				ArrayList<ImageInfo> SelectedImagePaths = data.getParcelableArrayListExtra("images_info");
				// The cache path is read from m_CurrentStorageFolder when the task runs and has
				// the same small/F/ form that openChoosePanelAndUpload passes to the picker.
				previewCachePath = m_PreviewCacheFolder.getPath() + "/" + m_CurrentStorageFolder.getPath() + "/";
				for (ImageInfo info: SelectedImagePaths) {
					putThumb2CacheFolder(info);
				}
			}
			return null;
		}
		
		private void putThumb2CacheFolder(ImageInfo info) {
			// Keyed by the last component of the local path; an existing thumb file is left as it
			// is.
			String file_name = new File(info.getPath()).getName();
			File file = new File(previewCachePath + file_name);
			if(!file.exists()) {
				Bitmap temp = null;
				Bitmap bmp = BitmapManager.instance().getThumbnail(getContentResolver(),
						info.getId(), 1, null, false);
				if (bmp != null) {
					try {
						int bh = bmp.getHeight();
						int bw = bmp.getWidth();
						Rect src = new Rect(0, 0, bw, bh);
						// The longer side is scaled to 144 and the other keeps the ratio: 288 by
						// 200 gives scale 2.0 and 144 by 100, and 100 by 288 gives 50 by 144.
						// Images already within the box keep their size.
						if (bw > THUMB_WIDTH || bh > THUMB_HEIGHT) {
							if (bw >= bh) {
								float scale = (float) bw / THUMB_WIDTH;
								bw = THUMB_WIDTH;
								bh = (int)(bh/scale);
							} else {
								float scale = (float) bh / THUMB_HEIGHT;
								bh = THUMB_HEIGHT;
								bw = (int)(bw/scale);
							}
						}
						// The source is drawn onto a fresh ARGB_8888 bitmap of the target size,
						// then written as JPEG at quality 100 whatever the file name's extension.
						temp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
						Canvas tempCanvas = new Canvas(temp);
						Rect dst = new Rect(0, 0, bw, bh);
						tempCanvas.drawBitmap(bmp, src, dst, new Paint());
						file.getParentFile().mkdirs(); // the folder has no thumbs yet when it holds no photos
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
						temp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
						bos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Both bitmaps are recycled whether the write succeeded or not, and a
						// collection is requested after each thumb.
						if (temp != null) {
							temp.recycle();
						}
						if (bmp != null) {
							bmp.recycle();
						}
						System.gc();
					}
				}
			}
		}
		
	}
	
	/**
	 * Queue of thumb batches, each a map of file id to name, drained by an AsyncLoadImage that
	 * addTask starts when none is running. mTasks doubles as the lock for the queue, mAsyncLoader
	 * and mTargetFolder.
	 */
	private class ImageLoader {
		private List<HashMap<String,String>> mTasks;
		private AsyncLoadImage mAsyncLoader;
		/**
		 * Set on every addTask and read by the worker each time it takes a batch.
		 */
		private File mTargetFolder;
		
		public ImageLoader() {
			mTasks = new ArrayList<HashMap<String,String>>();
		}
		
		/**
		 * Clears each queued batch and the queue itself, then interrupts the worker. Any later
		 * addTask starts a fresh worker. The queue and the worker are only touched under the lock
		 * on mTasks, which the worker takes too.
		 */
		public void cancelTask() {
			Log.d(TAG, "cancelTask");
			synchronized(mTasks) {
				for (HashMap<String,String> fragment: mTasks) {
					fragment.clear();
				}
				mTasks.clear();
				if (mAsyncLoader != null) {
					mAsyncLoader.cancel(true);
					mAsyncLoader = null;
				}
			}
		}
		
		private void addTask(HashMap<String,String> files_info) {
			// Copied because fillData clears its map right after this call.
			HashMap<String,String> tmp_ids = new HashMap<String,String>();
			tmp_ids.putAll(files_info);
			synchronized(mTasks) {
				mTasks.add(tmp_ids);
				// Thumbs go into the folder of the listing that queued them, even if another
				// folder is opened before they are fetched. cancelTask drops older listings' batches.
				mTargetFolder = new File(m_PreviewCacheFolder, m_CurrentStorageFolder.getPath());
				// A new worker starts only when none is running. Otherwise the running worker picks
				// the new batch up from mTasks before it exits; a worker that found the queue empty
				// has already cleared mAsyncLoader under this lock.
				if (mAsyncLoader == null //Not Create Task
						|| mAsyncLoader.isCancelled() //Cancel Task
						|| mAsyncLoader.getStatus() != AsyncTask.Status.RUNNING) { //Finished Current Task
					mAsyncLoader = new AsyncLoadImage();
					mAsyncLoader.execute();
				}
			}
		}
		
		private class AsyncLoadImage extends AsyncTask<Void, Integer, Void> {

			@Override
			protected Void doInBackground(Void... params) {
				// This drains mTasks one batch at a time until the queue is empty or the task is
				// cancelled. The lock on mTasks is held while a batch is taken or put back, not
				// while it downloads, so the UI thread's addTask and cancelTask never wait for one.
				while(!isCancelled()) {
					int error_code;
					HashMap<String,String> fileIds;
					File targetFolder;
					synchronized(mTasks) {
						if (mTasks.size() != 0) {
							// Batches are taken oldest first.
							fileIds =mTasks.remove(0);
							targetFolder = mTargetFolder;
						} else {
							// Clears the field only if it still points at this worker, so a newer
							// worker started after a cancel is not forgotten.
							if (mAsyncLoader == this) {
								mAsyncLoader = null;
							}
							break;
						}
					}
					error_code = doTask(fileIds, targetFolder);
					// A failed batch goes to the back of the queue unless the task was cancelled,
					// so it is retried after the others.
					if(error_code != 0) {
						synchronized(mTasks) {
							//Load failed, add into mTasks, it will load again
							if (!isCancelled()) {
								mTasks.add(fileIds);
							}
						}
						continue;
					}
					// Finished batches are cleared; progress has no handler here, and the grid
					// refreshes from the thumb messages MyHandler receives.
					fileIds.clear();
					publishProgress(error_code);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
			}
			
			/**
			 * Returns the service's code, or -1 when the call throws, which the loop treats as a
			 * failure to retry.
			 */
			private int doTask(HashMap<String,String> file_ids, File targetFolder) {
				int error_code;
				try {
					error_code = mCaller.download_thumbs_sync(file_ids, targetFolder.getAbsolutePath(), 1);
				} catch (RemoteException e) {
					error_code = -1;
					Log.e(TAG, "download_thumbs_sync RemoteException", e);
				} catch (Exception e) {
					error_code = -1;
					Log.e(TAG, "download_thumbs_sync Exception", e);
				}
				return error_code;
			}
		}
	}
	
	/**
	 * Gives the picker the thumb cache folder of the current folder, ending in "/", with the same
	 * layout AsyncGenerateImageThumbs writes to.
	 */
	private void openChoosePanelAndUpload(CONST.FOLDER_TYPE type) {
		Intent i = new Intent(this, GalleryPicker.class);
		i.putExtra("inclusion", GalleryPicker.INCLUDE_IMAGES);
		String previewCachePath = m_PreviewCacheFolder.getPath() + "/" +
				m_CurrentStorageFolder.getPath() + "/"; 
		i.putExtra("preview_cache_path", previewCachePath);
		startActivityForResult(i, ACTIVITY_CODE_CHOOSE_FILE);
	}
	
	private void uploadPicture(Intent data) {
		File targetFile = null;
		if(data!= null && data.getData()!=null) {
			// The result's data string is used directly as a file path; only an existing non-empty
			// file is uploaded, as a one-item list.
			targetFile = new File(data.getDataString());
		}
		
		if (targetFile != null && targetFile.exists()) {
			if(targetFile.length() > 0) {
				ArrayList<String> tempList = new ArrayList<String>(1);
				tempList.add(targetFile.getAbsolutePath());
				uploadFiles(tempList);
			}
		}
	}
	
	private void uploadFile(Intent data){
		if(data != null) {
			// Paths keep the picker's order; a null intent, missing extra or empty list uploads
			// nothing.
			mUploadingFileArray = data.getParcelableArrayListExtra("images_info");
			if(mUploadingFileArray != null && mUploadingFileArray.size() >0) {
				ArrayList<String> tempPaths = new ArrayList<String>();
				for (int i = 0; i < mUploadingFileArray.size(); i++) {
					tempPaths.add(mUploadingFileArray.get(i).getPath());
				}
				uploadFiles(tempPaths);
			}
		}
	}
	
	/**
	 * The left button goes back via goBack, the right button opens the popup menu, and any other
	 * view is only logged.
	 */
	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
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
	 * Created in onCreate on the UI thread, so it handles messages on that thread and can touch
	 * the views directly.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case CBMSG.MSG_ID_LIST_FINISH: //List result
				Bundle value = msg.peekData();
				// Any parse failure passes null to fillData, which then takes its error path.
				byte[] data = value.getByteArray("data");
				Appsvr.ListResponse response;
				try {
					response = Appsvr.ListResponse.parseFrom(data);
					fillData(response);
				} catch (InvalidProtocolBufferException e) {
					Log.w(TAG, "Appsvr.ListResponse.parseFrom InvalidProtocolBufferException", e);
					fillData(null);
				}catch (Exception e){
					Log.w(TAG, "Appsvr.ListResponse.parseFrom Exception", e);
					fillData(null);
				}
				break;
			case CBMSG.MSG_ID_MKDIR_FINISH: //Make folder result
				Bundle mkdir_bundle = msg.peekData();
				// The outcome comes from error_code; on success the new folder is inserted at the
				// top of the grid and selected.
				int retCode = mkdir_bundle.getInt("error_code");
				byte[] mkdir_response_data = mkdir_bundle.getByteArray("data");
				Appsvr.MkDirResponse mkdir_response = null;
				try {
					mkdir_response = Appsvr.MkDirResponse.parseFrom(mkdir_response_data);
				} catch (InvalidProtocolBufferException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				if(retCode == 0) {
					Common.FileInfo3 fitem = mkdir_response.getFile();
					((ImageAdapter)mGridView.getAdapter()).insertItem(0, fitem);
					mGridView.setSelection(0);
				} else {
					String format = getString(R.string.mkdir_failed);
					// R.string.mkdir_failed is a format string that receives the code.
					String prompt = String.format(format, retCode);
					Toast.makeText(MyPhotoActivity.this, prompt, Toast.LENGTH_LONG).show();
				}
				break;
			case CBMSG.MSG_ID_DELETE_FINISH: //Delete result
				Bundle delete_bundle = msg.peekData();
				int ret_code = delete_bundle.getInt("error_code");
				// The item holding the file id the result names. Its cached thumb and its local
				// copy are removed only when the server reports success. Items may have moved or
				// gone since the request (a new folder, a reload, another delete).
				int position = positionOf(mGridView.getAdapter(), delete_bundle.getString("file_id"));
				if(ret_code == 0) {
					if (position >= 0) {
						// The success toast shows even when the item is no longer in the grid; the
						// thumb and local copy are deleted only for a plain name.
						Common.FileInfo3 fitem = ((ImageAdapter)mGridView.getAdapter()).removeItem(position);
						if (isPlainFileName(fitem.getName())) {
							File tmpF = new File(m_CurrentStorageFolder, fitem.getName());
							File cacheFile = new File(m_PreviewCacheFolder, tmpF.getPath());
							FileUtil.delete(cacheFile);
							File targetFile = new File(mApp.getStorageFolder(), tmpF.getPath());
							FileUtil.delete(targetFile);
						}
					}
					Toast.makeText(MyPhotoActivity.this, R.string.delete_tpan_file_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MyPhotoActivity.this, R.string.delete_file_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			// Cells re-read thumb files from disk on each redraw, so a refresh is what makes newly
			// fetched thumbs appear.
			case CBMSG.MSG_ID_DOWNLOAD_THUMBS_PROGRESS:
				((ImageAdapter)mGridView.getAdapter()).notifyDataSetChanged();
				break;
			case CBMSG.MSG_ID_DOWNLOAD_THUMBS_FINISH:
				Bundle retBundle = msg.peekData();
				int thumbs_ret_code = retBundle.getInt("error_code");
				// The finish message redraws only when its error_code is 0.
				if(thumbs_ret_code == 0) {
					((ImageAdapter)mGridView.getAdapter()).notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	/**
	 * Wraps the sorted list from fillData without copying it; insertItem and removeItem change
	 * that list and notify the grid.
	 */
	public class ImageAdapter extends BaseAdapter {
		private List<Common.FileInfo3> mDatas;
		private int mResourceId;
		private LayoutInflater mInflater;
		
		public ImageAdapter(Context context, List<Common.FileInfo3> datas, int resource) {
			mDatas = datas;
			mResourceId = resource;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		protected void finalize() throws Throwable {
			Log.i(TAG, this.getClass().getName() + ".finalize()");
			super.finalize();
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
			// Item ids are positions, so they shift when items are inserted or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused; every branch below sets image, background and text, so nothing from
			// the row's earlier item is left.
			if (convertView == null) {
				convertView = mInflater.inflate(mResourceId, parent, false);
			}
			
			ImageView image = (ImageView)convertView.findViewById(R.id.photo_preview);
			TextView text = (TextView)convertView.findViewById(R.id.folder_name);
			Common.FileInfo3 fitem = mDatas.get(position);
			if((fitem.getProp() & 0x01) == 0x01) { //Folder
				image.setImageResource(R.drawable.photo_preview_folder);
				image.setBackgroundResource(R.drawable.photo_preview_transparent);
				String tail;
				// A size of 0 shows "(空)", and any other size is shown in parentheses, so size 12
				// gives the name plus "(12)".
				if (fitem.getSize() == 0) {
					tail = "(空)";
				} else {
					tail = "(" + fitem.getSize() + ")";
				}
				String _name = fitem.getName();
				if (mIsTopFolder && IPHONEPHOTO_FOLDER_NAME.equals(_name)) {
					_name = getString(R.string.iphone_photo_folder_name);
				}
				text.setText(_name + tail);
			} else if((fitem.getProp() & 0x100) != 0x100){ //Not Picture
				image.setImageResource(R.drawable.photo_preview_not_picture);
				image.setBackgroundResource(R.drawable.photo_preview_transparent);
				text.setText(fitem.getName());
			} else {//Picture
				// The thumb path is small/F/N, decoded from the file on the UI thread on each
				// call.
				File tmpF =new File(m_CurrentStorageFolder, fitem.getName());
				File thumbFile =new File(m_PreviewCacheFolder, tmpF.getPath());
				if (thumbFile.exists()) {
					Bitmap bitmapSrc = null;
					try {
						bitmapSrc = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
						image.setImageBitmap(bitmapSrc);
						image.setBackgroundResource(R.drawable.border_frame_bg);
						text.setText("");
					} catch (OutOfMemoryError e) {
						// On OutOfMemoryError, or any other failure below, the cell falls back to
						// the loading placeholder and the item name.
						if (bitmapSrc != null && !bitmapSrc.isRecycled()) {
							bitmapSrc.recycle();
						}
						Log.e(TAG, "OutOfMemoryError: " + thumbFile.getAbsolutePath(), e);
						image.setImageResource(R.drawable.photo_preview_loading);
						image.setBackgroundResource(R.drawable.photo_preview_transparent);
						text.setText(mDatas.get(position).getName());
					} catch (Exception e) {
						if (bitmapSrc != null && !bitmapSrc.isRecycled()) {
							bitmapSrc.recycle();
						}
						image.setImageResource(R.drawable.photo_preview_loading);
						image.setBackgroundResource(R.drawable.photo_preview_transparent);
						text.setText(mDatas.get(position).getName());
					}
				} else {
					// Until a thumb arrives the cell shows the loading placeholder with the name;
					// a later thumb message redraws it.
					image.setImageResource(R.drawable.photo_preview_loading);
					image.setBackgroundResource(R.drawable.photo_preview_transparent);
					text.setText(mDatas.get(position).getName());
				}
			}
			
			return convertView;
		}
		
		public boolean insertItem(Common.FileInfo3 item) {
			// Appends at the end, unlike the mkdir handler, which inserts at 0.
			boolean bRet = mDatas.add(item);
			notifyDataSetChanged();
			return bRet;
		}
		
		public void insertItem(int location, Common.FileInfo3 item) {
			// Negative locations are ignored; a location past the end still throws from
			// ArrayList.add.
			if(location >= 0) {
				mDatas.add(location, item);
				notifyDataSetChanged();
			}
		}
		
		public Common.FileInfo3 removeItem(int location) {
			// Returns the removed entry so the delete handler can remove its files.
			Common.FileInfo3 fitem = mDatas.remove(location);
			notifyDataSetChanged();
			return fitem;
		}
	}
}
