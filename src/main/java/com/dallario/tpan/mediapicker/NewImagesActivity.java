/*
 * Shows a grid of the images that the database lists as newer than the current user's stored
 * last_update_time, selects them all, and returns the chosen file paths to the caller. onStart
 * builds a fresh ImageAdapter and starts a worker thread that reads the paths and posts each one,
 * then a select-all, to the main thread through mHandler. onStop nulls the adapter, so posts that
 * arrive later are dropped. Thumbnails load lazily: getView queues grid positions, and an
 * AsyncTask decodes them into a position-keyed cache, pausing while the grid scrolls. Back, and
 * upload with a non-empty selection, both store the current time as last_update_time.
 */
package com.dallario.tpan.mediapicker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallario.tpan.R;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.adapter.NewImagesAdapter;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NewImagesActivity extends Activity {
    
    private static final String TAG = "TpanApp.NewImagesActivity";
    
    private static final String SCAN_PATH_CAMERA = "Camera"; //NON-LOCALIZABLE
    private static final String SCAN_PATH_DCIM = "DCIM"; //NON-LOCALIZABLE
    /**
     * Capacity of each adapter's thumbnail LruCache, keyed by grid position; a position whose
     * bitmap is not in the cache is queued and decoded again when shown.
     */
    private static final int CACHE_CAPACITY = 40;
    
    LinearLayout mSelectAllLayout;
    ImageView mSelectAllViewIcon;
    TextView mSelectAllViewText;
    LinearLayout mUploadLayout;
    ImageView mUploadViewIcon;

    private View mFooterOrganizeView;
    
    Context mContext;
    GridView mGridView;
    TextView mHeadTextView;
    /**
     * Non-null exactly while the progress dialog is up; updateScanningDialog uses this null-ness
     * as the previous scanning state.
     */
    Dialog mMediaScanningDialog;
    /**
     * Opened lazily by openDBHelper on the worker thread and kept for the activity's life.
     */
    NewImagesAdapter mNewImagesDBHelper;
    
    /**
     * Created with the activity on the main thread, so runnables posted from the worker thread run
     * on the UI thread in posting order.
     */
    Handler mHandler = new Handler();
    
    /**
     * Exists only between onStart and onStop; posted runnables and onProgressUpdate check it for
     * null before touching the grid.
     */
    ImageAdapter mAdapter;
    @Override
    public void onCreate(final Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.new_images_gallery);
        
        mContext = this;
        
        initCtrls();   
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
    
    private void initCtrls(){
        mGridView = (GridView)findViewById(R.id.new_images_gridview);
        mHeadTextView = (TextView)findViewById(R.id.file_chooser_titlebar_text);
        mHeadTextView.setText(R.string.file_chooser_choose_image);
        // A tap toggles that position's selection, which also updates the select-all label, then
        // redraws so the selection mask shows or hides.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageAdapter adapter = ((ImageAdapter)mGridView.getAdapter());
                adapter.toggleMultiSelected(position);
                adapter.notifyDataSetChanged();
            }
        });
        
        // An idle event hands the visible range to the adapter and clears its scrolling flag, so
        // the loader resumes and decodes that range first; any other scroll state pauses decoding.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ImageAdapter adapter = ((ImageAdapter)view.getAdapter());
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    adapter.update(view.getFirstVisiblePosition(), view.getLastVisiblePosition());
                } else {
                    adapter.setScrollState(true);
                }
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
  
        mFooterOrganizeView = findViewById(R.id.new_images_picker_toolbar);
        mFooterOrganizeView.setVisibility(View.VISIBLE);
        mFooterOrganizeView.setOnClickListener(Util.getNullOnClickListener());
        initializeFooterButtons();
    }
    
    private void initializeFooterButtons() {

        mSelectAllLayout = (LinearLayout) findViewById(R.id.mul_select_all);
        mSelectAllViewIcon = (ImageView) findViewById(R.id.mul_select_all_icon);
        mSelectAllViewText = (TextView) findViewById(R.id.mul_select_all_text);
        mUploadLayout = (LinearLayout) findViewById(R.id.mul_select_upload);
        mUploadViewIcon = (ImageView) findViewById(R.id.mul_select_upload_icon);
        
        // Toggles. If any item is unselected, everything is selected and the label becomes
        // "unselect all"; if all are selected, the selection is cleared.
        mSelectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter.getSelectedImages().size() < mAdapter.getCount()) {
                    mAdapter.selectAll();
                    showUnSelectAll();
                } else {
                    mAdapter.unSelectAll();
                    showSelectAll();
                }
            }
        });
        
        // Finishes even when nothing is selected; in that case doMultiUpload sets no result, so
        // the activity's default cancelled result is returned, while the backup broadcast is still
        // sent.
        mUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMultiUpload();
                sendBackUpPhotoTaskBroadCast();
                finish();
            }
        });
    }
    
    /**
     * Posted rather than run directly, so it queues behind every addItem runnable that
     * updateNewImagesView has already posted and therefore selects all loaded items.
     */
    private void selectAll() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mAdapter is null once the screen has stopped.
                if (mAdapter == null) return;
                mAdapter.selectAll();
                showUnSelectAll();
            }
        });
    }
    
    /**
     * Stores the time first, so the images offered now are older than last_update_time on the next
     * query. Paths are collected in HashMap iteration order, which need not match grid order, and
     * are returned under the "paths" extra with RESULT_OK.
     */
    private void doMultiUpload() {
        if(!mAdapter.getSelectedImages().isEmpty()){
            SharedPreferences prefs = getCurrentUserPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_update_time", (new Date()).getTime());

            editor.commit();
            
            ArrayList<String> paths = new ArrayList<String>();
            
            Map<Integer, String> map = mAdapter.getSelectedImages();
            Iterator<Map.Entry<Integer, String>> iter = map.entrySet().iterator(); 
            
            while (iter.hasNext()) { 
                Map.Entry<Integer, String> entry = iter.next(); 
                String val = entry.getValue();
                paths.add(val);
            } 
            Intent intent = new Intent();
            intent.putStringArrayListExtra("paths", paths);
            setResult(RESULT_OK, intent);
        }
    }
    
    // Broadcast the request to back up the photos.
    private void sendBackUpPhotoTaskBroadCast()
    {
        Intent intent = new Intent();
        intent.setAction("tpan.intent.action.BACKUP_PHOTO_TASK");
        this.sendBroadcast(intent);
    }
    
    /**
     * Label state meaning "some items are still unselected".
     */
    private void showSelectAll()
    {
        mSelectAllViewIcon.setImageResource(R.drawable.mul_select_all);
        mSelectAllViewText.setText(R.string.image_gallery_selectall);
    }
    
    /**
     * Label state meaning "everything is selected; tapping clears".
     */
    private void showUnSelectAll()
    {
        mSelectAllViewIcon.setImageResource(R.drawable.mul_select_cancel);
        mSelectAllViewText.setText(R.string.image_gallery_unselectall);
    }
    
    /**
     * Returns early only when the state is unchanged and the grid is empty. A dialog that is
     * showing is dismissed by any call that gets past that check. For example, if the dialog is up
     * and the grid now has 3 items, a call with scanning=true still cancels it. A new
     * indeterminate, cancelable dialog is shown only when scanning is requested and the grid is
     * empty.
     */
    public void updateScanningDialog(boolean scanning) {
        
        boolean prevScanning = mMediaScanningDialog != null;
        
        if ((prevScanning == scanning) && (mAdapter.getCount() == 0)) {
            return;
        }
        
        if (prevScanning) {
            mMediaScanningDialog.cancel();
            mMediaScanningDialog = null;
        }
        else if (scanning && (mAdapter.getCount() == 0)) {
        	mMediaScanningDialog = ProgressDialog.show(this, null,
					getResources().getString(R.string.wait), true, true);
        }
    }
    
    void startScan() {
        // Ask the media scanner to rescan the external storage.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
               Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    }
    
    /**
     * Clears mAdapter before detaching it, so main-thread runnables still queued see null and drop
     * their items; selection and thumbnail cache are lost and rebuilt on the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        mAdapter = null;
        mGridView.setAdapter(null);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // A new adapter on every start, so the worker thread repopulates the grid from the
        // database each time.
        mAdapter = new ImageAdapter(this, R.layout.new_images_gridview_item);
        mGridView.setAdapter(mAdapter);
        
        startWork();
    }
    
    Thread mWorkerThread;
    
    /**
     * Runs the database query off the main thread; each call creates and starts its own thread.
     */
    private void startWork() {
        mWorkerThread = new Thread("NewImagesActivity Worker") {
            @Override
                public void run() {
                updateNewImagesView();
            }
        };
        mWorkerThread.start();
    }
    /**
     * Stores the current time even when cancelling, so the images shown now are not queried again.
     * The activity then finishes with RESULT_CANCELED and no data.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getCurrentUserPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_update_time", (new Date()).getTime());

        editor.commit();
        
        setResult(RESULT_CANCELED, null);
        finish();

    }
    /**
     * Each stored path becomes an ImageItem whose name is the file's last path segment. Items are
     * posted one at a time, so the grid fills progressively.
     */
    private void updateNewImagesView() 
    {
        ArrayList<String> images = this.getNewImagesFromDB();
        for (String image : images) {
            
            final ImageItem item = new ImageItem(new File(image).getName(), image);
            // updateNewImagesView runs on the worker thread, and the adapter is only touched on
            // the main thread through mHandler, while the screen has not stopped.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null)
                        mAdapter.addItem(item);
                }
            });
        }
        selectAll();
    }
    
    /**
     * Uses the stored milliseconds as the cutoff Date; with no stored value the default 0 gives
     * the epoch start.
     */
    private ArrayList<String> getNewImagesFromDB()
    {
        SharedPreferences prefs = getCurrentUserPreferences();
        long lastTime = prefs.getLong("last_update_time", 0);
       
        this.openDBHelper();
        return mNewImagesDBHelper.getNewImageItems(new Date(lastTime));
    }
    
    /**
     * Two-level lookup: "main_pref" holds the logged-in username, and that name picks the
     * preference file, or "unknown" when none is stored. This makes last_update_time per user.
     */
    private SharedPreferences getCurrentUserPreferences()
    {
        SharedPreferences pref = mContext.getSharedPreferences("main_pref", Context.MODE_PRIVATE);
        SharedPreferences user_pref = mContext.getSharedPreferences(
                pref.getString("com.dallario.tpan.login.username", "unknown"), Context.MODE_PRIVATE);
        return user_pref;
    }
    
    /**
     * Opens the transfer database once and keeps its image adapter; later calls reuse it.
     */
    private void openDBHelper()
    {
        if (mNewImagesDBHelper == null) {
            TransferDBHelper transfer = TransferDBHelper.Instance(this);
            transfer.open(true);
            mNewImagesDBHelper = transfer.ImageAdapter();
        }
    }
    
    /**
     * Grid adapter. mDatas holds the items in insertion order, mSelected maps position to path,
     * and mBitmapCache maps position to a bordered thumbnail. Positions are the key everywhere, so
     * all three stay valid only because items are appended and never removed or reordered.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<ImageItem> mDatas;
        private int mResourceId;
        private final LruCache<Integer, Bitmap> mBitmapCache = new LruCache<Integer, Bitmap>(CACHE_CAPACITY);
        private AsyncLoadImage mImageLoadTask;
        /**
         * Visible range from the last idle scroll event. The defaults 0..MAX_VALUE make every
         * position count as visible until the first idle event arrives.
         */
        private int mStartUpdatePosition = 0;
        private int mLastUpdatePosition = Integer.MAX_VALUE;
        /**
         * Set on the main thread and read by the loader inside its lock; while true the loader
         * waits instead of decoding.
         */
        private boolean mIsScrolling = false;
        /**
         * Position to file path; this is what doMultiUpload returns.
         */
        private HashMap<Integer, String> mSelected;
        /**
         * Draws the 5-pixel white stroke that borders every thumbnail.
         */
        private final Paint mOutLinePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        
        public ImageAdapter(Context context, int resource){
            mResourceId = resource;
            mDatas = new ArrayList<ImageItem>();
            mSelected = new HashMap<Integer, String>();
            mTasks = new ArrayList<Integer>();
            mSecondTasks = new ArrayList<Integer>();
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mOutLinePaint.setColor(Color.WHITE);
            mOutLinePaint.setStyle(Paint.Style.STROKE);
            mOutLinePaint.setStrokeWidth(5.0f);
            mBitmapCache.clear();
        }
        
        public void addItem(ImageItem item)
        {
            mDatas.add(item);
            notifyDataSetChanged();
        }
       
        public Map<Integer, String> getSelectedImages() {
            return mSelected;
        }

        /**
         * Synchronized on mSelected. Afterwards the footer shows "select all" while fewer items
         * are selected than exist, and "unselect all" once every item is selected.
         */
        public void toggleMultiSelected(int position){
            synchronized(mSelected)
            {
                if(mSelected.containsKey(position)){
                    mSelected.remove(position);
                }else{
                    mSelected.put(position, mDatas.get(position).getPath());
                }
                
                if (mSelected.size() < mDatas.size()) {
                    showSelectAll();
                } else {
                    showUnSelectAll();
                }
            }
        }
            
        /**
         * put replaces existing keys, so calling this when some items are already selected leaves
         * exactly one entry per position.
         */
        public void selectAll(){
            int size = getCount();
            for(int i = 0; i < size; i++){
                mSelected.put(i, mDatas.get(i).getPath());
            }
            notifyDataSetChanged();
        }
        
        public void unSelectAll(){
            mSelected.clear();
            notifyDataSetChanged();
        }
       
        /**
         * Cancels a loader that is still running if this adapter is garbage-collected.
         */
        @Override
        protected void finalize() throws Throwable
        {
            Log.i(TAG, getClass().getName() + ".finalize()");
            super.finalize();
            if (mImageLoadTask != null)
            {
                mImageLoadTask.cancel(true);
                mImageLoadTask = null;
            }
        }
        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount(){
            return mDatas.size();
        }
        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItem(int)
         */
        @Override 
        public Object getItem(int position){
            return mDatas.get(position);
        }
        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }      
        
        /**
         * A position with no cached thumbnail shows the loading placeholder and the file name, and
         * is queued. A cached one shows the bitmap with the name cleared. A loader whose status is
         * not RUNNING, including a finished one, is replaced by a new one, so positions queued
         * after the last loader exited still get decoded.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            if (convertView == null) {
                convertView = mInflater.inflate(mResourceId, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.new_image_icon);
            ImageView mask  = (ImageView)convertView.findViewById(R.id.new_image_icon_mask);
            TextView text = (TextView) convertView.findViewById(R.id.new_image_text);
                       
            if(mBitmapCache.get(position) == null)
            {
            	image.setImageResource(R.drawable.photo_preview_loading);
                image.setBackgroundResource(R.drawable.photo_preview_transparent);

                text.setText(mDatas.get(position).getName());
                addTask(position);
            }else{
                image.setImageBitmap(mBitmapCache.get(position));
                text.setText("");
            }
            
            if(mSelected.containsKey(position)){
                mask.setVisibility(View.VISIBLE);
            }else{
                mask.setVisibility(View.GONE);
            }
            
            // Start a loader task if none is running
            if ((mImageLoadTask == null) || (mImageLoadTask.getStatus() != AsyncTask.Status.RUNNING))
            {
                Log.i(TAG, "Create New AsyncLoadImage");
                mImageLoadTask = new AsyncLoadImage();
                mImageLoadTask.execute();
            }
            return convertView;
        }
        
        /**
         * Called on idle. It clears the scrolling flag and records the range the loader treats as
         * visible.
         */
        private void update(int startPosition, int lastPosition) {
            mIsScrolling = false;
            mStartUpdatePosition = startPosition;
            mLastUpdatePosition = lastPosition;
        }
        
        private void setScrollState(boolean isScrolling) {
            mIsScrolling = isScrolling;
        }

        /**
         * Primary queue of positions to decode in FIFO order. This list is also the lock and wait
         * monitor for both queues.
         */
        private List<Integer> mTasks;
        /**
         * Deferred positions that were off the visible range when taken from the primary queue;
         * decoded last-in first.
         */
        private List<Integer> mSecondTasks;
        /**
         * taskId is an Integer, so mSecondTasks.remove(taskId) removes by value, not by index.
         * Example: position 7 waiting in mSecondTasks and shown again is removed there and
         * appended to mTasks.
         */
        private void addTask(Integer taskId){
            Log.d(TAG, "maybe add task: " + taskId);
            // Keeps each position in at most one queue. A deferred position that is shown again
            // moves back to the primary queue. The loader changes both queues under the same lock.
            synchronized(mTasks){
            if(mTasks.indexOf(taskId) == -1){
                if(mSecondTasks.indexOf(taskId) == -1){
                    Log.d(TAG, "add task: " + taskId);
                    mTasks.add(taskId);
                }else{
                    Log.d(TAG, "move task: " + taskId);
                    mSecondTasks.remove(taskId);
                    mTasks.add(taskId);
                }
            }else{
                Log.d(TAG, "task: " + taskId + " has in task list");
            }
            }
        }
        
        private class AsyncLoadImage extends AsyncTask<Void, Integer, Void>
        {
            /**
             * Target thumbnail size used only to choose the decode sample size.
             */
            private static final int THUMB_HEIGHT = 144;
            private static final int THUMB_WIDTH  = 144;
            /*
             * (non-Javadoc)
             * 
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected Void doInBackground(Void... params) {
                Integer task_id;
                while (!isCancelled()) {
                    synchronized(mTasks){
                        Log.d(TAG, "task List:" + mTasks.size() + ":" + mSecondTasks.size() + "; IsScrolling: " + mIsScrolling);
                        if(mTasks.size() == 0 &&  mSecondTasks.size() ==0)
                        {
                            break;
                        }else if(mTasks.size() > 0 && !mIsScrolling){                    	
                            task_id = mTasks.remove(0);
                            if(task_id >= mStartUpdatePosition && task_id <= mLastUpdatePosition){
                                int error_code = doTask(task_id);
                                publishProgress(error_code);
                            }else{
                                mSecondTasks.add(task_id);
                            }
                        }else if(mSecondTasks.size() > 0 && !mIsScrolling){
                            task_id = mSecondTasks.remove(mSecondTasks.size() - 1);
                            doTask(task_id);
                        }else{
                            Log.d(TAG, "waiting, current state <scrolling: " + mIsScrolling + ">");
                            try{
                            	// While the grid is scrolling, nothing is decoded. The loop polls
                            	// every 500 ms until the scroll state goes idle, letting go of the
                            	// queues meanwhile so getView can add to them.
                            	mTasks.wait(500);
                            }catch(InterruptedException e){
                                Log.w(TAG, "User interrupt the task");
                            }
                        }                        
                    }
                }
                return null;
            }
            /*
             * (non-Javadoc)
             * 
             * @see android.os.AsyncTask#onProgressUpdate(Progress[])
             */
            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the main thread; redraws only for code 0 and while the activity has not
                // stopped.
                int error_code = values[0];
                if(error_code == 0 && mAdapter != null)
                {
                    notifyDataSetChanged();
                }
            }

            // Returns 0 on success.
            private int doTask(int task_id){
                int error_code = 0;
                ImageItem item = mDatas.get(task_id);
                getImageAt(task_id, item);
                return error_code;
            }
            
            /**
             * Checks the cache first, so a position that was queued again after it was decoded is
             * not decoded twice.
             */
            public Bitmap getImageAt(int i, ImageItem item) {
                
                Bitmap result = mBitmapCache.get(i);
                if (result == null) {
                    result = getImageFromPath(item.getPath());
                    mBitmapCache.put(i, result);
                }
                
                return result;
            }
            /**
             * Tries the subsampled decode, then a full-size decode, then the bundled placeholder.
             * The result is copied into a new ARGB_8888 bitmap of the same size with the white
             * outline drawn over its edges, and the source is recycled.
             */
            private Bitmap getImageFromPath(String path)
            {
                Log.i(TAG, "set image resource: " + path);
                Bitmap image = decodeBitmapFile(new File(path));
                if (image == null)
                {
                    image = BitmapFactory.decodeFile(path);
                }
                if (image == null)
                {
                    // Fall back to the "not supported" placeholder
                    image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notsupportformat);
                }
                Bitmap image_processed = null;
                if (image != null)
                {
                    // border
                    image_processed = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(image_processed);

                    canvas.drawBitmap(image, new Matrix(), mPaint);
                    canvas.drawRect(new Rect(0, 0, image.getWidth(), image.getHeight()), mOutLinePaint);
                    image.recycle();
                }
                return image_processed;
            }

            /**
             * Two passes over the file. The first reads only the bounds; the second decodes with
             * inSampleSize set to the larger integer ratio to 144. Example: 3264x2448 gives 22 and
             * 17, so 22 is requested, and the decoder may round it down to a power of two. For
             * 200x100 the ratios are 1 and 0, giving scale 1. An IOException or OutOfMemoryError
             * returns null, so the caller falls back.
             */
            private Bitmap decodeBitmapFile(File f)
            {
                Bitmap b = null;
                
                //Decode image size
                try
                {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    
                    FileInputStream fis = new FileInputStream(f);
                    BitmapFactory.decodeStream(fis, null, o);
                    fis.close();
                    
                    int width_tmp = o.outWidth;
                    int height_tmp = o.outHeight;
                    int scale = 1;

                        if (width_tmp > THUMB_WIDTH || height_tmp > THUMB_HEIGHT)
                        {
                            int width_sacle = width_tmp / THUMB_WIDTH;
                            int height_scale = height_tmp / THUMB_HEIGHT;

                            if (width_sacle > height_scale)
                            {
                                scale = width_sacle;
                            }
                            else
                            {
                                scale = height_scale;
                            }
                            Log.i(TAG, "decodeBitmap s " + scale + "w " + width_tmp + "h " + height_tmp);
                        }

                    o.inJustDecodeBounds = false;
                    o.inSampleSize = scale;
                    
                    fis = new FileInputStream(f);
                    b = BitmapFactory.decodeStream(fis, null, o);
                    fis.close();
                }
                catch (IOException err)
                {
                    err.printStackTrace();
                }
                catch (OutOfMemoryError err)
                {
                    err.printStackTrace();
                    System.gc();
                }
                
                return b;
            }
        }
    }
    
    /**
     * Pairs a display name with an absolute file path for one grid tile.
     */
    private class ImageItem
    {
        private String mName;
        private String mPath;
        
        public ImageItem(String name, String path)
        {
            setName(name);
            setPath(path);
        }
        
        public String getName()
        {
            return mName;
        }
        public void setName(String mName)
        {
            this.mName = mName;
        }
        public String getPath()
        {
            return mPath;
        }
        public void setPath(String mPath)
        {
            this.mPath = mPath;
        }
    }
}
