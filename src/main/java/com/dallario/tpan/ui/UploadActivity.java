/*
 * Shows upload records in a list with two sections. KEY_UPLOADING holds pending and running
 * uploads, and KEY_HISTORY holds finished and failed ones. Each resume starts a LoadDataTask that
 * reads the transfer database on a background thread. It sorts the records by id, adds each one to
 * a section on the UI thread, attaches the sectioned adapter, then registers a callback with the
 * transfer service. MyHandler turns that callback's start, progress and finish messages into moves
 * between the sections. The tap and finish logic reads positions by assuming KEY_UPLOADING comes
 * first, and onPause unregisters the callback and clears the list.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.bookreader.BookReaderActivity;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.adapter.UploadHistoryAdapter;
import com.dallario.tpan.db.model.HistoryItem;
import com.dallario.tpan.db.model.UploadHistory;
import com.dallario.tpan.imageviewer.ViewLocalPictureAcitvity;
import com.dallario.tpan.musicplayer.FileInfoSource;
import com.dallario.tpan.musicplayer.MusicPlayerPopup;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ITransfer;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.ui.ctrl.HistoryAdapter;
import com.dallario.tpan.ui.ctrl.PopupMenuPanel;
import com.dallario.tpan.ui.ctrl.SeparatedListAdapter;
import com.dallario.tpan.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UploadActivity extends BaseActivity {

	private static final String TAG = "TpanApp.UploadActivity";

	/**
	 * Menu id that the popup listener checks to recognise the clear-history item.
	 */
	private static final int MENU_ID_OPTIONS_CLEAR = 4865;

	private ListView mUploadListView;
	private SeparatedListAdapter mListAdapter;
	private PopupMenuPanel mPopupMenu;
	private Context mContext;
	private MusicPlayerPopup mMusicPlayerPopup;
	private FileInfoSource mFileInfoSource;

	/**
	 * Set from string resources in onCreate; each string serves as a section's header caption and
	 * as its lookup key in every SeparatedListAdapter call.
	 */
	private String KEY_UPLOADING = "";
	private String KEY_HISTORY = "";

	private TpanApplication mApp;
	private ITransfer mTransfer;
	private ICallBack mCallBack;
	/**
	 * Set lazily by openDBHelper on the first load's background thread and reused by every later
	 * load.
	 */
	private UploadHistoryAdapter mUploadDbHelper;

	/**
	 * Index within KEY_UPLOADING of the row whose cancel was last requested, read by the -2 finish
	 * case in MyHandler. It holds one value only, so a second cancel before the first result
	 * overwrites it.
	 */
	private int mRemovedPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_upload);

		mContext = getApplicationContext();
		KEY_UPLOADING = getString(R.string.upload_record_uploading_now);
		KEY_HISTORY = getString(R.string.upload_record_upload_just_now);
		initCtrls();
	}

	@Override
	protected void initCtrls() {
		super.initCtrls();
		// Created once here; onKeyDown closes it on back before the activity handles the key.
		mMusicPlayerPopup = new MusicPlayerPopup(this, null);
		LinearLayout emptyView = (LinearLayout) findViewById(R.id.upload_act_comic_view);

		mUploadListView = (ListView) findViewById(R.id.upload_listView);
		// The empty view appears whenever the adapter has no rows, such as after onPause clears
		// it.
		mUploadListView.setEmptyView(emptyView);

		mUploadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UploadHistory item = null;
				try {
					// A row whose item isn't an UploadHistory fails the cast, and the tap is then
					// ignored.
					item = (UploadHistory) parent.getAdapter().getItem(position);
				} catch (ClassCastException e) {
					Log.e(TAG, "find ClassCastException", e);
					return;
				}
				String path = item.getPath();
				int state = item.getState();

				// 2: upload finished, -1: upload failed
				if (state == 2) {
					File tmpFile = new File(path);
					if (tmpFile.exists()) {
						// Audio plays in the popup over the playlist built by recombineData; any
						// other type goes to openFile.
						if (FileUtil.getMIMEType(tmpFile).startsWith("audio")) {
							List<File> mDatas = recombineData(parent);

							mFileInfoSource = new FileInfoSource(UploadActivity.this, mDatas, 0);
							mFileInfoSource.setFile(new File(tmpFile.getParent()));

							SeparatedListAdapter sepAdapter = (SeparatedListAdapter) parent.getAdapter();
							if (sepAdapter == null) {
								// Converts the list position into an index within the KEY_HISTORY
								// section, because the KEY_UPLOADING header, the KEY_UPLOADING items and the KEY_HISTORY
								// header come before it. For example, with 3 uploading items,
								// position 6 gives play index 1.
								mFileInfoSource.refreshPlayIndex(position - 2);
							} else {
								int uploadingItemCount = sepAdapter.getItemCount(KEY_UPLOADING);
								mFileInfoSource.refreshPlayIndex(position - 2 - uploadingItemCount);
							}

							mMusicPlayerPopup.setFileInfoSource(mFileInfoSource);
							mMusicPlayerPopup.showPopupWindow();
						} else {
							openFile(tmpFile);
						}
					} else {
						Toast.makeText(UploadActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
					}
				} else if (state == -1) {
					// Codes 2002, -3 and -4 are not retried, so a tap on such a failed item does
					// nothing.
					if (couldReUpload(item.getErrorCode())) {
						SeparatedListAdapter sa = (SeparatedListAdapter) parent.getAdapter();
						int itemcount = sa.getItemCount(KEY_UPLOADING);
						// Same position-to-index arithmetic as the audio branch. The item then
						// moves to the end of KEY_UPLOADING as pending before the re-upload is requested.
						sa.removeItemFromSection(KEY_HISTORY, position - 2 - itemcount);

						// State 1 is pending, so the row moves to the uploading section before the
						// broadcast is sent.
						item.setState(1);
						sa.addItemToSection(KEY_UPLOADING, item);

						sa.notifyDataSetChanged();
						reUploadFile(item);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		setTitle(R.string.upload_record_title);
		hideLeftButtonOfTitle();
		hideRightButtonOfTitle();

		if (mUploadListView == null) {
			mUploadListView = (ListView) findViewById(R.id.upload_listView);
		}

		// Every resume loads again, and the task replaces mListAdapter, so the list is rebuilt
		// from the database instead of kept from the last visit.
		LoadDataTask task = new LoadDataTask(this);
		task.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// mTransfer stays null until the first load finishes, and the list has no adapter if
			// the only load returned -1; either case throws here and is logged, which also skips
			// clear().
			mTransfer.unregisterObserver();
			SeparatedListAdapter adapter = (SeparatedListAdapter) mUploadListView.getAdapter();
			adapter.clear();
		} catch (Exception e) {
			Log.w(TAG, "mTransfer.unregisterObserver Exception", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item so the system menu has content and onMenuOpened is reached; the real menu
		// is mPopupMenu.
		menu.add("none");
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The popup and its one item are built on the first open only and reused afterwards.
		if (mPopupMenu == null) {
			mPopupMenu = new PopupMenuPanel(mContext, getString(R.string.record_popup_dialog_menu_title),
					new PopupMenuPanel.OnMenuItemSelectedListener() {
						public void OnMenuItemSelected(int menu_id) {
							switch (menu_id) {
							case MENU_ID_OPTIONS_CLEAR: {
								TransferDBHelper mTransferDBHelper = TransferDBHelper.Instance(mContext);
								UploadHistoryAdapter uploadDbHelper = mTransferDBHelper.UploadAdapter();
								// Database records are cleared first, then the history rows. If no
								// uploading rows remain, the whole adapter is cleared so the empty
								// view shows.
								uploadDbHelper.clearUploadHistory();
								if (null != mListAdapter) {
									mListAdapter.clearSection(KEY_HISTORY);
									if( mListAdapter.getAllItemCount() == 0 ){
										mListAdapter.clear();
									}
									mListAdapter.notifyDataSetChanged();

								}
								break;
							}
							}
						}
					});

			mPopupMenu.addMenuItem(getString(R.string.upload_record_clear_upload_data_record), R.drawable.menu_item_clear_history,
					MENU_ID_OPTIONS_CLEAR);
		}

		View parent = findViewById(R.id.act_upload_view);
		mPopupMenu.show(parent);
		// Returning false keeps the system menu hidden, so only mPopupMenu appears.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mMusicPlayerPopup != null && mMusicPlayerPopup.isShowing()) {
				mMusicPlayerPopup.closePopupWindow();
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Builds the popup playlist from the KEY_HISTORY rows in section order, starting at index 0.
	 * The total count includes both headers, so every history index is covered. For example, 3
	 * uploading and 4 history rows give a count of 9, i runs from 0 to 7, and only indices 0 to 3
	 * add a file.
	 */
	private List<File> recombineData(AdapterView<?> parent) {
		List<File> datas = new ArrayList<File>();

		// Only indices inside the KEY_HISTORY section add a file. The outer bound just caps how many
		// indices are tried.
		for (int i = 0; i < parent.getAdapter().getCount() - 1; i++) {
			try {
				SeparatedListAdapter sepAdapter = (SeparatedListAdapter) parent.getAdapter();
				if( sepAdapter == null ) return datas;
				SeparatedListAdapter.Section historySec = sepAdapter.getSection(KEY_HISTORY);
				if( historySec == null ) continue;
				if (historySec.adapter != null && i <= historySec.adapter.getCount() -1  ){
					HistoryItem item = (HistoryItem) historySec.adapter.getItem(i);
					File f = new File(item.getPath());
					datas.add(f);
				}
			} catch (ClassCastException e) {
				Log.e(TAG, "find ClassCastException", e);
			}
		}
		return datas;
	}

	private void registerTransferObserver() {

		// mCallBack is created only once, so each reload registers the same callback and handler
		// again.
		mApp = (TpanApplication) getApplication();
		mTransfer = mApp.getTransfer();

		if (mCallBack == null) {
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
		// Only the first call opens the database; later loads reuse mUploadDbHelper.
		if (mUploadDbHelper == null) {
			TransferDBHelper mTransferDBHelper = TransferDBHelper.Instance(this);
			mTransferDBHelper.open(true);
			mUploadDbHelper = mTransferDBHelper.UploadAdapter();
		}
	}

	private SeparatedListAdapter newSeparatedListAdapter() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(mContext) {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent, int itemCount) {
				// A recycled header view is reused, and a new one is inflated only when none is
				// given.
				LinearLayout result = (LinearLayout) convertView;
				if (convertView == null) {
					result = (LinearLayout) getLayoutInflater().inflate(R.layout.fileinfo_list_header, null);
				}

				TextView v = (TextView) result.findViewById(R.id.demoheader_title);
				if (caption != null) {
					v.setText(caption);
				} else {
					v.setVisibility(View.GONE);
				}

				// Visibility is decided last by itemCount: an empty section hides its title, and a
				// non-empty one shows it whatever the caption branch did.
				if (itemCount == 0) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
				}
				return result;
			}
		};
		return adapter;
	}

	private HistoryAdapter newAdapter() {
		// Both sections use this adapter type. The listener disables the clicked view so it can't
		// fire twice, records the row's position, and asks the service to cancel that task id.
		HistoryAdapter adapter = new HistoryAdapter(this, //
				new View.OnClickListener() {
					public void onClick(View v) {
						v.setEnabled(false);
						HistoryAdapter.ItemTag tag = (HistoryAdapter.ItemTag) v.getTag();
						// Remembered so the -2 result in MyHandler knows which KEY_UPLOADING row to remove.
						mRemovedPosition = tag.getPosition();
						try {
							mTransfer.cancel_upload(tag.getId());
						} catch (RemoteException re) {
							Log.w(TAG, "cancel_upload RemoteException", re);
						} catch (Exception e) {
							Log.w(TAG, "cancel_upload Exception", e);
						}
					}
				});
		return adapter;
	}

	private void openFile(File f) {
		if (!f.exists()) {
			final String not_found_fmt = getString(R.string.special_file_not_found);
			String tip = String.format(not_found_fmt, f.getAbsolutePath());
			Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = null;
			String type = FileUtil.getMIMEType(f);
			// Text and images open in the app's own viewers with the path as an extra. Audio and
			// all other types go to ACTION_VIEW with the file's MIME type.
			if (type.startsWith("text")) {
				intent = new Intent(this, BookReaderActivity.class);
				intent.putExtra("path", f.getAbsolutePath());
			} else if (type.startsWith("image")) {
				intent = new Intent(this, ViewLocalPictureAcitvity.class);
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
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				intent.setDataAndType(Uri.fromFile(f), "*/*");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e2) {
					Log.w(TAG, "no activity opens " + f, e2);
				}
			}
		}
	}

	/**
	 * Packs the task row id, parent id and a one-element path list into a bundle, and sends it as
	 * an ordered broadcast with the re-upload action.
	 */
	private void reUploadFile(UploadHistory item) {
		Bundle bundle = new Bundle();
		bundle.putInt("tpan.intent.extra.row_id", item.getTaskId());
		bundle.putString("tpan.intent.extra.parent_id", item.getParentId());

		ArrayList<String> paths = new ArrayList<String>();
		paths.add(item.getPath());
		bundle.putStringArrayList("tpan.intent.extra.paths", paths);

		Intent intent = new Intent();
		intent.setAction("tpan.intent.action.RE_UPLOAD_FILES");
		intent.putExtra("tpan.intent.extra.bundle", bundle);
		sendOrderedBroadcast(intent, null);

	}

	/**
	 * Returns false for exactly three codes; any other code, 0 included, allows a retry. It is
	 * called only for items in state -1.
	 */
	private boolean couldReUpload(int error_code) {
		boolean result = true;
		if (error_code == 2002 || error_code == -3 || error_code == -4) {
			result = false;
		}
		return result;
	}

	/**
	 * Orders records by ascending id, compared by branches instead of subtraction. For example,
	 * ids 3 and 7 give -1, so 3 comes first.
	 */
	private class MyComparator implements Comparator<UploadHistory> {
		public int compare(UploadHistory arg0, UploadHistory arg1) {
			int id0 = arg0.getId();
			int id1 = arg1.getId();
			return (id0 > id1) ? 1 : (id0 < id1) ? -1 : 0;
		}
	}

	/**
	 * The constructor runs on the UI thread in onResume. doInBackground reads the database,
	 * onProgressUpdate sorts each record into a section on the UI thread, and onPostExecute
	 * attaches the result.
	 */
	private class LoadDataTask extends AsyncTask<Void, Object, Integer> {

		private Context mContext;
		private HistoryAdapter mUploadingAdapter;
		private HistoryAdapter mHistoryAdapter;

		public LoadDataTask(Context c) {
			mContext = c;
			mUploadingAdapter = newAdapter();
			mHistoryAdapter = newAdapter();
			// Replaces the activity-wide adapter on every load. KEY_UPLOADING must be added before KEY_HISTORY for
			// the position arithmetic elsewhere to hold.
			mListAdapter = newSeparatedListAdapter();
			mListAdapter.addSection(KEY_UPLOADING, mUploadingAdapter);
			mListAdapter.addSection(KEY_HISTORY, mHistoryAdapter);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// On -1 (no records), the new adapter is never set on the list, so the empty view
			// stays.
			if (result == 0) {
				mHistoryAdapter.reSortDatas(true);
				mUploadListView.setAdapter(mListAdapter);
			} else {
				if (mListAdapter != null)
					mListAdapter.clear();
			}

			// Registered in both cases, so service callbacks arrive even when the database held
			// nothing.
			registerTransferObserver();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			UploadHistory uh = (UploadHistory) values[0];
			int state = uh.getState();
			// 1: pending, 0: uploading
			if (state == 1 || state == 0) {
				if (mUploadingAdapter == null)
					mUploadingAdapter = newAdapter();
				mUploadingAdapter.addItem(uh);
			} else {
				if (mHistoryAdapter == null)
					mHistoryAdapter = newAdapter();
				mHistoryAdapter.addItem(uh);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {

			openDBHelper();
			List<UploadHistory> list = mUploadDbHelper.fetchAll();
			// An empty table ends the task early with -1.
			if (list.size() == 0) {
				return -1;
			}
			// Ascending ids make each section keep database order; the finish handler treats the
			// head of KEY_UPLOADING as the upload that just ended.
			Collections.sort(list, new MyComparator());
			for (UploadHistory uh : list) {
				publishProgress(uh);
			}

			return 0;
		}
	}

	/**
	 * Created on the UI thread in registerTransferObserver, so its messages run on the main looper
	 * and may update views directly.
	 */
	private class MyHandler extends Handler {
		private ProgressBar mProgressBar;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// upload item finished
			case CallBackImpl.CBMSG.MSG_ID_UPLOAD_FINISH: {
				// Cleared so the next progress message looks up the bar of the new head row.
				mProgressBar = null;
				Bundle data = msg.getData();
				int error_code = data.getInt("error_code");
				if (error_code == 0) {
					// Assumes the finished upload is the head of KEY_UPLOADING. It moves to the top of KEY_HISTORY
					// as finished.
					HistoryItem historyItem = mListAdapter.removeItemFromSection(KEY_UPLOADING, 0);
					if (historyItem == null)
						break;
					historyItem.setState(2);
					mListAdapter.insertItemToSection(KEY_HISTORY, 0, historyItem);
				} else if (error_code == -2) {
					// A -2 result removes the cancelled row at mRemovedPosition and adds nothing
					// to history.
					mListAdapter.removeItemFromSection(KEY_UPLOADING, mRemovedPosition);
				} else {
					// Any other error moves the head of KEY_UPLOADING into history as failed, keeping its
					// code so a tap can offer a retry.
					HistoryItem historyItem = mListAdapter.removeItemFromSection(KEY_UPLOADING, 0);
					if (historyItem == null)
						break;
					historyItem.setState(-1);
					historyItem.setErrorCode(error_code);
					mListAdapter.insertItemToSection(KEY_HISTORY, 0, historyItem);
				}

				// One refresh covers all three branches; the early breaks on a null item skip it.
				mListAdapter.notifyDataSetChanged();
				break;
			}
			// upload item progress
			case CallBackImpl.CBMSG.MSG_ID_UPLOAD_PROGRESS: {
				long upload_size = msg.peekData().getLong("uploaded_size");

				// Progress is drawn only while the list is scrolled to the top. Child 1 is then
				// the first uploading row, right below its header.
				int position = mUploadListView.getFirstVisiblePosition();
				if (position == 0) {
					View view = mUploadListView.getChildAt(1);
					if (view != null) {
						mProgressBar = (ProgressBar) view.findViewById(R.id.file_download_progressbar);
					}
					if (mProgressBar != null) {
						mProgressBar.setProgress((int)upload_size);
					}
				}
				break;
			}
			// upload item started
			case CallBackImpl.CBMSG.MSG_ID_UPLOAD_START: {

				UploadHistory uhistory = null;
				try {
					// Position 1 is the first KEY_UPLOADING item, directly after its header.
					uhistory = (UploadHistory) mListAdapter.getItem(1);
				} catch (ClassCastException e) {
					Log.e(TAG, "find ClassCastException", e);
					break;
				}
				// State 0 marks the head item as uploading now.
				uhistory.setState(0);
				mListAdapter.notifyDataSetChanged();
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	}
}
