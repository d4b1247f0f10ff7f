/*
 * Base screen for browsing a remote folder tree. A stack of folder entries holds the path from the
 * root, and loadData asks the service caller to list the top entry's children. Back navigation
 * pops that stack and moves the local storage folder to its parent at the same time, so the two
 * stay at the same depth. Uploads and downloads are queued by broadcasting intents that carry a
 * bundle of extras. A receiver registered from onResume to onPause hears the finish broadcasts.
 * Opening a file picks the reader, the image viewer, the music popup or a system viewer by MIME
 * type, and mIsNeedReLoadData lets the next load skip its fetch after returning from a viewer.
 */
package com.dallario.tpan.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.bookreader.BookReaderActivity;
import com.dallario.tpan.imageviewer.ViewLocalPictureAcitvity;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.musicplayer.FileInfoSource;
import com.dallario.tpan.musicplayer.MusicPlayerPopup;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.service.ICaller;
import com.dallario.tpan.ui.ctrl.PopupMenuPanel;
import com.dallario.tpan.util.CommonUtil;
import com.dallario.tpan.util.FileUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must put at least the root entry into m_FolderStack before onResume or loadData runs,
 * because both read its last element and an empty list would throw.
 */
public class BaseDataActivity extends BaseActivity {
	/**
	 * Ids passed to showMyDialog. Only the file-list error, mkdir and not-supported ids are built
	 * in onCreateDialog below, along with the inherited no-network and progress ids; every other
	 * id here falls through to the superclass.
	 */
	protected static final int DIALOG_ID_GET_FILE_LIST_ERROR = 0x1001;
	protected static final int DIALOG_ID_DOWNLOAD_FILE_ERROR = 0x1002;
	protected static final int DIALOG_ID_UPLOAD_FILE_ERROR = 0x1003;
	protected static final int DIALOG_ID_DOWNORUPLOAD_PROGRESS = 0x1004;
	protected static final int DIALOG_ID_MKDIR_REQUEST_FNAME = 0x1005;
	protected static final int DIALOG_ID_FUNCTION_NOT_SUPPORT = 0x1006;
	protected static final int DIALOG_ID_READ_FILE_ERROR = 0x1007;
	protected static final int DIALOG_ID_DOWNLOAD_CANCEL = 0x1008;
	
	/**
	 * Context-menu item ids for a single file row; the options-menu ids follow.
	 */
	protected static final int MENU_ID_DELETE_LOCAL = 0x1201;
	protected static final int MENU_ID_DELETE_BOTH = 0x1202;
	protected static final int MENU_ID_DOWNLOAD = 0x1203;
	protected static final int MENU_ID_RE_DOWNLOAD = 0x1204;
	
	protected static final int MENU_ID_OPTIONS_REFRESH = 0x1301;
	protected static final int MENU_ID_OPTIONS_NEW_FOLDER = 0x1302;
	protected static final int MENU_ID_OPTIONS_UPLOAD = 0x1303;
	protected static final int MENU_ID_OPTIONS_CAPTURE_UPLOAD = 0x1304;
	protected static final int MENU_ID_OPTIONS_RECORD_VIDEO_UPLOAD = 0x1305;
	protected static final int MENU_ID_OPTIONS_RECORD_SOUND_UPLOAD = 0x1306;
	protected static final int MENU_ID_OPTIONS_UPLOAD_HISTORY = 0x1307;
	protected static final int MENU_ID_OPTIONS_DOWNLOAD_HISTORY = 0x1308;
	
	protected static final int ACTIVITY_CODE_START_CAPTURE = 1;
	protected static final int ACTIVITY_CODE_START_CAMERA = 2;
	protected static final int ACTIVITY_CODE_START_MUSIC = 3;
	protected static final int ACTIVITY_CODE_CHOOSE_FILE = 4;

	protected static final int MSG_ID_DOWNLOAD_CANCELED = 0x3001;
	protected static final int MSG_ID_UPLOAD_CANCELED = 0x3002;
	
	protected TpanApplication mApp;
	protected ICaller mCaller;
	protected Handler mHandler;
	
	protected Context mContext;
	/**
	 * Index 0 is the root and the last element is the folder on screen; its id is the parent for
	 * listing, mkdir and uploads.
	 */
	protected List<Common.FileInfo3> m_FolderStack;
	protected Format m_DateFormat;
	protected List<Common.FileInfo3> mDatas;
	/**
	 * Local directory mirroring the folder on screen. openFile(int) resolves entry names against
	 * it, and onBackPressed moves it up once for each entry it pops.
	 */
	protected File m_CurrentStorageFolder;
	
	/**
	 * When false, the next loadData still updates the title and buttons but sends no list request.
	 * loadData always sets it back to true, so at most one load is skipped.
	 */
	protected boolean mIsNeedReLoadData=true;
	/** The id of the file whose context menu was opened. */
	protected String mContextFileId;
	protected PopupMenuPanel mPopupMenu;
	protected MusicPlayerPopup mMusicPlayerPopup;
	private FileInfoSource mFileInfoSource;
	/**
	 * Set by loadData: true exactly when the stack holds only the root.
	 */
	protected boolean mIsTopFolder;
	/**
	 * True only while goBack is calling onBackPressed, so that press is counted once as a button
	 * event and not also as a key event.
	 */
	protected boolean mAnalyzeBackBtnPressed;
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is built once and reused; each resume registers it and each pause
		// unregisters it, so the calls stay paired.
		if(mDataChangeReceiver==null)
			mDataChangeReceiver = new FileListenBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("tpan.intent.action.DOWNLOAD_FINISH");
		filter.addAction("tpan.intent.action.UPLOAD_FINISH");
		registerReceiver(mDataChangeReceiver, filter);
		
		// Re-titles on return to the screen, e.g. with the stack [root, A] the title is the
		// friendly name of A.
		Common.FileInfo3 finfo = m_FolderStack.get(m_FolderStack.size()-1);
		String friendName = CommonUtil.getFriendName(this,finfo.getName());
		setTitle(friendName);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mDataChangeReceiver);
	}
	
	
	@Override
	protected void onDestroy() {
		// Falls back to the application object if no subclass has set mApp yet.
		if(mApp==null)
			mApp=(TpanApplication)getApplication();
		ICallProxy proxy = mApp.getProxy();
		// A null mCaller throws inside the try and is only logged. mCaller and mHandler are
		// cleared only when unregistering succeeds, and super.onDestroy runs either way.
		try {
			proxy.unregisterCaller(mCaller.getId());
			mCaller=null;
			mHandler = null;
		} catch (Exception e) {
			Log.w(TAG, "unregisterCaller Exception", e);
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle extras) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ID_GET_FILE_LIST_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_get_sub_list_error_title)
					.setMessage(R.string.dialog_get_sub_list_error_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_iknown,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// do nothing
									
								}
							}).create();
			break;	
		case DIALOG_ID_MKDIR_REQUEST_FNAME:
			// onPrepareDialog finds the field again by this id and clears it each time the dialog
			// is shown.
			EditText input = new EditText(this);
			input.setHint(R.string.input_new_folder_name);
			input.setId(0x1111);
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.mkdir_input_folder_name)
					.setView(input)
					.setCancelable(true)
					.setPositiveButton(R.string.btn_confirm,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String value = input.getText().toString();
									// An empty name shows a toast and sends nothing; the text is
									// not trimmed, so a name made only of spaces passes this
									// check.
									if (value.length() > 0) {
											try {
												Common.FileInfo3 fileinfo = m_FolderStack
														.get(m_FolderStack.size() - 1);
												// The folder is made under the entry on top of the
												// stack; remote and other failures are only logged,
												// with no message to the user.
												mCaller.mkdir(fileinfo.getId(),
														value);
											} catch (RemoteException re) {
												Log.e(TAG, re.getMessage(), re);
											} catch (Exception e) {
												Log.e(TAG, e.getMessage(), e);
											}
									} else {
										Toast.makeText(
												BaseDataActivity.this, R.string.folder_name_is_empty,
												Toast.LENGTH_SHORT).show();
									}

								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.create();
			break;
		case DIALOG_ID_FUNCTION_NOT_SUPPORT:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_prompt_function_not_support_title)
			.setMessage(R.string.dialog_prompt_function_not_support_msg)
			.setPositiveButton(R.string.btn_iknown,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							
						}
					})
			.create();
			break;
			//No Network
		case DIALOG_ID_NO_NETWORK:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_get_sub_list_error_title)
			.setMessage(R.string.dialog_error_no_network)
			.setPositiveButton(R.string.btn_confirm,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					})
					.create();
			break;
			// waiting dialog
		case DIALOG_ID_NORMAL_PROGRESS:
			// The message comes from extras, so this id needs a non-null bundle; a missing
			// "message" key just leaves the dialog without text.
			mNormalWaitingDialog = new ProgressDialog(this);
			String message = extras.getString("message");
			if (message != null) {
				mNormalWaitingDialog.setMessage(message);
			}
			mNormalWaitingDialog.setCancelable(false);
			mNormalWaitingDialog.setCanceledOnTouchOutside(false);
			mNormalWaitingDialog.setIndeterminate(true);
			
			dialog = mNormalWaitingDialog;
			break;
			
			default:
				// All remaining ids, including the download, upload and read errors declared
				// above, are built by the superclass.
				dialog = super.onCreateDialog(id,extras);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_ID_MKDIR_REQUEST_FNAME:
			EditText editView = (EditText) dialog.findViewById(0x1111);
			if (editView != null) {
				// Empties the text the user typed last time, since the same dialog instance is
				// shown again.
				editView.setText(R.string.empty_string);
				editView.requestFocus();
			}
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
			
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, getClass().getName()+".onBackPressed");
		//友盟统计
		if(!mAnalyzeBackBtnPressed){
			MobclickAgent.onEvent(this,"Normal",getClass().getName()+".BackMenu");
		}
		
		// At the root nothing is popped, so the stack never drops below one entry.
		if( m_FolderStack.size() > 1 ){
			m_FolderStack.remove( m_FolderStack.size()-1 );
			// Keeps both paths in step, e.g. stack [root, A, B] with folder .../A/B becomes [root,
			// A] with .../A before reloading.
			m_CurrentStorageFolder = m_CurrentStorageFolder.getParentFile();
			loadData();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = true;
		//Music Player
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// While the music popup is showing, Back only closes it and sets the reload flag back
			// to true; otherwise the key is reported as not handled here.
			if(mMusicPlayerPopup!=null&&mMusicPlayerPopup.isShowing()){
				mMusicPlayerPopup.closePopupWindow();
				mIsNeedReLoadData=true;
			}else
			handle =false;
		}
		else
			handle = super.onKeyDown(keyCode, event);	
		
		return handle;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu, and Back at the root, return false without reaching super.onKeyUp; every other key
		// goes to the superclass.
		if(	(keyCode == KeyEvent.KEYCODE_MENU)
			||(	keyCode == KeyEvent.KEYCODE_BACK
				&& m_FolderStack.size() <= 1) ){
			return false;
		}else{
			return super.onKeyUp(keyCode, event);
		}	
		
	}

	protected void loadData(){
		
		int depth = m_FolderStack.size();
		
		// At depth 1 the left title button is hidden, and deeper folders show it.
		if(depth==1){
			mIsTopFolder=true;
			hideLeftButtonOfTitle();
		}
		else{
			mIsTopFolder=false;
			showLeftButtonOfTitle();
		}

		Common.FileInfo3 finfo = m_FolderStack.get(depth-1);
		//Use Friend Name
		String friendName = CommonUtil.getFriendName(this,finfo.getName());
		setTitle(friendName);
		
		if(mIsNeedReLoadData){
			try {
				// The list is requested for the top entry, and the parent activity, cast to
				// MasterActivity, shows progress only if the request raises no exception. Any
				// failure, including a null caller, shows the list error dialog.
				mCaller.list(finfo.getId());
				((MasterActivity) getParent()).showLoadProgress();
			} catch (RemoteException re) {
				Log.e(TAG, "service.list RemoteException", re);
				showMyDialog(DIALOG_ID_GET_FILE_LIST_ERROR, null);
			} catch (Exception e) {
				Log.e(TAG, "service.list Error(mCaller is null: " + (mCaller == null) + ")", e);
				showMyDialog(DIALOG_ID_GET_FILE_LIST_ERROR, null);
			}
		}
		// Restored unconditionally so a skip set by openFile affects this one call only.
		mIsNeedReLoadData=true;
	}
	
	/**
	 * Path used by the title-bar back button; the flag is raised only for the length of
	 * onBackPressed.
	 */
	protected void goBack(){
		Log.d(TAG, getClass().getName()+".goBack");
		//友盟统计
		MobclickAgent.onEvent(this,"Normal", getClass().getName()+".BackBtn");
		mAnalyzeBackBtnPressed = true;
		onBackPressed();
		mAnalyzeBackBtnPressed = false;
	}
	
	protected void refresh() {
		loadData();
	}
	

	/**
	 * Files go into the folder on top of the stack. The toast and statistic count the paths, with
	 * Multi_File and the count when there are more than one, else Single_File, which also covers
	 * an empty list.
	 */
	protected void uploadFiles(ArrayList<String> src_paths) {
		Common.FileInfo3 fileinfo = m_FolderStack
				.get(m_FolderStack.size() - 1);
				
		Bundle data = new Bundle();
		data.putString("tpan.intent.extra.parent_id", fileinfo.getId());
		data.putStringArrayList("tpan.intent.extra.paths", src_paths);
		Intent intent = new Intent();
		intent.setAction("tpan.intent.action.UPLOAD_FILES");
		intent.putExtra("tpan.intent.extra.bundle", data);
		sendOrderedBroadcast(intent, null);
		
		int size = src_paths.size();
		Toast.makeText(this, size+" 个文件添加到上传队列", Toast.LENGTH_SHORT).show();
		
		if(size>1)
			MobclickAgent.onEvent(this,"Add_Upload_Task","Multi_File",size);
		else
			MobclickAgent.onEvent(this,"Add_Upload_Task","Single_File");
		
	}
	
	/**
	 * The bundle carries the file id, target path, size and type along with the current folder's
	 * id, sent as a normal broadcast; the toast appears without waiting for any reply.
	 */
	protected void downloadFile(String file_id,String parent_id,String target_path,long file_size,int file_type) {
		Common.FileInfo3 fileinfo = m_FolderStack
				.get(m_FolderStack.size() - 1);
				
		Bundle data = new Bundle();
		data.putString("tpan.intent.extra.file_id", file_id);
		data.putString("tpan.intent.extra.parent_id", fileinfo.getId());
		data.putString("tpan.intent.extra.target_path", target_path);
		data.putLong("tpan.intent.extra.file_size", file_size);
		data.putInt("tpan.intent.extra.file_type", file_type);
		Intent intent = new Intent();
		intent.setAction("tpan.intent.action.DOWNLOAD_FILES");
		intent.putExtra("tpan.intent.extra.bundle", data);
		sendBroadcast(intent);
		
		Toast.makeText(this, "已添加下载任务", Toast.LENGTH_SHORT).show();
		
		MobclickAgent.onEvent(this,"Add_Download_Task");
	}

	protected void makeNewDir() {
		showMyDialog(DIALOG_ID_MKDIR_REQUEST_FNAME, null);
	}
	
	/**
	 * 打开文件统一入口，包括文本阅读器、图片浏览器、系统播放器等
	 * @param f
	 */
	protected void openFile(File f){
		// A missing file opens nothing and leaves the reload flag as it was.
		if(f.exists()){
			Intent intent = null;
			// Routing is by MIME prefix: "text/plain" opens the book reader, "image/jpeg" the
			// picture viewer, and audio and every other type a system ACTION_VIEW in a new task.
			String type = FileUtil.getMIMEType(f);
			if (type.startsWith("text")) {
				intent = new Intent(this,BookReaderActivity.class);
				intent.putExtra("path", f.getAbsolutePath());
			} else if (type.startsWith("image")) {
				intent=new Intent(this,ViewLocalPictureAcitvity.class);
				intent.putExtra("path", f.getAbsolutePath());
			} else if (type.startsWith("audio")) {
				intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(f), type);
			} else {
				intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(f), type);
			}
			
			// Cleared before starting so coming back from the viewer does not re-list the folder;
			// it is set back to true only when no app could be found.
			mIsNeedReLoadData = false;
			try{
				startActivity(intent);
			}
			catch (ActivityNotFoundException  e) {
				 // With no handler for the exact type, the wildcard type lets the user pick an
				 // app. With none for that either, the user is told and the next load fetches.
				 intent.setDataAndType(Uri.fromFile(f), "*/*");
				 try{
					 startActivity(intent);
				 }
				 catch (ActivityNotFoundException  e2) {
					 mIsNeedReLoadData = true;
					 showMyDialog(DIALOG_ID_FUNCTION_NOT_SUPPORT, null);
				 }
			}
		}
	}
	
	/**
	 * 列表中的文件对象
	 * @param position
	 */
	protected void openFile(int position){
		
		// The position indexes mDatas, so it must match the row order of the list shown.
		Common.FileInfo3 fInfo = mDatas.get(position);		
		// bit 1 of prop marks a folder
		if((fInfo.getProp()&1)!=1) {
			
			// The expected local copy is the entry's name inside the current storage folder.
			File tmpF=new File(m_CurrentStorageFolder,fInfo.getName());
			String type = FileUtil.getMIMEType(tmpF);

			// Audio goes on even with no local copy. Other types need the whole file on disk, not
			// one still downloading.
			if((tmpF.exists() && tmpF.length()==fInfo.getSize())||type.startsWith("audio")){
				Intent intent = null;
				if(type.startsWith("text")){
					intent = new Intent(this,BookReaderActivity.class);
					intent.putExtra("path", tmpF.getAbsolutePath());
				}
				else if(type.startsWith("image")){
					intent=new Intent(this,ViewLocalPictureAcitvity.class);
					intent.putExtra("path", tmpF.getAbsolutePath());
				}
				else if(type.startsWith("audio")){
					//Music Player
					mFileInfoSource = new FileInfoSource(this, mDatas);
					mFileInfoSource.setICaller(mCaller);
					mFileInfoSource.setFile(m_CurrentStorageFolder);
					mFileInfoSource.refreshPlayIndex(position);
					if(mMusicPlayerPopup==null)
						mMusicPlayerPopup = new MusicPlayerPopup(this,mHandler);
					mMusicPlayerPopup.setFileInfoSource(mFileInfoSource);
					mMusicPlayerPopup.showPopupWindow();
				}
				else{
					intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(tmpF), type);
				}
				// Audio leaves intent null, so only the popup opens and no fetch is skipped.
				//Music Player
				if(intent!=null){
					// Same skip-and-fallback steps as openFile(File): wildcard type first, then
					// the not-supported dialog with the reload flag restored.
					mIsNeedReLoadData = false;
					try{
						startActivity(intent);
					}
					catch (ActivityNotFoundException  e) {
						 intent.setDataAndType(Uri.fromFile(tmpF), "*/*");
						 try{
							 startActivity(intent);
						 }
						 catch (ActivityNotFoundException  e2) {
							 mIsNeedReLoadData = true;
							 showMyDialog(DIALOG_ID_FUNCTION_NOT_SUPPORT, null);
						 }
					}
				}
			}
		}

	}
	
	/**
	 * 显示动画
	 */
	protected void showAnimation(int fromX,int fromY) {
		// One arrow view with this id is added to the parent's content once and reused; on reuse
		// its old animation is cleared and it is made visible again.
		final int tmpID=0x9999;
		int toX;
		int toY=30;
		ImageView iv = (ImageView)getParent().findViewById(tmpID);
		if(iv==null){
			iv = new ImageView(this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			iv.setImageResource(R.drawable.indicate_arrowhead);
			iv.setId(tmpID);
			getParent().addContentView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		else{
			iv.clearAnimation();
			iv.setVisibility(View.VISIBLE);
		}
		AnimationSet as = new AnimationSet(true);
		as.setInterpolator(new AccelerateDecelerateInterpolator());
		
		// Shrinks to half size around its own centre while it moves.
		Animation sa = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
				 Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa.setDuration(1000);
		as.addAnimation(sa);
		
		// The end point is the display width minus 40 across and 30 down, offsets from the view's
		// laid-out place. On a 480-wide screen it moves from (fromX, fromY) to (440, 30), fading
		// to 0.4 alpha, with all three parts lasting 1000 ms.
		toX=this.getWindowManager().getDefaultDisplay().getWidth();
		final Animation ta = new TranslateAnimation(fromX, toX-40, fromY, toY);
		ta.setDuration(1000);
		as.addAnimation(ta);				


		Animation aa=new AlphaAnimation(1.0f,0.4f);
		aa.setDuration(1000);
		as.addAnimation(aa);	
		
		iv.setAnimation(as);
		as.setZAdjustment(Animation.ZORDER_TOP);
		as.startNow();
		final View tmpView=iv;
		as.setAnimationListener(new Animation.AnimationListener() {
	        public void onAnimationStart(Animation animation) {
	        }

	        // Hides the arrow when the set finishes, so it never stays on screen after the flight.
	        public void onAnimationEnd(Animation animation) {
	        	tmpView.setVisibility(View.GONE);
	        }

	        public void onAnimationRepeat(Animation animation) {
	        }
	    }); 
	}
	
	/**
	 * Only an upload finish re-lists the current folder, logging failures without a dialog; a
	 * download finish reaches here and does nothing in this class.
	 */
	protected  void onDataSetChanged(String action) {
		if("tpan.intent.action.UPLOAD_FINISH".equals(action)){
			try {
				Common.FileInfo3 finfo = m_FolderStack.get(m_FolderStack.size() - 1);
				mCaller.list(finfo.getId());
			} catch (RemoteException re) {
				Log.e(TAG, "service.list RemoteException", re);
			} catch (Exception e) {
				Log.e(TAG, "service.list Error(mCaller is null: " + (mCaller == null) + ")", e);
			}
			
			}
	}
	
	private BroadcastReceiver mDataChangeReceiver;
	/**
	 * Passes on only the two actions the filter registers in onResume.
	 */
	private class FileListenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "tpan.intent.action.DOWNLOAD_FINISH".equals(action) 
				|| "tpan.intent.action.UPLOAD_FINISH".equals(action) 
			){
				onDataSetChanged(action);
			}
		}
	}

	/**
	 * The row holding the file with this id, or -1 when it is not in the list. Rows may come or go
	 * while a context menu is open or a delete is on its way, so those find their row by id.
	 */
	protected int positionOf(android.widget.Adapter adapter, String fileId) {
		// A linear scan that returns the first match. Every item must be a FileInfo3 or the cast
		// fails; e.g. ids [a, b, c] and "c" give 2, and "d" gives -1.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Common.FileInfo3) adapter.getItem(i)).getId().equals(fileId)) return i;
		}
		return -1;
	}
}
