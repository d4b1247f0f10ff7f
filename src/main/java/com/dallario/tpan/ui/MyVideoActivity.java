/*
 * Shows the current remote folder as a list of files, and lets the user open folders, download
 * files, fetch video thumbnails, delete items and start uploads. List results arrive through
 * MyHandler. fillData sorts them with recombineData into mDatas and a parallel mDownLoadStates
 * list, installs a new VideoAdapter, and DownLoadStatesThread then flags rows that the download
 * table still lists. VideoAdapter.getView queues positions that lack a cached thumbnail for one
 * AsyncLoadImage worker, and the scroll listener paces that worker through update and
 * setScrollState. Delete and mkdir results come back through the handler, which edits the adapter
 * with removeItem and insertItem; local paths built from item names go through isInside before
 * files are written or deleted.
 */
package com.dallario.tpan.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.camera.CameraActivity;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.adapter.DownloadHistoryAdapter;
import com.dallario.tpan.mediapicker.GalleryPicker;
import com.dallario.tpan.model.protos.Appsvr.ListResponse;
import com.dallario.tpan.model.protos.Appsvr.MkDirResponse;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.model.protos.Common.FileInfo3;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.dallario.tpan.ui.ctrl.PopupMenuPanel;
import com.dallario.tpan.ui.ctrl.PopupMenuPanel.OnMenuItemSelectedListener;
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
 * Uses fields declared in BaseDataActivity, such as mDatas, mCaller, m_CurrentStorageFolder and
 * m_FolderStack. m_CurrentStorageFolder gains one folder name each time a folder row is opened, so
 * it tracks the local folder that matches the listed one.
 */
public class MyVideoActivity extends BaseDataActivity
{
	/**
	 * Reads the download table off the UI thread. On the UI thread, which alone inserts and
	 * removes entries, it marks entries whose name ends a path the download table lists as still
	 * downloading, then redraws. Matching is by name suffix only, so any path ending in the same
	 * name marks the entry.
	 */
	private class DownLoadStatesThread extends Thread
	{                                                                       
		@Override
		public void run()
		{
			// mDatas is assigned only when fillData accepts a response, so a failed first load
			// skips the scan entirely.
			if(mDatas != null)
			{
				// Opens the transfer database only on the first call; later scans reuse
				// mDownDbHelper.
				openDBHelper();
				
				// The query runs on this background thread, so the database read never blocks the
				// list.
				final List<String> filepaths = mDownDbHelper.getDownLoadingFilePaths();
				
				// With nothing downloading, every flag keeps the false value recombineData gave
				// it, so no redraw is needed.
				if(filepaths.size() == 0)
				{
					return;
				}
				
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The bound is mDownLoadStates, but index i also reads mDatas.
						// recombineData, insertItem and removeItem keep the two lists the same
						// length and in the same order, and this loop relies on that. Flags are
						// only ever set to true here, never cleared.
						for(int i = 0 ; i < mDownLoadStates.size(); i ++)
						{
							for(String path : filepaths)
							{
								// Example: a download path ending in "myclip.mp4" also ends with
								// "clip.mp4", so a row named "clip.mp4" is flagged too.
								if(path.endsWith(mDatas.get(i).getName()))
								{
									mDownLoadStates.set(i, true);
								}
							}
						}
						// Called directly rather than posted, because this code already runs on
						// the UI thread.
						new RefreshUIRunnable().run();
					}
				});
			}
		}
	}
	
	/**
	 * Redraws through whatever adapter the list holds; in this class only fillData installs one,
	 * and it is always a VideoAdapter.
	 */
	private class RefreshUIRunnable implements Runnable
	{
		public void run()
		{
			VideoAdapter adapter = (VideoAdapter)m_ListView.getAdapter();
			adapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Binds FileInfo3 rows to list items. For video files without a cached thumbnail it queues the
	 * row position, and at most one AsyncLoadImage runs at a time to fetch the queued thumbnails.
	 */
	public class VideoAdapter extends BaseAdapter
	{
		private Context mContext;
		/**
		 * fillData passes the activity's own mDatas list, so insertItem and removeItem change the
		 * list the activity reads as well.
		 */
		private List<FileInfo3> mDatas;
		private int mResourceId;
		private LayoutInflater mInflater;
		/**
		 * Replaced in getView only when the previous task is no longer RUNNING; cancelTask and
		 * finalize cancel it.
		 */
		private AsyncLoadImage mImageLoadTask;                                                                                                

		/**
		 * Together with mLastUpdatePosition this is the visible window. The defaults 0 and
		 * Integer.MAX_VALUE make every position count as visible until the first idle scroll
		 * callback.
		 */
		private int mStartUpdatePosition = 0;
		private int mLastUpdatePosition = Integer.MAX_VALUE;
		/**
		 * Set while the list moves; the worker fetches nothing while it is true.
		 */
		private boolean mIsScrolling = false;
		/**
		 * Positions waiting for a thumbnail, served first. mSecondTasks holds positions that were
		 * off screen when their turn came. Both lists are guarded by the lock on mTasks.
		 */
		private List<Integer> mTasks;
		private List<Integer> mSecondTasks;

		/**
		 * Refilled by initSubCtrls at the start of each getView call, so these fields refer to the
		 * row being bound only during that call.
		 */
		private TextView file_name_view = null;
		private TextView tv_fsize = null;
		private TextView create_at_view = null;
		private ImageView icon_view = null;
		private ImageView down_ok = null;

		public VideoAdapter(Context context, List<FileInfo3> datas, int resource)
		{
			mContext = context;
			mDatas = datas;
			mResourceId = resource;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mTasks = new ArrayList<Integer>();
			mSecondTasks = new ArrayList<Integer>();
		}

		/**
		 * Cancels a still-running thumbnail task when the adapter is collected, so the worker does
		 * not keep fetching for a list nobody shows.
		 */
		protected void finalize() throws Throwable
		{
			Log.i(TAG, this.getClass().getName() + ".finalize()");

			super.finalize();
			if (mImageLoadTask != null)
			{
				mImageLoadTask.cancel(true);
				mImageLoadTask = null;
			}
		}

		@Override
		public int getCount()
		{
			return mDatas.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when the list offers one and inflates a new row only when it
			// does not.
			if (convertView == null)
			{
				convertView = mInflater.inflate(mResourceId, parent, false);
			}

			initSubCtrls(convertView);

			// 取出数据
			FileInfo3 fInfo = mDatas.get(position);
			Integer prop = fInfo.getProp();
			Long size = fInfo.getSize();
			String file_name = fInfo.getName();
			Long op_time = fInfo.getOpTime();
			String op_time_str = m_DateFormat.format(new Date(op_time));

			// 设置数据
			create_at_view.setText(op_time_str);

			file_name_view.setText(file_name);
			// Bit 0 of prop marks a folder: prop 3 gives 3 & 1 = 1, a folder, and prop 2 gives 0,
			// a file. For folders size is shown as an item count, and 0 selects the "empty"
			// summary text instead.
			if ((prop & 1) == 1)	// 目录
			{
				icon_view.setImageResource(R.drawable.folder_icon);
				down_ok.setVisibility(View.GONE);
				String text;
				if (size == 0)
					text = mContext.getResources().getString(
							R.string.list_summary_empty);
				else
					text = String
							.format(mContext
									.getResources()
									.getString(
											R.string.list_summary_item_count_format),
									size);
				tv_fsize.setText(text);
			}
			else
			{
				// Files whose MIME type does not start with "video" get a generic icon and never
				// get a thumbnail.
				String mimeType = FileUtil.getMIMEType(file_name);
				if(!mimeType.startsWith("video"))
				{
					// 不是视频文件
					int icon_id = CommonUtil.getIconIdWithPropAndFileName(prop,
							file_name);
					icon_view.setImageResource(icon_id);

					File tmpF = new File(m_CurrentStorageFolder, file_name);
					// A local copy counts as downloaded only if its length equals the listed size.
					// A 500-byte copy of a 1000-byte file falls through to the in-progress flag.
					// The downloaded check is tested first, so a finished file shows the done icon
					// even while its flag is still true.
					if(tmpF.exists() && tmpF.length() == size)
					{
						down_ok.setImageResource(R.drawable.download_ok_flag);
						down_ok.setVisibility(View.VISIBLE);
					}
					else if(mDownLoadStates.get(position))
					{
						down_ok.setImageResource(R.drawable.download_now_flag);
						down_ok.setVisibility(View.VISIBLE);
					}
					else
					{
						down_ok.setVisibility(View.GONE);
					}

					tv_fsize.setText(CommonUtil.convert2HumanFormat(size));
				}
				else
				{
					// Same downloaded, in-progress and none choice as the non-video branch above.
					File tmpF = new File(m_CurrentStorageFolder,
							fInfo.getName());
					if(tmpF.exists() && tmpF.length() == size)
					{
						down_ok.setImageResource(R.drawable.download_ok_flag);
						down_ok.setVisibility(View.VISIBLE);
					}
					else if(mDownLoadStates.get(position))
					{
						down_ok.setImageResource(R.drawable.download_now_flag);
						down_ok.setVisibility(View.VISIBLE);
					}
					else
					{
						down_ok.setVisibility(View.GONE);
					}

					tv_fsize.setText(CommonUtil.convert2HumanFormat(size));

					// The thumbnail path nests the whole local file path under the cache folder.
					// Example: storage "/s/tpan" and name "a.mp4" give "/s/tpan/a.mp4", and the
					// thumbnail goes to "<cache>/video/s/tpan/a.mp4". doTask builds the same path,
					// so the two must change together.
					File thumbFile = new File(m_PreviewCacheFolder,
							tmpF.getPath());
					if (thumbFile.exists())
					{
						try
						{
							// Decodes the cached file on the UI thread each time the row is bound;
							// no bitmap is kept between calls.
							Bitmap bitmapSrc = BitmapFactory
									.decodeFile(thumbFile.getAbsolutePath());
							icon_view.setImageBitmap(bitmapSrc);
							icon_view.setBackgroundResource(R.drawable.border_frame_bg);
						}
						catch (Exception e)
						{
							icon_view.setImageResource(R.drawable.movie_icon);
						}
					}
					else
					{
						// The placeholder stays until the worker publishes a successful fetch. The
						// redraw that follows reruns getView, which then finds the cached file.
						icon_view.setImageResource(R.drawable.movie_icon);
						addTask(position);

						// An AsyncTask can be executed only once, so a finished or cancelled task
						// is replaced rather than restarted.
						if (mImageLoadTask == null
								|| mImageLoadTask.getStatus() != AsyncTask.Status.RUNNING)
						{
							Log.i(TAG, "Create New AsyncLoadImage");
							mImageLoadTask = new AsyncLoadImage();
							mImageLoadTask.execute();
						}
					}
				}
			}

			return convertView;
		}

		/**
		 * Called when scrolling goes idle. It records the visible range and lets the worker
		 * resume.
		 */
		public void update(int startPosition, int lastPosition)
		{
			mIsScrolling = false;
			mStartUpdatePosition = startPosition;
			mLastUpdatePosition = lastPosition;
		}

		public void setScrollState(boolean isScrolling)
		{
			mIsScrolling = isScrolling;
		}

		/**
		 * Appends a matching false flag so mDownLoadStates stays index-aligned with mDatas.
		 */
		public boolean insertItem(Common.FileInfo3 item)
		{
			boolean bRet = mDatas.add(item);
			mDownLoadStates.add(false);
			this.notifyDataSetChanged();

			return bRet;
		}

		/**
		 * Only negative locations are ignored; a location past the end still reaches List.add and
		 * throws there.
		 */
		public void insertItem(int location, Common.FileInfo3 item)
		{
			if (location >= 0)
			{
				mDatas.add(location, item);
				mDownLoadStates.add(location, false);
				this.notifyDataSetChanged();
			}
		}

		/**
		 * Removes the flag at the same index, so the flags after it shift along with their rows.
		 */
		public Common.FileInfo3 removeItem(int location)
		{
			Common.FileInfo3 fitem = mDatas.remove(location);
			mDownLoadStates.remove(location);
			this.notifyDataSetChanged();

			return fitem;
		}

		/**
		 * Queued positions are dropped, not deferred. Cancelling with interruption wakes a worker
		 * blocked in wait, and the loop then sees isCancelled.
		 */
		public void cancelTask()
		{
			Log.d(TAG, "cancelTask");

			synchronized (mTasks)
			{
				mTasks.clear();
				mSecondTasks.clear();
			}

			if (mImageLoadTask != null)
			{
				mImageLoadTask.cancel(true);
				mImageLoadTask = null;
			}
		}

		/**
		 * Background worker that downloads thumbnails for queued positions and redraws the list
		 * after a visible fetch succeeds.
		 */
		private class AsyncLoadImage extends AsyncTask<Void, Integer, Void>
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				// Worker loop over two queues. mTasks is served first in arrival order.
				// mSecondTasks holds positions that were off screen when their turn came and is
				// served newest first. The loop ends once both are empty, and getView starts a new
				// task when the old one is not RUNNING. Both queues are touched only under the lock
				// on mTasks, which addTask and cancelTask take on the UI thread; the fetch itself
				// runs outside it.
				while (!this.isCancelled())
				{
					Integer fetchId = null;
					boolean visible = false;
					synchronized (mTasks)
					{
						Log.d(TAG, "task List:" + mTasks.size() + ":"
								+ mSecondTasks.size() + "; IsScrolling: "
								+ mIsScrolling);

						if (mTasks.size() == 0 && mSecondTasks.size() == 0)
						{
							break;
						}
						else if (mTasks.size() > 0 && !mIsScrolling)
						{
							// Example: window 10..20 and mTasks [12, 3]. 12 is fetched and
							// published; 3 moves to mSecondTasks and is fetched only after mTasks
							// empties.
							Integer taskId = mTasks.remove(0);

							if (taskId >= mStartUpdatePosition
									&& taskId <= mLastUpdatePosition)
							{
								fetchId = taskId;
								visible = true;
							}
							else
							{
								mSecondTasks.add(taskId);
							}

						}
						else if (mSecondTasks.size() > 0 && !mIsScrolling)
						{
							// Newest first: with mSecondTasks [3, 5], position 5 is fetched before
							// 3.
							fetchId = mSecondTasks.remove(mSecondTasks
									.size() - 1);
						}
						else
						{
							// While the list scrolls nothing is fetched. The loop waits 500 ms
							// and checks again, and it releases the mTasks lock while it waits.
							Log.d(TAG, "waiting, current state <scrolling: "
									+ mIsScrolling + ">");
							try
							{
								mTasks.wait(500);
							}
							catch (InterruptedException e)
							{
								Log.w(TAG, "User interrupt the task");
							}
						}
					}
					// The fetch happens outside the lock, so addTask on the UI thread is not
					// blocked during the network call.
					if (fetchId != null)
					{
						int error_code = doTask(fetchId);
						// Off-screen fetches do not trigger a redraw; the row shows its thumbnail
						// the next time getView binds it.
						if (visible)
						{
							this.publishProgress(error_code);
						}
					}
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values)
			{
				// Runs on the UI thread. Only result code 0 redraws; any other code leaves the
				// placeholder icon.
				int error_code = values[0];

				if (error_code == 0)
				{
					VideoAdapter adapter = (VideoAdapter) m_ListView
							.getAdapter();
					adapter.notifyDataSetChanged();
				}
			}

			/**
			 * Positions are queued earlier and removeItem can shorten the list in the meantime.
			 * With five items, taskId 5 fails the range check and returns -1 without a fetch.
			 */
			private int doTask(int taskId)
			{
				int error_code;

				if (taskId < 0 || taskId > mDatas.size() - 1)
				{
					error_code = -1;
				}
				else
				{
					FileInfo3 item = mDatas.get(taskId);
					String file_id = item.getId();
					String file_name = item.getName();
					File tmpFile = new File(m_CurrentStorageFolder, file_name);
					File targetFile = new File(m_PreviewCacheFolder,
							tmpFile.getPath());
					String target_path = targetFile.getPath();

					// Names that climb out of the cache folder once canonicalised, for example
					// with "../" parts, give -1 and no download.
					if (!isInside(m_PreviewCacheFolder, targetFile))
					{
						return -1;
					}

					try
					{
						// A blocking call on the worker thread. Its result code is passed through
						// unchanged, and onProgressUpdate treats 0 as success.
						error_code = mCaller.download_thumb_sync(file_id,
								target_path, 1);
						Log.d(TAG, "download task result: " + error_code);
					}
					catch (RemoteException re)
					{
						error_code = -1;
						Log.e(TAG, "download file RemoteException", re);
					}
					catch (Exception e)
					{
						error_code = -1;
						Log.e(TAG, "download file Exception", e);
					}
				}

				return error_code;
			}

		}

		private void initSubCtrls(View v)
		{
			file_name_view = (TextView) v.findViewById(R.id.file_name);
			tv_fsize = (TextView) v.findViewById(R.id.file_size);
			create_at_view = (TextView) v.findViewById(R.id.file_create_at);
			icon_view = (ImageView) v.findViewById(R.id.file_icon);
			down_ok = (ImageView)v.findViewById(R.id.file_icon_download_ok);
		}

		/**
		 * Keeps each position queued at most once. A position found in mSecondTasks is moved back
		 * to mTasks, because getView asking again means the row is being bound now.
		 */
		private void addTask(Integer taskId)
		{
			Log.d(TAG, "maybe add task: " + taskId);

			synchronized (mTasks)
			{
				if (mTasks.indexOf(taskId) == -1)
				{
					if (mSecondTasks.indexOf(taskId) == -1)
					{
						Log.d(TAG, "add task: " + taskId);
						mTasks.add(taskId);
					}
					else
					{
						Log.d(TAG, "move task: " + taskId);
						// taskId is an Integer, so this calls remove(Object) and deletes that
						// value; with an int it would remove by index instead.
						mSecondTasks.remove(taskId);
						mTasks.add(taskId);
					}
				}
				else
				{
					Log.d(TAG, "task: " + taskId + " has in task list");
				}
			}
		}

	}
	
	 /**
	  * Handles the title bar buttons: the left button goes back and the right button opens the
	  * popup menu.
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
					{
						Log.w(TAG, "Can't found the View:" + v.toString());
					}
					break;
				}
	        }
	    }

	private static final String TAG = "MyVideoDataActivity";
	
	/**
	 * Opened lazily by openDBHelper the first time DownLoadStatesThread runs.
	 */
	private DownloadHistoryAdapter mDownDbHelper;
	
	/**
	 * One flag per row of mDatas, rebuilt all false by recombineData. onItemClick and re-download
	 * set a flag to true, and deleting the local copy sets it back to false.
	 */
	private List<Boolean> mDownLoadStates;
	
    private ListView m_ListView;
    /**
     * Root under which getView and doTask mirror local file paths to store thumbnails.
     */
    private File m_PreviewCacheFolder;
    
    private OnClickListener m_ButtonListener;
    
    /**
     * Paths returned by the gallery picker and handed to uploadFiles.
     */
    protected ArrayList<String> mUploadingFileArray;
    protected int mUploadingFileIndex;
    
    /**
     * The handler has to exist before CallBackImpl receives it. If registerCaller throws, the
     * error is only logged and mCaller is not assigned here.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);
		
		mContext = this;
		mHandler = new MyHandler();
		
		mApp = (TpanApplication)getApplication();
		
        ICallProxy proxy = mApp.getProxy();
		ICallBack callback = new CallBackImpl(mHandler);
		try
		{
			mCaller = proxy.registerCaller(callback);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Caller.registerCaller Exception", e);
		}
		
		m_CurrentStorageFolder = mApp.getStorageFolder();
		
		// 取得预览图标的缓存文件夹
		m_PreviewCacheFolder = new File(mApp.getCacheFolder(), "video");
		// 创建文件列表缓存文件夹堆栈
		m_FolderStack = new ArrayList<FileInfo3>();
		m_DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 设置未按下返回键
		mAnalyzeBackBtnPressed = false;

		// 根据启动参数设置目录堆栈，并设置当前存储目录
		byte[] data = this.getIntent().getByteArrayExtra("parent");
		// The "parent" extra is a serialized FileInfo3. When present it seeds the folder stack and
		// the local folder; if it cannot be parsed, the activity stays at the storage root.
		if (data != null)
		{
			try
			{
				FileInfo3 finfo = FileInfo3.parseFrom(data);
				m_FolderStack.add(finfo);
				m_CurrentStorageFolder = new File(m_CurrentStorageFolder, finfo
						.getName());
			}
			catch (InvalidProtocolBufferException ipbe)
			{
				Log.e(TAG,
						"InvalidProtocolBufferException in MyVideoActivity.onCreate",
						ipbe);
			}
		}

		// Runs after the fields above are set, because the listeners it installs read them.
		initCtrls();
	}

	/**
	 * Sets up the title buttons and reloads data on every resume; the click listener is created
	 * once and reused.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (m_ButtonListener == null)
		{
			m_ButtonListener = new ButtonClickListener();
		}
		
		this.setLeftButtonOfTitle(R.drawable.titlebar_btn_left_back_bg, m_ButtonListener);
		this.setRightButtonOfTitle(R.drawable.titlebar_btn_right_upload_bg, m_ButtonListener);

		loadData();
	}

	protected void initCtrls()
	{
		super.initCtrls();

		m_ListView = (ListView) findViewById(R.id.list_ctrl);

		TextView emptyView = (TextView) findViewById(R.id.list_tip_when_empty);
		m_ListView.setEmptyView(emptyView);

		// The context menu stores the file id rather than the position, so onContextItemSelected
		// can find the row again even if the list changed in between.
		m_ListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) 
			{
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				FileInfo3 fitem = (FileInfo3) m_ListView.getAdapter().getItem(info.position);
				mContextFileId = fitem.getId();
				String file_name = fitem.getName();

				View view = ((LayoutInflater) MyVideoActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.context_menu_title, null);
				TextView head_title = (TextView) view.findViewById(R.id.context_menu_title_text);
				head_title.setText(file_name);
				menu.setHeaderView(view);

				File tmpF = new File(m_CurrentStorageFolder, fitem.getName());
				// Re-download and delete-local are offered only when a local copy exists and is
				// not a directory.
				if (tmpF.exists() && !tmpF.isDirectory())
				{
					// 增加 重新下载 选项
					menu.add(Menu.NONE, MENU_ID_RE_DOWNLOAD, Menu.NONE,
							R.string.menu_list_redownload_file);
					// 增加 删除已下载的文件 选项
					menu.add(Menu.NONE, MENU_ID_DELETE_LOCAL, Menu.NONE,
							R.string.menu_list_delete_downloaded);
				}
				if ((fitem.getProp() & 1) == 1)
				{
					// 增加 删除文件 选项
					menu.add(Menu.NONE, MENU_ID_DELETE_BOTH, Menu.NONE,
							R.string.menu_list_delete_folder);
				}
				else
				{
					// 增加 删除文件 选项
					menu.add(Menu.NONE, MENU_ID_DELETE_BOTH, Menu.NONE,
							R.string.menu_list_delete_both_file);
				}
			}

		});

		m_ListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> listview, View view,
					int position, long id)
			{
				// Clicking a folder pushes it onto the folder stack, moves the local folder one
				// level down, and reloads the list.
				FileInfo3 fInfo = (FileInfo3) listview.getAdapter().getItem(
						position);
				int prop = fInfo.getProp();
				// 判断是不是文件夹，如果是，则更新列表，否则，下载文件。
				if ((prop & 1) == 1)
				{
					// 把进入的文件夹放入堆栈中，如果有需要可以在用于文件夹导航
					m_FolderStack.add(fInfo);
					// 修改当前存储文件夹
					m_CurrentStorageFolder = new File(m_CurrentStorageFolder, fInfo
                            .getName());
					loadData();
				}
				else
				{
					ImageView down_ok = (ImageView)view.findViewById(R.id.file_icon_download_ok);
					// The flag icon is visible for both downloaded and in-progress rows, so a
					// click on either kind goes to openFile.
					if(down_ok.getVisibility() == View.VISIBLE)
					{
						openFile(position);
					}
					else
					{
						int task_id = position;

						Bundle task_data = new Bundle();
						task_data.putBoolean("is_download", true);
						task_data.putInt("task_id", task_id);
						task_data.putLong("file_size", fInfo.getSize());

						String parent_id = fInfo.getParentId();
						String file_id = fInfo.getId();
						String file_name = fInfo.getName();
						long file_size = fInfo.getSize();
						File targetFile = new File(m_CurrentStorageFolder, file_name);
						String target_path = targetFile.getPath();
						String type = FileUtil.getMIMEType(targetFile);

						// Audio opens directly, except WMA: "audio/mpeg" goes to openFile, while
						// "audio/x-ms-wma" falls through to the download branch.
						if(type.startsWith("audio") && !type.startsWith("audio/x-ms-wma"))
						{
							openFile(position);
						}
						else if (isInside(mApp.getStorageFolder(), targetFile))
						{
							// Runs only when the target resolves inside the storage root;
							// otherwise the click does nothing.
							downloadFile(file_id, parent_id, target_path, file_size, CONST.FOLDER_TYPE.VIDEO.ordinal());
							showAnimation((view.getLeft() + view.getRight()) / 2, (view.getTop() + view.getBottom())/2);

							// Flags the row at once, so it shows the in-progress icon before
							// DownLoadStatesThread runs again.
							mDownLoadStates.set(position, true);    
							VideoAdapter adapter = (VideoAdapter)m_ListView.getAdapter();
				    		adapter.notifyDataSetChanged();	
						}
					}
				}
			}
		});

		// An idle scroll hands the visible range to the adapter and resumes the worker; any other
		// scroll state pauses it.
		m_ListView.setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				VideoAdapter adapter = (VideoAdapter) view.getAdapter();

				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
				{
					adapter.update(view.getFirstVisiblePosition(), view
							.getLastVisiblePosition());
				}
				else
				{
					adapter.setScrollState(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
			}

		});

	}
	

	/**
	 * The panel and its listener are created once; the items are rebuilt on every open so the task
	 * counts are current. A count of 0 shows no badge, and 3 shows "3".
	 */
	public void openPopupMenu()
	{
		if (mPopupMenu == null)
		{
			mPopupMenu = new PopupMenuPanel(mContext, "请选择",
					new OnMenuItemSelectedListener()
					{
						@Override
						public void OnMenuItemSelected(int menu_id)
						{
							switch (menu_id)
							{
							case MENU_ID_OPTIONS_UPLOAD:

								mobclickAgentEvent("UPLOAD");
								openChoosePanelAndUpload();
								break;
							case MENU_ID_OPTIONS_RECORD_VIDEO_UPLOAD:
							{
								mobclickAgentEvent("VIDEO_UPLOAD");
								startupCamera();
								break;
							}
							case MENU_ID_OPTIONS_REFRESH:

								mobclickAgentEvent("REFRESH");
								refresh();
								break;
							case MENU_ID_OPTIONS_NEW_FOLDER:

								mobclickAgentEvent("NEW_FOLDER");
								makeNewDir();

								break;
							case MENU_ID_OPTIONS_UPLOAD_HISTORY:
							{
								Intent intent = new Intent(MyVideoActivity.this,
										 UploadActivity.class);
								MyVideoActivity.this.startActivity(intent);
							}
								break;
							case MENU_ID_OPTIONS_DOWNLOAD_HISTORY:
							{
								Intent intent = new Intent(MyVideoActivity.this,
										 DownloadActivity.class);
								MyVideoActivity.this.startActivity(intent);
							}
								break;
							default:
								break;
							}
						}
					});
		}
		else
		{
			mPopupMenu.clearAll();
		}
		int uploadCount = mApp.getUploadTaskCount();
		int downloadCount = mApp.getDownloadTaskCount();
		mPopupMenu.addMenuItem("上传视频", R.drawable.menu_item_upload_video, 
				MENU_ID_OPTIONS_UPLOAD);
		mPopupMenu.addMenuItem("录像上传", R.drawable.menu_item_videorecording_upload, 
				MENU_ID_OPTIONS_RECORD_VIDEO_UPLOAD);
		mPopupMenu.addMenuItem("创建文件夹", R.drawable.menu_item_make_folder,
				MENU_ID_OPTIONS_NEW_FOLDER);
		mPopupMenu.addMenuItem(
				getString(R.string.tab_upload),
				R.drawable.menu_item_upload,
				MENU_ID_OPTIONS_UPLOAD_HISTORY,
				uploadCount == 0 ? null : ("" + uploadCount));
		mPopupMenu.addMenuItem(
				getString(R.string.tab_download),
				R.drawable.menu_item_download,
				MENU_ID_OPTIONS_DOWNLOAD_HISTORY,
				downloadCount == 0 ? null : ("" + downloadCount));
		mPopupMenu.addMenuItem("刷新", R.drawable.menu_item_refresh,
				MENU_ID_OPTIONS_REFRESH);

		View parent = this.findViewById(R.id.main_container);
		mPopupMenu.show(parent);
	}

	/**
	 * Looks the row up again by mContextFileId. If the file has left the list, the selection is
	 * consumed and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// 取出数据
		int position = positionOf(m_ListView.getAdapter(), mContextFileId);
		if (position < 0) return true;
		FileInfo3 fitem = (FileInfo3) m_ListView.getAdapter().getItem(position);
		String file_id = fitem.getId();

		boolean bRet = true;
		String parent_id;

		switch (item.getItemId())
		{
			case MENU_ID_RE_DOWNLOAD:
			{
				String file_name = fitem.getName();
				File targetFile = new File(m_CurrentStorageFolder, file_name);
				if (!isInside(mApp.getStorageFolder(), targetFile))
				{
					break;
				}
				// Deletes the old copy first and redraws, so the row loses its downloaded icon
				// before the new download starts.
				if (FileUtil.delete(targetFile))
				{
					VideoAdapter adapter = (VideoAdapter)m_ListView.getAdapter();
       		        adapter.notifyDataSetChanged();
				}

				parent_id = fitem.getParentId();
				long file_size = fitem.getSize();
				String target_path = targetFile.getPath();
				downloadFile(file_id, parent_id, target_path, file_size, CONST.FOLDER_TYPE.VIDEO.ordinal());
				
				// Child views are numbered from the first visible row: position 12 with first
				// visible position 10 gives child 2.
				View tmpView = m_ListView.getChildAt(position - m_ListView.getFirstVisiblePosition());
				showAnimation(tmpView.getRight() / 2, (tmpView.getTop() +tmpView.getBottom())/2);

				mDownLoadStates.set(position, true);    
				VideoAdapter adapter = (VideoAdapter)m_ListView.getAdapter();
	    		adapter.notifyDataSetChanged();	
				break;
			}
			case MENU_ID_DELETE_BOTH:
			{
				// 删除官网文件
				try
				{
					// The position is passed as the request code. MSG_ID_DELETE_FINISH removes the item
					// by the file id it carries.
					mCaller.delete(position, file_id, 0);
				}
				catch (RemoteException re)
				{
					Log.e(TAG, "mCaller.delete RemoteException", re);
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getMessage(), e);
				}

				break;
			}
			case MENU_ID_DELETE_LOCAL:
			{
				// 删除本地文件
				File tmpF = new File(m_CurrentStorageFolder, fitem.getName());
				// The local copy is deleted only when it resolves inside the storage root;
				// otherwise the failure toast is shown.
				if (isInside(mApp.getStorageFolder(), tmpF) && FileUtil.delete(tmpF))
				{
					mDownLoadStates.set(position, false);    
					VideoAdapter adapter = (VideoAdapter)m_ListView.getAdapter();
		        	adapter.notifyDataSetChanged();	
		        	
					Toast.makeText(mContext, R.string.delete_local_file_success,
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mContext, R.string.delete_file_failed,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
			{
				bRet = false;
				break;
			}
		}
		return bRet;
	}

	/**
	 * Reports the chosen popup item to analytics under the "Video_Menu_Item" event.
	 */
	private void mobclickAgentEvent(String arg)
	{
		MobclickAgent.onEvent(this, "Video_Menu_Item", arg);
	}

	/**
	 * On success it replaces mDatas and installs a fresh VideoAdapter. On a null or failed
	 * response the previous adapter stays in place and only the empty-view text changes.
	 */
	protected void fillData(ListResponse response)
	{
		TextView emptyView = (TextView) findViewById(R.id.list_tip_when_empty);
		int retCode = -1;
		if (response != null
				&& (retCode = response.getError().getCode()) == 0)
		{
			Log.i(TAG,"File Count: " + response.getFileListCount() + " in "
					+ response.getFile().getName());

			// Sorts with an op-time and video-MIME comparator instead of the default op-time order
			// used in recombineData.
			mDatas = recombineData(response, new FileInfoComparator.OpTimeAndMIMETypeComparator("video"));
			if (mDatas.size() == 0)
				emptyView.setText(R.string.empty_list_prompt);	
			else
				emptyView.setText(R.string.loading_list_prompt);

			VideoAdapter adapter = new VideoAdapter(this, mDatas,
					R.layout.fileinfo_list_item);
			m_ListView.setAdapter(adapter);
		}
		else
		{
			Log.i(TAG,"Get File List Error: " + retCode);
			emptyView.setText(R.string.load_list_error_prompt);

			// With a network the error is a short toast. Without one, DIALOG_ID_NO_NETWORK is shown.
			boolean has_network = NetworkUtil.getNetWorkStatus(
					this, false, -1);
			if (has_network)
			{
				Toast.makeText(this,
						R.string.dialog_get_sub_list_error_title,
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				showMyDialog(DIALOG_ID_NO_NETWORK, null);
			}
		}

		// 消除进度条
		((MasterActivity) this.getParent()).hideLoadProgress("Video");
	}

	/**
	 * Also rebuilds mDownLoadStates with one false per file. Sorting after that cannot misalign
	 * the flags, because every flag is still false.
	 */
	private List<FileInfo3> recombineData(ListResponse response,
			Comparator<FileInfo3> comparator)
	{
		List<FileInfo3> datas = new ArrayList<FileInfo3>();
		
		mDownLoadStates = new ArrayList<Boolean>();
		
		for(int i = 0 ; i < response.getFileListCount(); i ++)
		{
			FileInfo3 fitem = response.getFileList(i);
			datas.add(fitem);
			
			mDownLoadStates.add(false); 
		}

		// A null comparator falls back to plain op-time order.
		if (comparator == null)
			Collections.sort(datas, new FileInfoComparator.OpTimeComparator());
		else
			Collections.sort(datas, comparator);

		return datas;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// mIsNeedReLoadData is cleared before any result is handled; only RESULT_OK from the
		// camera or picker starts an upload.
		super.onActivityResult(requestCode, resultCode, data);

		// 默认不重新加载数据
		mIsNeedReLoadData = false;

		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case ACTIVITY_CODE_START_CAMERA:
					uploadVideo(data);
					break;
				case ACTIVITY_CODE_CHOOSE_FILE:
					uploadFile(data);
					break;
				default:
				break;
			}
		}
	}

	/**
	 * Only the DOWNLOAD_FINISH action triggers a redraw, which lets getView recheck local file
	 * sizes. The null check covers broadcasts that arrive before the first list.
	 */
	protected void onDataSetChanged(String action)
	{
		super.onDataSetChanged(action);
	
		if("tpan.intent.action.DOWNLOAD_FINISH".equals(action) && m_ListView.getAdapter() != null)
		{
			VideoAdapter adapter = (VideoAdapter)m_ListView.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}
		
	/**
	 * Uses the returned data string as a file path, and uploads only a file that exists and is not
	 * empty.
	 */
	private void uploadVideo(Intent data)
	{
		File targetFile = null;
		if (data != null && data.getData() != null)
		{
			targetFile = new File(data.getDataString());
		}
		if (targetFile != null && targetFile.exists()
				&& targetFile.length() > 0)
		{
			ArrayList<String> tempList = new ArrayList<String>(1);
			tempList.add(targetFile.getAbsolutePath());
			uploadFiles(tempList);
		}
	}

	/**
	 * Reads the picker's "paths" list and keeps it in mUploadingFileArray before uploading.
	 */
	private  void uploadFile(Intent data)
	{
		if (data != null)
		{
			mUploadingFileArray = data.getStringArrayListExtra("paths");
			uploadFiles(mUploadingFileArray);
		}
	}
	
	/**
	 * Created in onCreate without an explicit Looper, so it runs on the UI thread; CallBackImpl
	 * reports the service results through it.
	 */
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case CBMSG.MSG_ID_LIST_FINISH:
				{
					// 处理GetList回调
					Bundle bundle = msg.peekData();
					byte[] data = bundle.getByteArray("data");
	
					try
					{
						ListResponse response = ListResponse.parseFrom(data);
						fillData(response);
						
						// Started only after fillData succeeds, so mDatas and mDownLoadStates
						// already hold the new list when the scan reads them.
						DownLoadStatesThread downLoadStates= new DownLoadStatesThread();
						downLoadStates.start();
					}
					catch (InvalidProtocolBufferException ipbe)
					{
						Log.w(TAG,
								"Appsvr.ListResponse.parseFrom InvalidProtocolBufferException",
								ipbe);
						// A parse failure follows the same error path as a failed response: error
						// text, then a toast or the no-network dialog.
						fillData(null);
					}
					catch (Exception e)
					{
						Log.w(TAG, "Appsvr.ListResponse.parseFrom Exception", e);
						fillData(null);
					}
	
					break;
				}
				case CBMSG.MSG_ID_DELETE_FINISH:
				{
	
					Bundle bundle = msg.peekData();
					int ret_code = bundle.getInt("error_code");
					// The row is the one holding the file id the result names. Rows may have
					// moved or gone since the request (a new folder, a reload, another delete).
					int position = positionOf(m_ListView.getAdapter(), bundle.getString("file_id"));
					if (ret_code != 0)
					{
						Toast.makeText(mContext, R.string.delete_file_failed,
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						VideoAdapter adapter = (VideoAdapter) m_ListView
								.getAdapter();
						// A negative position means the row is already gone; the success toast is
						// still shown.
						if (position >= 0)
						{
							FileInfo3 fitem = adapter.removeItem(position);
		
							File tmpF = new File(m_CurrentStorageFolder, fitem
									.getName());
							// The matching local copy is removed too, but only when it resolves
							// inside the storage root.
							if (isInside(mApp.getStorageFolder(), tmpF))
							{
								FileUtil.delete(tmpF);
							}
						}
	
						Toast.makeText(mContext,
								R.string.delete_tpan_file_success,
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case CBMSG.MSG_ID_REFRESH:
				{
					VideoAdapter adapter = (VideoAdapter) m_ListView.getAdapter();
					adapter.notifyDataSetChanged();
				}
					break;
				case CBMSG.MSG_ID_MKDIR_FINISH:
				{
					Bundle bundle = msg.peekData();
					int ret_code = bundle.getInt("error_code");
					byte[] response_data = bundle.getByteArray("data");
					MkDirResponse response = null;
	
					try
					{
						response = MkDirResponse.parseFrom(response_data);
					}
					catch (InvalidProtocolBufferException e)
					{
						Log.e(TAG, e.getMessage(), e);
					}
	
					// The parsed response is read only when the result code is 0.
					if (ret_code == 0)
					{
						FileInfo3 fitem = response.getFile();
						// 添加到列表中
						VideoAdapter adapter = (VideoAdapter) m_ListView
								.getAdapter();
						// A new folder goes to the top of the list, and the list scrolls there so
						// it is visible.
						adapter.insertItem(0, fitem);
						m_ListView.setSelection(0);
					}
					else
					{
						String format = getString(R.string.mkdir_failed);
						// Builds the failure message from the mkdir_failed format and the returned
						// result code.
						String prompt = String.format(format, ret_code);
	
						Toast.makeText(MyVideoActivity.this, prompt,
								Toast.LENGTH_LONG).show();
					}
					break;
				}
				default:
					break;
			}
		}
	}
	
    /**
     * Opens the camera with "iscapture" false; its result comes back as ACTIVITY_CODE_START_CAMERA
     * and goes to uploadVideo.
     */
    protected void startupCamera()
    {
        Log.d(TAG, getClass().getName() + ".startupCamera");
        
        try
        {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("iscapture", false);
            this.startActivityForResult(intent, ACTIVITY_CODE_START_CAMERA);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Turn On Camera Failure", e);
        }
    }
    /**
     * Opens the gallery limited to videos; its result comes back as ACTIVITY_CODE_CHOOSE_FILE and
     * goes to uploadFile.
     */
    private void openChoosePanelAndUpload()
    {
    	Intent i = new Intent(this, GalleryPicker.class);
		i.putExtra("inclusion", GalleryPicker.INCLUDE_VIDEOS);
		this.startActivityForResult(i, ACTIVITY_CODE_CHOOSE_FILE);
    }
    
    /**
     * Compares canonical paths after adding a trailing separator to the base. With base "/s/tpan",
     * "/s/tpan2/x" fails, and so does "/s/tpan/../x", which resolves to "/s/x". The base itself
     * also fails, because "/s/tpan" does not start with "/s/tpan/". An IOException counts as
     * outside.
     */
    private boolean isInside(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator))
            {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e)
        {
            Log.w(TAG, "Resolve path failed: " + file.getPath(), e);
            return false;
        }
    }

    /**
     * Opens the transfer database once and keeps only its download adapter; later calls return at
     * once.
     */
    private void openDBHelper()
    {
        if (mDownDbHelper == null)
        {
            TransferDBHelper transfer = TransferDBHelper.Instance( this );
            transfer.open(true);
            mDownDbHelper = transfer.DownloadAdapter();           
        }
    }
}
