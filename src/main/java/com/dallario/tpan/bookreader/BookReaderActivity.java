/*
 * Shows a plain-text book as turnable pages. onCreate detects the charset, counts the book's
 * length in decoded characters, and restores the font size and this book's read position from
 * shared preferences. Once the page widget calls back with its size, init builds two page bitmaps
 * and mReader and lays out the first page. Page text comes from a ring of three buffer slots
 * around the read position, refilled in the background as reading moves past a slot, while mPages
 * keeps the bounds of pages already shown so turning back and forth repeats them. The options menu
 * opens a seek-bar panel for jumping, brightness and font size, and onPause saves the position and
 * font size.
 */
package com.dallario.tpan.bookreader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallario.tpan.R;
import com.dallario.tpan.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Listens to the control panel's seek bar. Every character position it keeps (mReadPosition,
 * mBookLength, buffer and page bounds) counts characters decoded with mCharset, not bytes.
 */
public class BookReaderActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Name of the preferences file shared by all books; each book also gets its own file, named by
     * this plus the hash of its path.
     */
    private static final String APP_NAME = "com.dallario.tpan.reader";
    private static final String READPOSITION = "mReadPosition";
    private static final String FONTSIZE = "mFontSize";
    private static final String BRIGHTNESS = "mScreenBrightness";
    
    /**
     * Direction of the turn started by the latest fresh touch-down; DragOverIsCanael reads it to
     * undo a cancelled turn.
     */
    private boolean bIsDragToRight = false; 
    
    /**
     * All three tables are indexed by mFontSize, kept in 0..2: the font size in pixels, the three
     * floats passed to mReader.init, and the label shown in the control panel.
     */
    private static final int FONTSIZE_MAP[] = {25, 30, 35};
    private static final float [][] WORD_PARAMETER = {{-1f, 0f, 13f}, {-3f, 5f, 13f}, {-5f, 5f, 15f}};
    private static final String FONTSIZE_DESCRIBE[] = {"小", "中", "大"};
    
    /**
     * Rough characters per page: screen area over the square of the font size. For example, 480 by
     * 800 at size 30 gives 384000 / 900 = 426; mBufferSize is a multiple of it.
     */
    private int mPageMaxChars;
    private int mBufferSize;
    /**
     * Three buffer slots and the book position each slot starts at; mLnm holds which slot covers
     * the text now being read.
     */
    private StringBuffer mTextBuffer[];
    private long mBufferStart[];
    private LoopNumberManager mLnm;
    
    private String mCharset = "UTF-8";
    private State mState;
    private long mReadPosition;
    private long mBookLength;
    private int mFontSize;
    private int mScreenBrightness;
    private int mStatusBarHeight;
    private String mBookPathHash;
    private File mBookFile;
    /**
     * Set while a BufferReflash refill runs, so getStringFromBuffer doesn't queue another one.
     */
    private boolean mThreadLock = false;
    /**
     * True after a drag that completed a turn, false after one that was undone or after a jump;
     * onMenuOpened uses it to pick the bitmap that shows the current page.
     */
    private boolean isTurned = false;
    /**
     * Mirrors the control panel's visibility; while it is set, touches outside the centre area
     * turn no page.
     */
    private boolean isPanelOut = false;
    /**
     * Always false after onCreate, so brightness is neither restored nor saved and starts from the
     * system value.
     */
    private boolean isSaveBrightNess;
    
    /**
     * Size of the centre area that opens the menu, swapped between portrait and landscape in
     * onCreate.
     */
    private int mTouchWidth;
    private int mTouchHeight;
    
    private int mRealWidth;
    private int mRealHeight;
    
    private float mReaderWidth;
    private float mReaderHeight;
    
    private boolean isFirstPage;
    private boolean isLastPage;
    
    /**
     * Pages already shown, keyed by mPagePointer, which steps by one per turn and can go below
     * zero; turning onto a key already present re-lays the stored bounds.
     */
    private HashMap<Integer, Page> mPages;
    private int mPagePointer;
    
    /**
     * Before a turn, the page on screen is drawn into mCurPageBitmap and the target page into
     * mNextPageBitmap; the widget gets both to animate between them.
     */
    private Bitmap mCurPageBitmap;
    private Bitmap mNextPageBitmap;

    private Canvas mCurPageCanvas;
    private Canvas mNextPageCanvas;
    
    private boolean isBookExist;
    
    private String mBookName;

    /**
     * Times of the last menu or panel action, of the latest touch, and of the latest event passed
     * to the widget; onTouchEvent compares them to debounce turns.
     */
    private long mMenuTime;
    private long mTouchTime;
    private long mLastTouchTime;
    
    private PageWidget mPageWidget;
    private BookReaderBitmap mReader;
    
    private LinearLayout mControlPanelView;
    private SeekBar mControlSeekBarView;
    private TextView mControlTextView;
    private TextView mControlTextView1;
    private ImageView mControlIconView;

    private LinearLayout mTopBarView;
    private PopupWindow mPopupWindow;
    private TextView mBookNameView;
    
    @Override   
    public void onCreate(Bundle savedInstanceState) {   
      super.onCreate(savedInstanceState); 
      
      String bookPath = this.getIntent().getStringExtra("path"); 
      
      mBookFile = new File(bookPath);
      // A missing path or a directory gets a message view instead of the reader; isBookExist false
      // then makes touch, menu creation and onPause do nothing.
      if(!mBookFile.exists() || !mBookFile.isFile()) {
          isBookExist = false;
          LinearLayout mainLayout = new LinearLayout(this);
          TextView text = new TextView(this);
          text.setText(R.string.file_not_exist);
          text.setTextColor(Color.BLACK);
          text.setTextSize(20);
          mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
          mainLayout.setBackgroundResource(R.drawable.br_content_bg);
          mainLayout.setPadding(20, 20, 20, 20);
          mainLayout.addView(text);
          this.setContentView(mainLayout);
          Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
      }
      else {
          isBookExist = true;
          
          FrameLayout mainLayout= new FrameLayout(this);
          mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
          // The widget calls startInit on CallBackInit with its size, which runs init; until then
          // mReader, the bitmaps and the buffers don't exist.
          mPageWidget = new PageWidget(BookReaderActivity.this, new CallBackInit());
          
          mPageWidget.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
          mControlPanelView = (LinearLayout) findViewByResource(R.layout.book_reader);
          
          // The top bar is not added to the layout; it is shown later inside mPopupWindow when the
          // options menu opens.
          mTopBarView = (LinearLayout) findViewByResource(R.layout.br_top_bar);
          mTopBarView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 50));
          mTopBarView.setVisibility(View.VISIBLE);
          
          mainLayout.addView(mPageWidget);
          mainLayout.addView(mControlPanelView);
          BookReaderActivity.this.setContentView(mainLayout);
          
          TextView topBarProgressView = (TextView) mTopBarView.findViewById(R.id.top_bar_progress);
          TextView topBarTimeView = (TextView) mTopBarView.findViewById(R.id.top_bar_time);
          
          // Zero-size layout params keep the progress and time views from taking space in the top
          // bar.
          topBarProgressView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
          topBarTimeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
          
          // If the guess throws, mCharset keeps its initial UTF-8; if it returns null, gb2312 is
          // used below.
          FileUtil.FileCharsetDetector charset = new FileUtil.FileCharsetDetector();
          try {
            mCharset = charset.guessFileEncoding(mBookFile);
          } catch (IOException e1) {
            e1.printStackTrace();
          }
          
          if(mCharset == null) {
              Log.i("fanye", "Can not recognise charset.");
              mCharset = "gb2312";
          }
          if(mCharset == "GB18030") {
              mCharset = "GB2312";
          }
          if(mCharset == "windows-1252") {
              mCharset = "UTF16";
          }
          
          isSaveBrightNess = false;
          mBookPathHash = String.valueOf(bookPath.hashCode());
          
          // Must run after mCharset is settled, since the length counts characters decoded with
          // it; it is -1 when the file can't be read.
          mBookLength = getBookLength(mBookFile);
          // The read position is stored per book; font size and brightness are stored once for all
          // books.
          SharedPreferences preBook = this.getSharedPreferences(APP_NAME + mBookPathHash, Context.MODE_PRIVATE);
          SharedPreferences pre = this.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
          if(isSaveBrightNess) {
            mScreenBrightness = pre.getInt(BRIGHTNESS, -1);
          }
          else {
            mScreenBrightness = -1;
          }
          // The font index is clamped to 0..2 so it can index FONTSIZE_MAP; the default is 1.
          mFontSize = pre.getInt(FONTSIZE, 1);
          if(mFontSize < 0) {
            mFontSize = 0;
          }
          if(mFontSize > 2) {
            mFontSize = 2;
          }
          // The stored position is clamped to 0..mBookLength - 1. For example, a stored 15000 in a
          // book now 12000 characters long becomes 11999; for an empty book this gives -1.
          mReadPosition = preBook.getLong(READPOSITION, 0L);
          if(mReadPosition < 0) {
            mReadPosition = 0;
          }
          if(mReadPosition >= mBookLength) {
            mReadPosition = mBookLength - 1;
          }
          
          mMenuTime = System.currentTimeMillis();
          mTouchTime = System.currentTimeMillis();

          Display display = getWindowManager().getDefaultDisplay();
          mRealHeight = display.getHeight();
          mRealWidth = display.getWidth();
          // Taller than wide counts as portrait, giving a 200 by 300 centre area; otherwise the
          // area is 300 by 200.
          if(mRealHeight > mRealWidth) {
              mTouchWidth = 200;
              mTouchHeight = 300;
          }
          else {
              mTouchWidth = 300;
              mTouchHeight = 200;
          }

          mBookName = mBookFile.getName();
          // strip the file extension, if there is one
          int extensionIndex = mBookName.lastIndexOf(".");
          if(extensionIndex >= 0) {
              mBookName = mBookName.substring(0, extensionIndex);
          }
          
          mPagePointer = 0;
          // Slot ring over indexes 0..2, with the pointer on the middle slot.
          mLnm = new LoopNumberManager(2, 1);
          
          // These ids live in the control panel and are found through the content view, so they
          // must be looked up after setContentView has attached the panel.
          mControlSeekBarView = (SeekBar) findViewById(R.id.control_seekbar);
          mControlIconView = (ImageView) findViewById(R.id.control_icon);
          mControlTextView = (TextView) findViewById(R.id.control_text);
          mControlTextView1 = (TextView) findViewById(R.id.control_text1);
          mBookNameView = (TextView) mTopBarView.findViewById(R.id.top_bar_bookname);
          
          mBookNameView.setTextSize(17.0f);
          mPages = new HashMap<Integer, Page>();
          mControlSeekBarView.setOnSeekBarChangeListener(this);
          
          // -1 means no saved value: the system brightness is read for the seek bar, but the
          // window is left as it is. A saved value is applied to the window.
          if(mScreenBrightness == -1) {
              mScreenBrightness = getScreeBrightness(BookReaderActivity.this);
          }
        else {
          setBrightness(mScreenBrightness);
        }
      // Covers both an empty book (0) and one whose length couldn't be read (-1).
      if(mBookLength <= 0) {
        Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
      }
      
      // The popup is 50 pixels tall, matching the bar's own layout params.
      mPopupWindow = new PopupWindow(mTopBarView, ViewGroup.LayoutParams.FILL_PARENT, 50);
      mPopupWindow.setAnimationStyle(R.style.br_topbar_inout_style);
      
      Log.i("fanye", "mBookLength : " + mBookLength);
      }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        if(isBookExist) {
            SharedPreferences pre = getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
            SharedPreferences preBook = getSharedPreferences(APP_NAME + mBookPathHash, Context.MODE_PRIVATE);
            SharedPreferences.Editor preEditor = pre.edit();
            SharedPreferences.Editor preBookEditor = preBook.edit();
            
            // Saves the start of the page on screen, so reopening the book begins on that page;
            // the position goes to the per-book file and the font size to the shared one.
            mReadPosition = mReader.getPageStart();
            preBookEditor.putLong(READPOSITION, mReadPosition);
            preEditor.putInt(FONTSIZE, mFontSize);
            if(isSaveBrightNess) {
                preEditor.putInt(BRIGHTNESS, mScreenBrightness);
            }
            
            preEditor.commit();
            preBookEditor.commit();
        } 
    }
    
    @Override
    public void onDestroy() {
      // Frees the two page bitmaps; both are null if init never ran.
      if(mCurPageBitmap != null && !mCurPageBitmap.isRecycled()) {
          mCurPageBitmap.recycle();
      }
      if(mNextPageBitmap != null && !mNextPageBitmap.isRecycled()) {
          mNextPageBitmap.recycle();
      }
      super.onDestroy();
    }

    /**
     * Sizes everything from the font index: page characters, buffer slot size, paddings, and two
     * bitmaps the size of the widget. Always returns true.
     */
    private boolean init(int w, int h) {
        mTextBuffer = new StringBuffer[3];
        mBufferStart = new long[3];
        
        mPageMaxChars = (mRealWidth * mRealHeight) / (FONTSIZE_MAP[mFontSize] * FONTSIZE_MAP[mFontSize]);
        
        // Slots hold 20 pages each, e.g. 426 * 20 = 8520; setFontSize later uses 40.
        mBufferSize = mPageMaxChars * 20;
        
        mReaderHeight = h;
        mReaderWidth = w;
        
        // Example for width 480 at font 30: marginRight 9, left and right padding 19, top 19 - 30
        // / 5 = 13, bottom 50.
        float marginRight = 9.0f * mRealWidth / 480.0f;
        Padding.right = 10.0f + marginRight;
        Padding.left = Padding.right;
        Padding.top = Padding.left - FONTSIZE_MAP[mFontSize] / 5.0f;
        Padding.bottom = 50.0f;
        
        // Bitmaps from an earlier init are recycled before new ones replace them.
        if(mCurPageBitmap != null && !mCurPageBitmap.isRecycled()) {
            mCurPageBitmap.recycle();
        }
        mCurPageBitmap = Bitmap.createBitmap ((int)mReaderWidth, (int)mReaderHeight, Bitmap.Config.ARGB_8888);
        if(mNextPageBitmap != null && !mNextPageBitmap.isRecycled()) {
            mNextPageBitmap.recycle();
        }
        mNextPageBitmap = Bitmap.createBitmap ((int)mReaderWidth, (int)mReaderHeight, Bitmap.Config.ARGB_8888);
        
        mCurPageCanvas = new Canvas(mCurPageBitmap);
        mNextPageCanvas = new Canvas(mNextPageBitmap);
        
        // The listener must be set before any drag ends, since it reverses cancelled turns through
        // mReader.
        mPageWidget.setPageViewListening(new PageViewListening());
        mPageWidget.setTextArea(mReaderWidth - marginRight, mReaderHeight);
        mReader = new BookReaderBitmap(BookReaderActivity.this, mReaderHeight, mReaderWidth);
        mReader.init(Padding.left, Padding.top, Padding.right, Padding.bottom, 
                WORD_PARAMETER[mFontSize][0], WORD_PARAMETER[mFontSize][1], WORD_PARAMETER[mFontSize][2],
                FONTSIZE_MAP[mFontSize]);
        mReader.setBgBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.br_content_bg));
        // init first buffer; a book that reads nothing (empty, or its length unread) gets no page
        if(initTextBuffer(mReadPosition)) {
            this.toPosition(mReader, mReadPosition, false);
        }
        
        // Both canvases get the same page and the widget gets the current bitmap twice, so no
        // other page shows until a turn sets a target.
        mReader.onDraw(mCurPageCanvas, mReaderHeight, mReaderWidth);
        mReader.onDraw(mNextPageCanvas, mReaderHeight, mReaderWidth);
        mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
        mPageWidget.invalidate();
        
        Rect frame = new Rect();

        // The top of the visible frame is the status bar height, used as the y offset when the top
        // bar popup opens.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        mStatusBarHeight = frame.top;
        

        Log.i("fanye", mCharset);
      
      return true;
    }
    
    /**
     * Reads one span from position - size to position + 2 * size, clipped to the book, and cuts it
     * into slots of mBufferSize. Example: size 8520 and position 20000 read 11480..37040, giving
     * slots that start at 11480, 20000 and 28520. Returns false, leaving the slots unchanged, if
     * the read throws or reads nothing.
     */
    private synchronized boolean initTextBuffer(long position) {
        StringBuffer mStringBuffer = null;

        // The span starts one slot before position and ends two slots after it, clipped to 0 and
        // mBookLength.
        long bStart = position - mBufferSize;
        bStart = bStart < 0 ? 0 : bStart;
        
        long bEnd = position + mBufferSize + mBufferSize;
        bEnd = bEnd > mBookLength ? mBookLength : bEnd;

        try {
            String s = getStringFromFile(bStart, bEnd, mBookFile, false);
            if(s != null) {
                mStringBuffer = new StringBuffer(s);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        
        if(mStringBuffer != null) {
            int tempStart = 0;
            int tempEnd = 0;

            // When the span starts at 0, filling begins at slot 1 and slot 0 keeps its old text
            // and start. Example: size 8520, a book 12000 long, position 5000: slot 1 covers
            // 0..8520, slot 2 gets the short tail 8520..12000, and the loop stops.
            for(int i = bStart ==0 ? 1 : 0; i < 3; i++) {
                mBufferStart[i] = tempStart + bStart;
                tempEnd = tempStart + mBufferSize;
                // A slot reaching past the span's end is cut at bEnd and ends the loop; later
                // slots keep what they held.
                if(tempEnd + bStart <= bEnd) {
                    mTextBuffer[i] = new StringBuffer(mStringBuffer.substring(tempStart, tempEnd));
                    tempStart = tempEnd;
                }
                else {
                    tempEnd = (int)(bEnd - bStart);
                    mTextBuffer[i] = new StringBuffer(mStringBuffer.substring(tempStart, tempEnd));
                    break;
                }
            }
            
            // Slots never filled become empty so that later length() calls find a buffer.
            for( int i = 0; i < 3; i++ ) {
                if(mTextBuffer[i] == null) {
                    mTextBuffer[i] = new StringBuffer();
                }
            }
            
            // Slot 1 starts at position, or at 0 when clipped, so it covers the read position.
            mLnm.setPointer(1);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Refills, in the background, the slot next to the pointer. Forward fills the slot after the
     * pointer's slot with the text following it. Backward fills the slot before it with the text
     * ending where the pointer's slot begins. It holds the activity's lock, as the reads and the
     * first fill of the slots do, so refills never overlap and no slot is read half filled.
     */
    private class BufferReflash extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... isBack_) {
          synchronized(BookReaderActivity.this) {
            // If a refill is already running, this request does nothing and the slot stays as it
            // was.
            if(!mThreadLock) {
                mThreadLock = true;
                
                long mStart;
                long mEnd;
                int index;

                boolean isBack = isBack_[0];
                if(isBack) {
                    // Backward example: pointer slot at 20000 and size 8520 give 11480..20000 for
                    // the slot before it. Forward example: 28520..37040 for the slot after it.
                    mEnd = mBufferStart[mLnm.getPointer()];
                    mStart = mEnd - mBufferSize;
                    index = mLnm.getBackwardNumber(mLnm.getPointer());
                }
                else {
                    mStart = mBufferStart[mLnm.getPointer()] + mBufferSize;
                    mEnd = mStart + mBufferSize;
                    index = mLnm.getForwardNumber(mLnm.getPointer());
                }
                mStart = mStart < 0 ? 0 : mStart;
                mEnd = mEnd > mBookLength ? mBookLength : mEnd;
                
                // The slot is emptied first, so a read that throws leaves it empty while its start
                // still moves.
                mTextBuffer[index].setLength(0);
                try {
                    mTextBuffer[index].append(getStringFromFile(mStart, mEnd, mBookFile, false));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mBufferStart[index] = mStart;
                mThreadLock = false;
            }
          }
            return null;
        }
    }
    
    /**
     * Bridges the widget's size callback to init; init's result is ignored.
     */
    private class CallBackInit implements ICallBackInit {

        @Override
        public void startInit(int w, int h) {
            init(w, h);
        }
        
    }
    
    /**
     * Immutable bounds and paragraph flags of one shown page, as mReader reported them, so the
     * page can be laid out the same way again.
     */
    private class Page {
        public final long start;
        public final long end;
        public final boolean isParaStart;
        public final boolean isParaEnd;
        
        Page(long start, long end, boolean isParaStart, boolean isParaEnd) {
            this.start = start;
            this.end = end;
            this.isParaStart = isParaStart;
            this.isParaEnd = isParaEnd;
        }
    }
    
    private class PageViewListening implements IPageViewListening {
        
        private long dragOverTime = 300;
        private long lastDragOverTime = 0L;
        
        @Override
        public void DragOverIsCanael(boolean bIsCancel) {
            dragOverTime = System.currentTimeMillis();
            
            // A drag end within 300 ms of the previous one, or one not cancelled, keeps the turn.
            // Otherwise the turn is undone by stepping the other way: a drag right had called
            // prePage, so nextPage undoes it, and the reverse. Both canvases are then redrawn with
            // the restored page.
            if(dragOverTime - lastDragOverTime < 300 || !bIsCancel) {
                if(isTurned == false){
                    isTurned = true;
                }
            }
            else {
                Log.i("fanye", "cancel!");
                if(isTurned == true) {
                    
                    isTurned = false;
                }
                
                if(bIsDragToRight) {
                    nextPage(mReader);
                }
                else {
                    prePage(mReader);
                }
                mReader.onDraw(mCurPageCanvas, mReaderHeight, mReaderWidth);
                mReader.onDraw(mNextPageCanvas, mReaderHeight, mReaderWidth);
            }
            // Taken after the work above, so the 300 ms window counts from the end of this call.
            lastDragOverTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Returns false without a book, so the event goes unhandled, and false on a touch-down at
     * either end of the book, after a toast. Otherwise it returns what doTouchEvent reports, or
     * true when the event is ignored.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean isEdited = false;
        if(!isBookExist) {
            isEdited = false;
        }
        else {
            isEdited = true;
            float x = event.getX();
            float y = event.getY();
            
            // A down while the panel shows only closes it. Turning the event into a cancel keeps
            // the later checks for a down from matching, and the new mMenuTime makes touches in
            // the next 150 ms ignored.
            if(event.getAction() == MotionEvent.ACTION_DOWN && mControlPanelView.getVisibility() == View.VISIBLE) {
                mMenuTime = System.currentTimeMillis();
                this.closeControlPanel();
                
                event.setAction(MotionEvent.ACTION_CANCEL); 
            }
            
            // Centre area of the display; e.g. 480 by 800 in portrait gives 140,250 to 340,550. A
            // down there opens the menu instead of turning a page.
            Rect checkRect = new Rect((mRealWidth - mTouchWidth) / 2, (mRealHeight - mTouchHeight) / 2, 
                                        (mRealWidth + mTouchWidth) / 2, (mRealHeight + mTouchHeight) / 2);
            if(checkRect.contains((int)x, (int)y) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                mMenuTime = System.currentTimeMillis();
                this.openOptionsMenu();
            }
            else if(!isPanelOut) {
                mTouchTime = System.currentTimeMillis();
                // Touches within 150 ms of a menu or panel action are dropped.
                if(mTouchTime - mMenuTime > 150){
                
                  // mLastTouchTime is updated on every event below, so a new turn starts only on a
                  // down that comes more than 300 ms after the last event.
                  if((mTouchTime - mLastTouchTime) > 300 && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                    mPageWidget.abortAnimation();
                    mPageWidget.calcCornerXY(event.getX(), event.getY());
                    
                    // The page on screen is drawn into the current canvas before prePage or
                    // nextPage change mReader, then the target page into the next canvas. Swapping
                    // these steps would animate between two copies of the same page.
                    mReader.onDraw(mCurPageCanvas, mReaderHeight, mReaderWidth);
                    if(mPageWidget.DragToRight()) {
                        bIsDragToRight = true;
                        // At the first page a drag right stops here. mLastTouchTime isn't updated
                        // and the flag stays set, so the move events that follow reach
                        // doTouchEvent with false.
                        if(mReader.getPageStart() <= 0) {
                            isFirstPage = true;
                            Toast.makeText(BookReaderActivity.this, R.string.prompt_first_page, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        else {
                            isFirstPage = false;
                        }

                        prePage(mReader);
                        mReader.onDraw(mNextPageCanvas, mReaderHeight, mReaderWidth);
                    }
                    else{
                        bIsDragToRight = false;
                        // Same check at the book's end for a drag left.
                        if(mReader.getPageEnd() >= mBookLength) {
                            Toast.makeText(BookReaderActivity.this, R.string.prompt_last_page, Toast.LENGTH_SHORT).show();
                            isLastPage = true;
                            return false;
                        }
                        else {
                            isLastPage = false;
                        }
                        
                        nextPage(mReader);
                        mReader.onDraw(mNextPageCanvas, mReaderHeight, mReaderWidth);
                    }
                    
                    if((isFirstPage && bIsDragToRight) || 
                            (isLastPage && !bIsDragToRight)) {
                        
                    }
                    else {
                        mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
                    }
                    
                }
                  
                mLastTouchTime = System.currentTimeMillis();
                // The second argument tells the widget whether a turn is possible in this
                // direction: false when the last down found the book's start or end.
                isEdited = mPageWidget.doTouchEvent(event, isFirstPage && bIsDragToRight || isLastPage && !bIsDragToRight ? false : true);
                }
            }
            
        }
        return isEdited;
    }
    
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        boolean isCreated = false;
        if(isBookExist) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.reader_menu, menu);
            isCreated = true;
        }
        return isCreated ;
    }
    
    @Override  
    public boolean onMenuOpened(int featureId, Menu menu) {
        // After a completed turn the next bitmap holds the page now on screen; otherwise the
        // current bitmap does. Showing one bitmap twice keeps a half-drawn turn from showing under
        // the menu.
        if(isTurned) {
            mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
        }
        else {
            mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
        }
        if(mControlPanelView.getVisibility() == View.VISIBLE) {
            closeControlPanel();
        }
        boolean isOpen = super.onMenuOpened(featureId, menu);
        
        // The percentage uses the end of the page on screen, or the stored position before init;
        // e.g. end 5000 of 20000 shows " 25.0%".
        long position = mReader == null ? mReadPosition : mReader.getPageEnd();
        String readPercent = String.format(" %.1f%%", (100 * position) / (float) mBookLength);
        mBookNameView.setText(mBookName + readPercent);
        // The popup sits below the status bar measured by init, and the window goes full screen
        // while the menu is open; onOptionsMenuClosed undoes both.
        mPopupWindow.showAtLocation(mTopBarView, Gravity.TOP, 0, mStatusBarHeight);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        return isOpen;  
    }
    
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        mPopupWindow.dismiss();
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        int max = 0;
        int progress = 0;
        int icon = 0;
        String text = null;

        // Each case sets the seek bar's range and position, the label and icon, and mState, which
        // tells the seek bar callbacks what the bar now drives.
        switch(item.getItemId()) {
        case R.id.menu_skip:
            max = 10000;
            // Page start as a fraction of 10000; e.g. start 5000 of 20000 gives 2500 and "25.00%".
            progress = (int)((max) * (float)(mReader.getPageStart()) / mBookLength );
            text = String.format("%.2f%%", (100 * mReader.getPageStart()) / (float) mBookLength);
            icon = R.drawable.br_page;
            mState = State.SKIP;
            break;
        case R.id.menu_bright:
            max = 100;
            progress = mScreenBrightness;
            text = progress + "%";
            icon = R.drawable.br_brightness;
            mState = State.BRIGHT;
            break;
        case R.id.menu_fontsize:
            max = 100;
            if(mFontSize == 0 || mFontSize == 1) {
                
            }
            // Positions 15, 45 and 75 fall in the bands that onProgressChanged maps back to sizes
            // 0, 1 and 2, so opening the panel keeps the size.
            progress = mFontSize * 30 + 15;
            text = FONTSIZE_DESCRIBE[mFontSize];
            icon = R.drawable.br_fontsize;
            mState = State.FONT;
            break;
        default:
            mState = State.NONE;
            break;
        }
        
        // mState is set before setProgress, so any progress callback that setProgress triggers is
        // handled in the new mode. Other items leave the panel closed.
        if(mState != State.NONE) {
            mControlSeekBarView.setMax(max);
            mControlSeekBarView.setProgress(progress);
            mControlTextView.setText(text);
            mControlTextView1.setText(text);
            mControlIconView.setImageResource(icon);
            openControlPanel();
        }
          
        return super.onOptionsItemSelected(item);
    }
    
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        // Brightness applies at once: the system's automatic mode is switched to manual, then the
        // window brightness is set. Jump and font size only update the label until the touch ends.
        if(mState == State.BRIGHT) {
            if(this.isAutoBrightness(getContentResolver())) {
                this.stopAutoBrightness(this);
            }
            mControlTextView.setText(progress + "%");
            mControlTextView1.setText(progress + "%");
            mScreenBrightness = progress;
            setBrightness(progress);
        }
        else if(mState == State.SKIP) {
            mControlTextView.setText(String.format("%.2f%%", progress * 100 / (float) seekBar.getMax()));
            mControlTextView1.setText(String.format("%.2f%%", progress * 100 / (float) seekBar.getMax()));
        }
        else if(mState == State.FONT) {
            // Bands: 0..30 small, 31..70 medium, 71..100 large.
            if(progress<=30){
                mFontSize = 0;
            }
            else if(progress<=70){
                mFontSize = 1;
            }
            else {
                mFontSize = 2;
            }
            mControlTextView.setText(FONTSIZE_DESCRIBE[mFontSize]);
            mControlTextView1.setText(FONTSIZE_DESCRIBE[mFontSize]);
        }

    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if(mState == State.SKIP) {
            isTurned = false;
            // The jump target is the bar's fraction of the book; e.g. 2500 of 10000 in a 20000
            // book gives 5000. Page history is dropped because the new page has no recorded
            // neighbours.
            float per = (float)progress / seekBar.getMax();
            long position = ((long)(mBookLength * per));
            resetPages();
            if(position > mBookLength) {
                position = mBookLength;
                initTextBuffer(position - mBufferSize / 2);
                mReader.setPageStart(position);
                prePage(mReader);
            }
            else if(initTextBuffer(position)) {
                this.toPosition(mReader, position, false);
            }
            mReader.onDraw(mCurPageCanvas, mReaderHeight, mReaderWidth);
            mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
            mPageWidget.invalidate();
        }
        else if(mState == State.FONT){
            resetPages();
            // Setting the page end to its start makes nextPage lay out a fresh page from the same
            // start, which also sets mReadPosition to it; setFontSize then refills the buffer from
            // that position.
            mReader.setPageEnd(mReader.getPageStart());
            try {
                nextPage(mReader);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            setFontSize();
        }
        if(mControlPanelView.getVisibility() == View.VISIBLE) {
            closeControlPanel();
        }
    }
    
    /**
     * 关闭系统亮度自动调节
     * @param activity
     */
    private void stopAutoBrightness(Activity activity){
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }
    
      /**
       * Re-lays the page on screen with the new font index: recomputes page characters, uses slots
       * of 40 pages, refills the buffer around mReadPosition, and re-inits mReader with the new
       * top padding and word parameters. It then reads one page straight from the file at the old
       * page start.
       */
      private void setFontSize() {
          boolean isLastPage = false;
          long start = mReader.getPageStart();

          resetPages();
       
          mPageMaxChars = (mRealWidth * mRealHeight) / (FONTSIZE_MAP[mFontSize] * FONTSIZE_MAP[mFontSize]);
          mBufferSize = mPageMaxChars * 40;
          initTextBuffer(mReadPosition);
          Padding.top = Padding.left - FONTSIZE_MAP[mFontSize] / 5.0f;
          mReader.init(Padding.left, Padding.top, Padding.right, Padding.bottom, 
              WORD_PARAMETER[mFontSize][0], WORD_PARAMETER[mFontSize][1], WORD_PARAMETER[mFontSize][2],
                  FONTSIZE_MAP[mFontSize]);
          
          // For example, start 5000 at size 35 on 480 by 800 gives 384000 / 1225 = 313 characters,
          // so 5000..5313; an end at or past the book length is clamped and the page is marked as
          // the last.
          long end = start + mPageMaxChars;
          try {
              if(end >= mBookLength) {
                  isLastPage = true;
                  end = mBookLength;
              }
               mReader.changePage(getStringFromFile(start, end, mBookFile, false), start, 
                      end, true, false, false, null, isLastPage);
              
          } catch (IOException e) {
              e.printStackTrace();
          }
          mReader.onDraw(mCurPageCanvas, mReaderHeight, mReaderWidth);
          mReader.onDraw(mNextPageCanvas, mReaderHeight, mReaderWidth);
          mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
          mPageWidget.invalidate();
      }

      /**
       * 获得系统亮度
       * @param activity
       * @return 0-100
       */
      private int getScreeBrightness(Activity activity){
          int nowBrightnessValue=0;
          ContentResolver resolver = activity.getContentResolver();
          try {
              nowBrightnessValue = android.provider.Settings.System.getInt(
                      resolver, Settings.System.SCREEN_BRIGHTNESS);
          } 
          catch (Settings.SettingNotFoundException e) {
              e.printStackTrace();
          }
          // The system value 0..255 is scaled to 0..100 with integer division, e.g. 128 gives 50;
          // the result is 0 when the setting is missing.
          return nowBrightnessValue * 100 / 255;
      }
      
    private boolean isAutoBrightness(ContentResolver aContentResolver){
        // Returns false when the setting is missing.
        boolean automicBrightness = false;
        try {
            automicBrightness = Settings.System.getInt(aContentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automicBrightness;
    }
      
    private void setBrightness(int brightness) {
        // Values below 10 leave the window brightness unchanged; others become a fraction, e.g. 45
        // gives 0.45.
        if(brightness >= 10) {
            WindowManager.LayoutParams lp =getWindow().getAttributes();
            lp.screenBrightness = Float.valueOf(brightness) * (1f / 100f);
            getWindow().setAttributes(lp);
        }
    }

    private void openControlPanel() {
        // Panel visibility and isPanelOut change together; onTouchEvent depends on both.
        mControlPanelView.setVisibility(View.VISIBLE);
        isPanelOut = true;
    }
    
    private void closeControlPanel() {
        mControlPanelView.setVisibility(View.GONE);
        isPanelOut = false;
    }
    
    /**
     * 定位start, end
     * @param position
     */
    private void toPosition(BookReaderBitmap mReaderView, long position, boolean isStartPreBreak) {
        boolean isParaStart = false;
        boolean isHead = false;
        boolean isLastPage = false;
        // The page begins at position and takes up to mPageMaxChars characters, clamped to the
        // book. isStartPreBreak is passed in the argument slot where nextPage passes its
        // paragraph-start flag.
        long mStart = Math.min(position, mBookLength - 1);
        long mEnd = Math.min(mPageMaxChars + position, mBookLength);
        if(mEnd >= mBookLength) {
            isLastPage = true;
        }
        // Except at 0, the text is fetched from one character earlier and that character is
        // dropped, so the page still starts at position. For example, position 1000 with 426
        // characters fetches 999..1426 and lays out 1000..1426.
        if(mStart == 0) {
            isHead = true;
            isParaStart = true;
        }
        else {
            mStart--;
        }
        String text = getStringFromBuffer(mStart, mEnd);
        if(text.charAt(0) == '\r' && !isParaStart) {
            isParaStart = true;
        }
        if(!isHead) {
            text = text.substring(1);
            mStart ++;
        }
        
        mReaderView.changePage(text, mStart, mEnd, isStartPreBreak, false, false, null, isLastPage);
        // mReadPosition takes the requested position even when the page start was clamped to
        // mBookLength - 1.
        mReadPosition = position;
    }
  
    private void nextPage(BookReaderBitmap mReaderView) {
        boolean isLastPage = false;
        // The page on screen is recorded under the current key before moving, unless a record is
        // already there.
        if(mPages.get(mPagePointer) == null) {
            Page page = new Page(mReaderView.getPageStart(), mReaderView.getPageEnd(), mReaderView.getIsParaStart(), mReaderView.getIsParaEnd());
            mPages.put(mPagePointer, page);
        }
        
        mPagePointer++;
        Page page = mPages.get(mPagePointer);
        // A stored page, from turning back earlier, is laid out again with its own bounds and
        // flags.
        if(page != null){
            if(page.end >= mBookLength) {
                isLastPage = true;
            }
            mReaderView.changePage(getStringFromBuffer(page.start, page.end), page.start, page.end, page.isParaStart, page.isParaEnd, false, null, isLastPage);
            mReadPosition = page.start;
        }
        else {
            boolean isParaStart = false;
            boolean isHead = false;
            // Otherwise the new page starts where the shown page ends; e.g. 1000..1426 is followed
            // by 1426..1852.
            long mStart = Math.min(mReaderView.getPageEnd(), mBookLength - 1);
            long mEnd = Math.min(mReaderView.getPageEnd() + mPageMaxChars, mBookLength);
            if(mStart == 0) {
                isHead = true;
                isParaStart = true;
            }
            else {
                mStart--;
            }
            if(mEnd >= mBookLength) {
                isLastPage = true;
            }
            String text = getStringFromBuffer(mStart, mEnd);
            // The character before the page, in which any line break was read as '\r', decides
            // whether the page starts a paragraph.
            if(text.charAt(0) == '\r' && !isParaStart) {
                isParaStart = true;
            }
            if(!isHead) {
                text = text.substring(1);
                mStart ++;
            }
            mReaderView.changePage(text, mStart, mEnd, isParaStart, false, false, null, isLastPage);
            // After the increment above, mStart is back at the page start.
            mReadPosition = mStart;
        }
    }
    
    private void prePage(BookReaderBitmap mReaderView) {
      if(mPages.get(mPagePointer) == null) {
          Page page = new Page(mReaderView.getPageStart(), mReaderView.getPageEnd(), mReaderView.getIsParaStart(), mReaderView.getIsParaEnd());
          mPages.put(mPagePointer, page);
      }
      
      mPagePointer--;
      Page page = mPages.get(mPagePointer);
      if(page != null) {
        // Restores a recorded earlier page; a page restored here is never flagged as the last one.
        mReaderView.changePage(getStringFromBuffer(page.start, page.end), page.start, page.end, page.isParaStart, page.isParaEnd, false, null, false);
        mReadPosition = page.start;
        
      }
      else {
        // With no record, the previous page is estimated as the mPageMaxChars characters before
        // the current start, and the history restarts at key 0.
        resetPages();
        long start = Math.max(mReaderView.getPageStart() - mPageMaxChars, 0);
        long end = mReaderView.getPageStart();
        
        // If that reaches the book's start, the first page is laid out fresh: an end of 0 makes
        // nextPage start at 0.
        if(start == 0) {
            resetPages();
            mReaderView.setPageEnd(0);
            nextPage(mReaderView);
        }
        else {
            // Otherwise up to 100 characters after the page are fetched too and passed separately,
            // fewer near the end (a book 5050 long with the page ending at 5000 gives 49).
            // Example: start 5000 and 426 characters read 4574..5100, giving page 4574..5000 and
            // extra 5000..5100.
            int moreCount=100;
            if(moreCount + end >= mBookLength) {
              moreCount = (int) (mBookLength - end - 1);
              Log.i("fanye", "moreCount : " + moreCount);
            }
            StringBuilder sb = new StringBuilder(getStringFromBuffer(start, moreCount + end));
            mReaderView.changePage(sb.substring(0, sb.length() - moreCount), start, end, false, false, true, 
                    sb.substring(sb.length() - moreCount), false);
          
          // mReadPosition takes the start mReader reports after this layout.
          mReadPosition = mReaderView.getPageStart();
        }
      }
    }

    /**
     * Opens and decodes the file from its beginning on each call. Returns the end - start
     * characters at start, with each '\n' turned into '\r'. Returns null when start > end, when
     * nothing is read, or when the file ends before end.
     */
    private String getStringFromFile(long start, long end, File file, boolean isParaStart) throws IOException {
        if(start > end) {
            return null;
        }
        
        long realStart = 0;
        long realEnd;
        FileInputStream mFileInputStream = new FileInputStream(file);
        InputStreamReader ir = new InputStreamReader(mFileInputStream, mCharset);
        BufferedReader br = new BufferedReader(ir, 8192);
        StringBuilder sb = new StringBuilder();

        char c;
        int offset = 2000;
        char[] buf = new char[offset];
        int counter = 0;
        // Skips whole 2000-character blocks until start falls inside the next one, then single
        // characters. For example, start 4500 skips 0..2000 and 2000..4000, then 500 characters.
        do {
            realStart += counter;
            if(realStart <= start && realStart + offset >= start) {
                break;
            }
            counter = br.read(buf);
        }while(counter != -1);

        if(isParaStart) {
            while(true) {
                c = (char)br.read();
                if(realStart >= start || c == -1 || c == '\r' || c == '\n') {
                    break;
                }
                realStart++;
            }
        }
        else {
            while(realStart < start && br.read() != -1) {
                realStart++;
            }
        }
        realEnd = realStart;
        
        // A CR LF pair therefore becomes two '\r' characters.
        while(realEnd < end && (int)(c = (char)br.read()) != -1) {
            if(c=='\n') {
                c = '\r';
            }
            sb.append(c);
            realEnd++;
        }
        
        if(sb.length() == 0 || start < realStart){
            return null;
        }
        else if(realEnd >= end && end >= realStart) {
            br.close();
            ir.close();
            if(isParaStart) {
                realStart++;
            }
            return sb.substring(0, (int)(end-realStart));
        }
        else{
            return null;
        }
    }

    // 获取大小(字符数)
    private long getBookLength(File file){
      // Counts decoded characters in reads of up to 10000; the result is -1 on an IO error.
      long length=0;
        try {
            FileInputStream fi = new FileInputStream(file);
            Log.i("fanye", mCharset);
            InputStreamReader ir = new InputStreamReader(fi, mCharset);
            char[] buf = new char[10000];
            int num;
            while((num = ir.read(buf)) != -1) {
                length += num;
            }
            ir.close();
        } catch (IOException e) {
            e.printStackTrace();
            length = -1;
        }
        return length;
    }
    
    
    private void resetPages() {
        // Clears page history; it is called whenever pages are laid out from scratch.
        mPagePointer = 0;
        mPages.clear();
    }
    
    private View findViewByResource(int resource){
        // Inflates without a parent, so the caller sets layout params and attaches the view.
        View view = this.getLayoutInflater().inflate(
        resource, null, false);
        return view;
    }
    
    /**
     * get string from range start to end
     * @param start
     * @param end
     * @return the string, or null if start >= end
     */
    private synchronized String getStringFromBuffer(long start, long end) {
        String str = null;
        if(start >= end) {
            return null;
        }
        else {
            // Indexes are relative to the pointer slot. For example, with slots of 8520 at 11480,
            // 20000 and 28520 and the pointer on 20000, the range 28000..28426 maps to 8000..8426.
            int rStart = (int)(start - mBufferStart[mLnm.getPointer()]);
            int rEnd = (int)(end - mBufferStart[mLnm.getPointer()]);
            
            Log.i("fanye", mBufferStart[mLnm.getPointer()] + ", end : " + end + " book length : " + mBookLength + ", buffer[i] size : " + mTextBuffer[1].length());
            Log.i("fanye", "pointer : " + mLnm.getPointer());
            
            // If start is past the slot's end, the pointer moves to the next slot and the slot
            // after that is refilled in the background. For example, 28600..29026 moves the
            // pointer to the slot at 28520 (indexes 80..506) and refills the slot at 11480 with
            // 37040..45560.
            if(rStart >= mTextBuffer[mLnm.getPointer()].length()) {
                mLnm.forwardLoop();
                if(!mThreadLock) {
                    new BufferReflash().execute(false);
                }
                rStart = (int)(start - mBufferStart[mLnm.getPointer()]);
                rEnd = (int)(end - mBufferStart[mLnm.getPointer()]);
                mTextBuffer[mLnm.getPointer()].substring(rStart, rEnd);
            }
            // If the range lies wholly before the slot, the pointer moves back and the slot before
            // the new pointer is refilled backward.
            if(rEnd < 0) {
                mLnm.backwardLoop();
                if(!mThreadLock) {
                    new BufferReflash().execute(true);
                }
                rStart = (int)(start - mBufferStart[mLnm.getPointer()]);
                rEnd = (int)(end - mBufferStart[mLnm.getPointer()]);
                mTextBuffer[mLnm.getPointer()].substring(rStart, rEnd);
            }
            // A range straddling two slots is joined from the end of one and the start of the
            // other; e.g. 28400..28826 takes 8400..8520 of the slot at 20000 and 0..306 of the
            // slot at 28520. Only the pointer slot and one neighbour are used, so a range must fit
            // in them.
            if(rStart < 0) {
                rStart = (int)(start - mBufferStart[mLnm.getBackwardNumber(mLnm.getPointer())]);
                str = new StringBuilder(mTextBuffer[mLnm.getBackwardNumber(mLnm.getPointer())].substring(rStart)) + mTextBuffer[mLnm.getPointer()].substring(0, rEnd);
            }
            else if(rEnd > mTextBuffer[mLnm.getPointer()].length()) {
                rEnd = (int)(end - mBufferStart[mLnm.getForwardNumber(mLnm.getPointer())]);
                str = new StringBuilder(mTextBuffer[mLnm.getPointer()].substring(rStart)) + mTextBuffer[mLnm.getForwardNumber(mLnm.getPointer())].substring(0, rEnd);
            }
            else {
                str = mTextBuffer[mLnm.getPointer()].substring(rStart, rEnd);
            }
        }
        
        return str;
        
    }
    /**
     * Counter cycling through 0..max: with max 2, forward goes 0, 1, 2, 0 and backward 0, 2, 1, 0.
     * The get methods return a neighbour without moving the pointer, and -1 for an index outside
     * 0..max.
     */
    private class LoopNumberManager{
        private int max;
        private int pointer;
        
        LoopNumberManager(int max, int pointer) {
            this.max = max;
            this.pointer = pointer;
        }
        
        public void forwardLoop() {
            pointer = pointer == max ? 0 : pointer + 1;
        }
        
        public void backwardLoop() {
            pointer = pointer == 0 ? max : pointer - 1;
        }
        
        public int getForwardNumber(int number) {
            return (number > max || number < 0) ? -1 : (number == max ? 0 : number + 1);
        }
        
        public int getBackwardNumber(int number) {
            return (number > max || number < 0) ? -1 : (number == 0 ? max : number - 1);
        }
        
        public int getPointer() {
            return pointer;
        }
        
        public void setPointer(int p) {
            pointer =p;
        }
    }
    
    /**
     * What the seek bar panel currently drives; NONE keeps the panel closed.
     */
    private enum State {
        NONE,
        SKIP,
        BRIGHT,
        FONT,
        CARTOON,
    }
    
    /**
     * Static page paddings shared by init and setFontSize; left equals right, and top shrinks as
     * the font grows.
     */
    private static class Padding {
        static float top;
        static float bottom;
        static float left;
        static float right;
    }
}
