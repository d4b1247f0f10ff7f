/*
 * Lets the user browse external storage or the music library and pick files, handing the chosen
 * paths back to the calling activity as its result. onCreate reads the folder type from the intent
 * and calls loadData, which resets the rows and starts LoadFileTask; the task's onPostExecute
 * fills the shared m_datas list and refreshes the adapter. Every row is a map with img, name,
 * size, path, date and isDir keys, and only file rows also get isChecked. Item clicks either
 * navigate or toggle a file, and m_SelectedCount is compared with m_CurrentFileCount to show or
 * hide the footer and set its select-all label. The footer's upload button returns the checked
 * paths under MULTIPLE_FILEPATHS.
 */
package com.dallario.tpan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.ui.ctrl.FileAdapter;
import com.dallario.tpan.ui.ctrl.FileOption;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileChooser extends Activity{
	private final static String TAG = "TpanApp.FileChooser";
	private Context m_context;
	private List<Map<String, Object>> m_datas;
	private FileAdapter m_fileAdapter;
	private CONST.FOLDER_TYPE m_fillType;
	private ListView m_listView;
	private TextView m_emptyView;
	private TextView m_headTextView;
	/**
	 * Directory being listed; onItemClick and onBackPressed change it before calling loadData.
	 */
	private File m_currentDir;
	/**
	 * Storage root path, compared case-insensitively against the current directory to decide
	 * whether a return row or Back goes up a level or leaves the chooser.
	 */
	private String m_externalPath;
	
	private View m_FooterToolbarView;
	/**
	 * Number of file rows currently checked, reset to zero by loadData and unSelectAll.
	 */
	private int m_SelectedCount = 0;
	/**
	 * Number of checkable (non-directory) rows in the current listing, counted while fillMusic or
	 * fillFile builds m_datas.
	 */
	private int m_CurrentFileCount = 0;
	private Animation mFooterAppear;
	private Animation mFooterDisappear;
	
	LinearLayout mSelectAllLayout;
	ImageView mSelectAllViewIcon;
	TextView mSelectAllViewText;
	LinearLayout mUploadLayout;
	ImageView mUploadViewIcon;
	
    /**
     * Intent extra key under which doMultiUpload returns the checked paths as a string ArrayList.
     */
    public static final String MULTIPLE_FILEPATHS = "paths";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_externalPath = Environment.getExternalStorageDirectory().getPath();
		m_currentDir = Environment.getExternalStorageDirectory();

		setContentView(R.layout.file_chooser_view);
        
        m_context = this;
        
        m_emptyView = (TextView)findViewById(R.id.list_tip_when_empty);
        m_headTextView = (TextView)findViewById(R.id.file_chooser_titlebar_text);
        m_listView = (ListView)findViewById(R.id.file_chooser_listView);
        m_listView.setOnItemClickListener(new myOnItemClickLisener());
     
        m_listView.setEmptyView(m_emptyView);
        
        m_datas = new ArrayList<Map<String, Object>>();
        m_fileAdapter = new FileAdapter(this, m_datas);
        m_listView.setAdapter(m_fileAdapter);
        
        m_FooterToolbarView = findViewById(R.id.file_chooser_toolbar);
        // Android's View marks itself clickable even when the listener passed is null, so taps on
        // the toolbar's background are consumed there instead of reaching the list.
        m_FooterToolbarView.setOnClickListener(null);

        initializeFooterButtons();
				
		if (m_currentDir.canRead()) {
			// The extra is an index into FOLDER_TYPE's declaration order and defaults to 0 when
			// absent.
			Integer type_index = getIntent().getIntExtra("fill_type", 0);
			m_fillType = CONST.FOLDER_TYPE.values()[type_index];

			initHeadText(m_fillType);
			loadData(m_fillType);
		} else {
			// When the storage root can't be read, no load starts and the list only shows this
			// message.
			m_emptyView.setText(R.string.file_chooser_sdcard_cannt_use);
		}
	}
	
	@Override
    protected void onResume() {
	    super.onResume();
	    // Analytics session calls are paired with the activity lifecycle: resume after super,
	    // pause before super.
	    MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
	    MobclickAgent.onPause(this);
	    super.onPause();
	}	
    	
	
	private void initializeFooterButtons() {
		mSelectAllLayout = (LinearLayout) findViewById(R.id.mul_select_all);
		mSelectAllViewIcon = (ImageView) findViewById(R.id.mul_select_all_icon);
		mSelectAllViewText = (TextView) findViewById(R.id.mul_select_all_text);
		
		mUploadLayout = (LinearLayout)findViewById(R.id.mul_select_upload);
		mUploadViewIcon = (ImageView)findViewById(R.id.mul_select_upload_icon);
		
		mSelectAllLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any unchecked file means the button selects everything; when all are checked it
				// clears them instead, and the icon and label flip to offer the opposite action
				// next.
				if (m_SelectedCount < m_CurrentFileCount) {
					selectAll();	
					mSelectAllViewIcon.setImageResource(R.drawable.mul_select_cancel);
					mSelectAllViewText.setText(R.string.file_chooser_unselectall);
				}
				else {
					unSelectAll();
					mSelectAllViewIcon.setImageResource(R.drawable.mul_select_all);
					mSelectAllViewText.setText(R.string.file_chooser_selectall);
				}
			}
			
		});
		
		mUploadLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doMultiUpload();			
			}
		});
	}
	
	private void showFooter() {
		// Covers the case where the first selection also checks every file, for example a listing
		// with a single file, so the button offers unselect at once.
		if(m_SelectedCount == m_CurrentFileCount) {
			mSelectAllViewIcon.setImageResource(R.drawable.mul_select_cancel);
			mSelectAllViewText.setText(R.string.file_chooser_unselectall);			
		}
		m_FooterToolbarView.setVisibility(View.VISIBLE);
		// Both fade animations are loaded lazily on first use and then reused.
		if(mFooterAppear == null) {
			mFooterAppear = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		}
		m_FooterToolbarView.startAnimation(mFooterAppear);
	}
	
	private void hideFooter() {
		// The guard keeps the fade-out from replaying when the footer is already hidden.
		if(m_FooterToolbarView.getVisibility() == View.VISIBLE) {
			m_FooterToolbarView.setVisibility(View.GONE);
			if(mFooterDisappear == null) {
				mFooterDisappear = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			}
			m_FooterToolbarView.startAnimation(mFooterDisappear);
		}
	}

	private void initHeadText(CONST.FOLDER_TYPE type) {
		if(type == CONST.FOLDER_TYPE.MUSIC) {
			m_headTextView.setText(R.string.file_chooser_choose_music);
		}
		else if(type == CONST.FOLDER_TYPE.FILE || type == CONST.FOLDER_TYPE.DOCUMENT){
			m_headTextView.setText(R.string.file_chooser_title);
		}
	}

	private void loadData(CONST.FOLDER_TYPE fillType) {
		// Clearing and resetting the count here happens before the task runs, so a stale selection
		// count never carries into the new directory.
		m_datas.clear();     
        m_SelectedCount = 0;
        
		LoadFileTask load = new LoadFileTask();
		load.execute(fillType);
	}

	private void fillData(CONST.FOLDER_TYPE type) {
		// Recounted from zero on every fill, so the select-all comparison matches only the rows
		// now shown.
		m_CurrentFileCount = 0;
			
		if (type == CONST.FOLDER_TYPE.MUSIC) {
			fillMusic();
		} else if (type == CONST.FOLDER_TYPE.DOCUMENT || type == CONST.FOLDER_TYPE.FILE) {
			fillFile(m_currentDir, type);
		}

	}

	private void fillMusic() {
		List<FileOption> musics = new ArrayList<FileOption>();		
		
		ContentResolver contentResolver = getContentResolver();
		String[] projection = new String[]{
				MediaStore.Audio.AudioColumns.DISPLAY_NAME,
				MediaStore.Audio.AudioColumns.DATA,
				MediaStore.Audio.AudioColumns.SIZE,
				};

		// Results are ordered by the provider's title_key column; a null cursor or zero rows falls
		// through to the no-music message.
		Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, "title_key");
		
		if(cursor != null) {

			int fileNum = cursor.getCount();
			if(fileNum != 0) {				
				cursor.moveToFirst();
				for(int counter = 0; counter < fileNum; counter++) {	
					// The column indexes are looked up again on each row, though they don't change
					// between rows.
					int title_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
					int data_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
					int size_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE);
					// The modified date comes from the file on disk named by the DATA column, not
					// from the media store.
					File musicFile = new File(cursor.getString(data_index));
					musics.add(new FileOption(cursor.getString(title_index), cursor.getLong(size_index),
							cursor.getString(data_index), musicFile.lastModified(), R.drawable.music_icon, false));										
					cursor.moveToNext();
				}	
				// The cursor is closed only on this non-empty path.
				cursor.close();
				
				// first entry leads back out of the chooser
				musics.add(0, new FileOption(this.getResources().getString(R.string.file_chooser_return_music), 
						null, null, null, R.drawable.file_chooser_return_home, true));
				
				// The return row has isDir true, so it gets no isChecked key and isn't counted;
				// onItemClick sees its null path and finishes the activity.
				for(int i = 0; i < musics.size(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("img", musics.get(i).getIconId());
					map.put("name", musics.get(i).getName());
					map.put("size", musics.get(i).getData());
					map.put("isDir", musics.get(i).isDir());
					map.put("path", musics.get(i).getPath());
					map.put("date", musics.get(i).getDate());
					if(!musics.get(i).isDir()) {
						map.put("isChecked", false);
						m_CurrentFileCount++;
					}
					m_datas.add(map);
				}
				return;				
			}
		}	
		m_emptyView.setText(R.string.file_chooser_no_music);
	}


	private void fillFile(File f, CONST.FOLDER_TYPE type) {
		// Directory counts come from list(), which yields null for unreadable folders, so such
		// folders show a count of 0 instead of failing.
		File[] dirs = f.listFiles();
		
		if(dirs.length == 0) {
			m_emptyView.setText(R.string.file_chooser_empty_folder);
		}
		else {
			List<FileOption> dir = new ArrayList<FileOption>();
			List<FileOption> fls = new ArrayList<FileOption>();
			// If any entry throws, the loop stops and the rows collected so far are still sorted
			// and shown.
			try{
				for(File ff: dirs){
					if(ff.canRead()) {
						Long count = 0L;
						if(ff.isDirectory()){
							String[] files = ff.list(); 
							count = files == null ? 0 : (long) files.length;
							dir.add(new FileOption(ff.getName(), count, ff.getAbsolutePath(), ff.lastModified(), R.drawable.folder_icon, true));
						}else{
							fls.add(new FileOption(ff.getName(), ff.length(), ff.getAbsolutePath(), ff.lastModified(), R.drawable.document_icon, false));
						}
					}
				}
			}catch(Exception e){
				Log.e("FileChooser", e.getMessage(), e);
			}
			// Folders and files are sorted separately by FileOption's natural ordering and then
			// joined, so every folder comes before every file.
			Collections.sort(dir);
			Collections.sort(fls);
			dir.addAll(fls);
			// below the storage root the first entry goes to the parent, at the root it leaves the chooser
			if(!(f.getPath().equalsIgnoreCase(m_externalPath))){
				// This row keeps isDir true and carries the parent path, so clicking it reloads
				// the parent through onItemClick's directory branch.
				dir.add(0, new FileOption(this.getResources().getString(R.string.file_chooser_return_parent), 
						null, f.getParent(), null, R.drawable.file_chooser_return_parent, true));
			}
			else {
				// A FILE or DOCUMENT type gets its own label; any other type leaves the name
				// empty.
				String tmp_name = "";
				if(type == CONST.FOLDER_TYPE.DOCUMENT) {
					tmp_name = this.getResources().getString(R.string.file_chooser_return_document);
				}
				else if(type == CONST.FOLDER_TYPE.FILE) {
					tmp_name = this.getResources().getString(R.string.file_chooser_return_file);
				}
				dir.add(0, new FileOption(tmp_name, 
						null, null, null, R.drawable.file_chooser_return_home, true));
			}			
			
			for(int i = 0; i < dir.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("img", dir.get(i).getIconId());
				map.put("name", dir.get(i).getName());
				map.put("path", dir.get(i).getPath());
				map.put("date", dir.get(i).getDate());
				map.put("size", dir.get(i).getData());
				map.put("isDir", dir.get(i).isDir());
				if(!dir.get(i).isDir()) {
					map.put("isChecked", false);
					m_CurrentFileCount ++;
				}
				m_datas.add(map);
			}	
		}
	}
	
	public void selectAll() {
		
		for(int i = 0; i < m_datas.size(); i++) {
			// Only file rows have an isChecked key, so directory and return rows are skipped by
			// the null check.
			Boolean checked = (Boolean)m_datas.get(i).get("isChecked");
			if(checked != null) {
				// Only rows that were unchecked add to the count, so with 5 files of which 2 were
				// checked the count goes from 2 to 5 and ends equal to m_CurrentFileCount.
				if(checked == false) 
					m_SelectedCount++;
					Map<String, Object> map = m_datas.get(i);
					map.put("isChecked", true);
			}
		}
		m_fileAdapter.notifyDataSetChanged();
	}
	
	public void unSelectAll() {
		
		for(int i = 0; i < m_datas.size(); i++) {
			Boolean checked = (Boolean)m_datas.get(i).get("isChecked");
			if(checked != null) {
					Map<String, Object> map = m_datas.get(i);
					map.put("isChecked", false);
			}
		}
		m_SelectedCount = 0;
		// Clearing the selection also hides the footer, since nothing remains to upload.
		hideFooter();
		m_fileAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Confirming returns a single file through the file_path and file_size extras with RESULT_OK;
	 * cancelling only closes the dialog and leaves the chooser open.
	 */
	private void onFileClick(final String file_path, final Long file_size, String file_name) {
		Dialog dialog = new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon_2)
		.setTitle("已选择文件\n" + file_name)
		.setPositiveButton(R.string.file_chooser_dialog_upload, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent i = new Intent();
				i.putExtra("file_path", file_path);
				i.putExtra("file_size", file_size);
				setResult(RESULT_OK, i);
				finish();
			}
		})
		.setNegativeButton(R.string.file_chooser_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// canceled.
			}
		})
		.create();
		dialog.show();
	}
	
	@Override
	public void onBackPressed() {
		Log.i("FILELIST", getCheckedFilePaths().toString());
		// At the storage root Back leaves the activity; below it Back moves up one directory and
		// reloads, hiding the footer because loadData drops the selection.
		if(m_currentDir.getPath().equalsIgnoreCase(m_externalPath)) {
			super.onBackPressed();
		}
		else {
			m_currentDir =  m_currentDir.getParentFile();
			hideFooter();
			loadData(m_fillType);
		}
	}

	/**
	 * managedQuery ties the cursor to the activity's lifecycle; the path comes from the DATA
	 * column of the first row for the given content Uri.
	 */
	protected String getAbsoluteSoundPath(Uri uri) {
		String[] proj = { MediaStore.Audio.AudioColumns.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	class LoadFileTask extends AsyncTask<CONST.FOLDER_TYPE, Void, CONST.FOLDER_TYPE> {

		@Override
		protected CONST.FOLDER_TYPE doInBackground(CONST.FOLDER_TYPE... arg0) {
			// The background step only hands the type on; the listing work happens in
			// onPostExecute.
			return arg0[0];
		}

		@Override
		protected void onPostExecute(CONST.FOLDER_TYPE result) {
			// The listing changes the adapter's rows and the empty-view text, so it runs here on the
			// UI thread. Clearing first keeps two overlapping loads from mixing their rows.
			m_datas.clear();
			fillData(result);
			m_fileAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Handles three row kinds: a directory or parent row with a path navigates, a row with a null
	 * path closes the chooser, and a file row toggles its check box.
	 */
	protected class myOnItemClickLisener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HashMap<String, Object> map = (HashMap<String, Object>) m_fileAdapter.getItem(position);
			if((Boolean) map.get("isDir") && (map.get("path") != null)) {
				// m_currentDir is replaced before the readability check, so after an unreadable
				// folder the current directory still points at that folder.
				m_currentDir = new File((String) map.get("path"));
				if (m_currentDir.canRead()) {
					loadData(m_fillType);
				} else {
					Toast.makeText(m_context, R.string.file_chooser_cannt_read_system_file, Toast.LENGTH_SHORT).show();
				}
			}
			else if (map.get("path") == null) {
				finish();
			}
			else {
				// The count before the toggle decides the footer: going from 0 to 1 shows it, and
				// dropping back to 0 hides it.
				int original = m_SelectedCount;			
				FileAdapter.ViewHolder vHollder=(FileAdapter.ViewHolder)view.getTag();				
				vHollder.m_checkBoxView.toggle();
				
				if(vHollder.m_checkBoxView.isChecked()) {
					m_SelectedCount++;
				}
				else {
					m_SelectedCount--;
				}
				if(original ==0) {
					showFooter();			
				}
				if(m_SelectedCount == 0) {
					hideFooter();
				}
				
				// For example with 3 files, reaching 3 checked switches the button to
				// unselect-all, and unchecking one switches it back.
				if(m_SelectedCount < m_CurrentFileCount) {
					mSelectAllViewIcon.setImageResource(R.drawable.mul_select_all);
					mSelectAllViewText.setText(R.string.file_chooser_selectall);							
				}
				else {
					mSelectAllViewIcon.setImageResource(R.drawable.mul_select_cancel);
					mSelectAllViewText.setText(R.string.file_chooser_unselectall);						
				}
			}
		}

				}
	
	private ArrayList<String> getCheckedFilePaths() {
		ArrayList<String> list = new ArrayList<String>();
		
		Iterator<Map<String, Object>> iter = m_datas.iterator();
		while(iter.hasNext()) {
			Map<String, Object> map = iter.next();
			// Only rows whose map holds isChecked true are returned, in list order.
			if ((map.get("isChecked") != null) && ((Boolean)map.get("isChecked") == true))
				list.add((String) map.get("path"));			
		}
		return list;
	}
	
	private void doMultiUpload() {
		Log.i(TAG , "paths: " + getCheckedFilePaths().toString());
		// With nothing checked the activity finishes without calling setResult, so the caller
		// receives RESULT_CANCELED and no data.
		if(getCheckedFilePaths().size() == 0) {
			finish();
		} else {
			Intent intent = new Intent();
			intent.putStringArrayListExtra(MULTIPLE_FILEPATHS, getCheckedFilePaths());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
