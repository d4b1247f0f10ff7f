/*
 * Shows one bitmap full-screen on a black background and lets the user pan it with one finger,
 * pinch-zoom it with two and toggle zoom with a double tap. Each setImageResource variant recycles
 * the previous bitmap, loads the new one, records its size and calls adjustScreen to pick the fit
 * zoom before invalidating. Every onDraw rebuilds the visible part of the bitmap from shared
 * fields: setImageinfo centers axes that fit, calc_position turns offsets and zoom into the src
 * rect, and that rect is stretched onto the full-screen dst rect. Touch handlers and the zoom
 * animation timer change offsets, zoom and the moving flag, then request a redraw.
 */
package com.dallario.tpan.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dallario.tpan.R;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class HawkView extends View{
	public static final char FILE_TOKEN = '?';
	private static final String TAG = "TpanApp."+HawkView.class.getSimpleName();
	private Bitmap m_bBitmap = null;
	private int m_icurrentx = 0;           // x position
	private int m_icurrenty = 0;         // y position
	private int m_isrceen_width = 0;      // screen width
	private int m_isrceen_height = 0;     // screen height
	/**
	 * Decode target of 1.5 times the screen size per axis; decodeBitmapFile subsamples files
	 * larger than this.
	 */
	private int REQUIRED_SIZE_WIDTH;
	private int REQUIRED_SIZE_HEIGHT;
	private int m_ibmp_width = 0;         // origin width of bitmap
	private int m_ibmp_height = 0;        // origin height of bitmap
	private int m_ichangedx = 0;         // move length
	private int m_ichangedy = 0;
	/**
	 * Bitmap pixels per screen pixel: the src rect is the screen size times this value, so a
	 * larger value shows more of the image and a smaller one magnifies it.
	 */
	private double m_fzoomcount = 1;      // zoom scope
	/**
	 * Upper bound for m_fzoomcount, set by adjustScreen to the fit zoom; pinching keeps the zoom
	 * between 0.4 and this value.
	 */
	private double m_fmaxzoomin = 1;      // max of zoom in
	private boolean m_bisScreenVertical = true;  // vertical or horizontal screen
	/**
	 * Divisor that turns a change in finger distance into a zoom change: a 40 pixel pinch changes
	 * m_fzoomcount by 0.1.
	 */
	private final float m_fzoom_rate = 400.0f;    // rate of zoom & distance
	private float m_fscreen_h_w_value = 0;  // h / w of screen
	private float m_fimage_h_w_value = 0; // image of h / w 
	private boolean m_bisbigpic = false;   // if the pic is bigger than screen
	/**
	 * When true, calc_position applies the drag offsets; when false, it keeps the point stored by
	 * centerxy in the middle of the screen, as during pinch and animated zoom.
	 */
	private boolean m_bdomoving = true;
	private float m_flastx = 0;
	private float m_flasty = 0;
	/**
	 * Finger distance at the previous two-finger move; 0 means no baseline yet, so the next move
	 * only records one.
	 */
	private double m_fdistance = 0;
	private int m_idynamic_centerx = 0;
	private int m_idynamic_centery = 0;
	private Rect src = null; // The part of the bitmap you want to draw
	private Rect dst = null; // The destination place for your painting.
	/**
	 * Set false on finger down and true on finger up; do_touchmove pans while it is false or while
	 * the zoom is below the fit zoom.
	 */
	private boolean m_bcanTurnto = false;
	private Timer timerforzoom = null;
	/**
	 * Time of the last down that may start a double tap; reset to 0 after a double tap or a late
	 * move, so the next down can't pair with it.
	 */
	private long m_llastclicktime = 0;
	private final int m_imindoublecilcktime = 300;
	private int m_iclickcount = 0;
	/**
	 * True for resource images, passed bitmaps and paths prefixed with FILE_TOKEN; a thumb is
	 * stretched to fit even when small and ignores double-tap zoom.
	 */
	private boolean m_isthumb = false;
	private boolean m_isLowSdkVersion = false;  //是否是2.2以下版本

	// override the 3-aubclass of constructor
	public HawkView(Context context)
	{
		super(context);
		initial(context); 
	}
	public HawkView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initial(context); 
	}
	public HawkView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initial(context);
	}

	// initial method
	public void initial(Context context)
	{
		// Screen size must be known before the first image loads, because adjustScreen and the
		// required decode size depend on it.
		try {
			getScreenWH(context);
		} catch (Exception e) {
			Log.i(TAG,
					"Can not get srceen width & height!");
			e.printStackTrace();
		}
		// Half the size is added through a right shift: a 480 by 800 screen gives a required size
		// of 720 by 1200.
		REQUIRED_SIZE_WIDTH = m_isrceen_width + (m_isrceen_width>>1);
		REQUIRED_SIZE_HEIGHT = m_isrceen_height + (m_isrceen_height>>1);
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
        // A default image is loaded at once so onDraw has a bitmap to draw.
        setImageResource(R.drawable.icon);
        // dst covers the whole screen unless the pre-Froyo path in onDraw rewrites it.
        dst = new Rect(0, 0, m_isrceen_width, m_isrceen_height);
        src = new Rect(0,0,0,0);
        m_isLowSdkVersion = issdkVersionLessThan8();
	}
	
	// resource is an image from the app resources
	public int setImageResource(int resid)
	{
		InputStream inputStreams;
		// -1 selects the not-supported image instead of a resource id.
		if (resid == -1) {
			inputStreams = getContext().getResources().openRawResource(R.drawable.notsupportformat);
		} else {
			inputStreams = getContext().getResources().openRawResource(resid);
		}
		if (m_bBitmap != null && !m_bBitmap.isRecycled()) {
        	m_bBitmap.recycle();
        	m_bBitmap = null;
        	System.gc();
		}
		// Resource images are always treated as thumbs, so a small one is stretched to fit.
		m_isthumb = true;
		m_bBitmap = BitmapFactory.decodeStream(inputStreams);
		m_ibmp_width = m_bBitmap.getWidth();
        m_ibmp_height = m_bBitmap.getHeight();
        m_fimage_h_w_value = m_ibmp_height * 1.0f / m_ibmp_width;
        adjustScreen();
		invalidate();
		Log.i(TAG, "w:" + m_ibmp_width + "---" + m_ibmp_height
				+ "Zoom:" + m_fzoomcount);
		return 0;
	}
	
	// load and adjust bitmap
	public int setImageResource(String path)
	{
		Log.i(TAG, "set image resource: " + path);

		if (m_bBitmap != null && !m_bBitmap.isRecycled()) {
        	m_bBitmap.recycle();
        	m_bBitmap = null;
        	System.gc();
		}
		// isThumb strips a leading FILE_TOKEN and sets the thumb flag before decoding, so "?a.jpg"
		// decodes "a.jpg" as a thumb.
		m_bBitmap = decodeBitmapFile(isThumb(path));
		// A file that can't be decoded, or that ran out of memory, yields null; it is replaced by
		// the not-supported image so the size reads below get a bitmap.
		if (m_bBitmap == null) {

			m_bBitmap = BitmapFactory.decodeResource(this.getContext()
					.getResources(), R.drawable.notsupportformat);
		}
		
		m_ibmp_width = m_bBitmap.getWidth();
        m_ibmp_height = m_bBitmap.getHeight();
        // Height over width, compared with the screen ratio in adjustScreen to decide which axis
        // limits the fit.
        m_fimage_h_w_value = m_ibmp_height * 1.0f / m_ibmp_width;
        adjustScreen();
		invalidate();
		Log.i(TAG, "adjust: w:" + m_ibmp_width + "---" + m_ibmp_height
				+ "Zoom:" + m_fzoomcount);
		return 0;
	}
	
	// set a ready bitmap, which is treated as a thumb
	public int setImageResouce(Bitmap bitmap)
	{
		// A null bitmap is ignored and the current image stays.
		if(bitmap != null)
		{
			if(m_bBitmap != null && !m_bBitmap.isRecycled())
			{
				// The view keeps the passed bitmap from here on; the one it held before is
				// recycled, and a later load or recyleView recycles this one.
				m_bBitmap.recycle();
				m_bBitmap = null;
			}
			m_bBitmap = bitmap;
			m_isthumb = true;
			m_ibmp_width = m_bBitmap.getWidth();
	        m_ibmp_height = m_bBitmap.getHeight();
	        m_fimage_h_w_value = m_ibmp_height * 1.0f / m_ibmp_width;
	        adjustScreen();
			invalidate();
			Log.i(TAG,"ImageResouce:" + "---------" + "adjust: w:" + m_ibmp_width + "---" + m_ibmp_height);
		}
		return 0;
	}
	
	public Bitmap getBitmapRotate(String path, int width, int height,
			int angle) {
		// width and height are not used; the file is decoded at the size decodeBitmapFile picks
		// and then rotated by angle degrees.
		return decodeBitmapRotate(path, angle);
		}

	private Bitmap decodeBitmapRotate(String fileName, Integer angle) {
		Bitmap srcBmp = null;
		// Any exception, including a failed decode that then breaks at getWidth, is logged and
		// null is returned.
		try {
			Bitmap _srcBmp = decodeBitmapFile(fileName);
			// createBitmap with a rotation matrix yields a new bitmap; for 90 or 270 degrees its
			// width and height are swapped.
			Matrix m = new Matrix();
			m.setRotate(angle);
			srcBmp = Bitmap.createBitmap(_srcBmp, 0, 0, _srcBmp.getWidth(),
			_srcBmp.getHeight(), m, false);
			} catch (Exception e) {
			Log.e("tag", e.getMessage(), e);
	} return srcBmp;
	}
	
	private String isThumb(String path)
	{
		// A leading FILE_TOKEN marks a thumb: it is removed from the returned path and m_isthumb
		// is set; any other path clears the flag.
		if(path.charAt(0) == FILE_TOKEN)
		{
			path = path.substring(1);
			m_isthumb = true;
		}else {
			m_isthumb = false;
		}
		return path;
	}
	
	// decode the file, sampled down when it is larger than the required size
	private Bitmap decodeBitmapFile(String fpath)
	{
		Bitmap photo = null;
		try {
			BitmapFactory.Options option = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so the sample size can be chosen without
			// allocating pixels.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fpath,option);
		
			int width_tmp = option.outWidth;
			int height_tmp = option.outHeight;
			int scale = 1;
			// Sample size is the larger whole-number ratio of image to required size: against 720
			// by 1200, a 3000 by 4000 image gives rateW 4 and rateH 3, so scale 4 and about 750 by
			// 1000 pixels; an image only slightly over the limit gets ratio 1 and is not reduced.
			if (width_tmp > REQUIRED_SIZE_WIDTH || height_tmp > REQUIRED_SIZE_HEIGHT)	{
				int rateW = width_tmp / REQUIRED_SIZE_WIDTH;
				int rateH = height_tmp / REQUIRED_SIZE_HEIGHT;
				scale = rateW > rateH ? rateW : rateH ;
				Log.i(TAG, "decodeBitmap s " + scale + "w " + width_tmp + "h " + height_tmp);
			}
				option.inJustDecodeBounds = false;
				option.inDither = false;
				option.inPurgeable = true;
				option.inTempStorage = new byte[16 * 1024];
				option.inSampleSize = scale;
				photo = BitmapFactory.decodeFile(fpath, option);
				return photo;
		} catch (OutOfMemoryError err) {
			Log.e(TAG, "DecodeFileDescriptor OutOfMemoryError", err);
			if (photo != null) {
				if(!photo.isRecycled())
				{
					photo.recycle();
				}
			}
			System.gc();
		}catch (Exception e) {
			Log.e(TAG, "DecodeFileDescriptor Exception", e);
			if (photo != null) {
				if(!photo.isRecycled())
				{
					photo.recycle();
				}
			}
		}
		
		return null;
	}
					
	public int setImageResource(InputStream inputStream)
	{
		Log.i(TAG, inputStream.toString());
		if (m_bBitmap != null && !m_bBitmap.isRecycled()) {
			m_bBitmap.recycle();
			m_bBitmap = null;
			System.gc();
		}
		// The stream is decoded at full size without subsampling, and m_isthumb keeps the value
		// the previous load set.
		m_bBitmap = BitmapFactory.decodeStream(inputStream);
		// As for a path, a stream that does not decode shows the not-supported image.
		if (m_bBitmap == null) {
			m_bBitmap = BitmapFactory.decodeResource(this.getContext()
					.getResources(), R.drawable.notsupportformat);
		}
		m_ibmp_width = m_bBitmap.getWidth();
		m_ibmp_height = m_bBitmap.getHeight();
		m_fimage_h_w_value = m_ibmp_height * 1.0f / m_ibmp_width;
		adjustScreen();
		invalidate();
		Log.i(TAG, "w:" + m_ibmp_width + "---" + m_ibmp_height
				+ "Zoom:" + m_fzoomcount);
		return 0;
	}
	
	// call(rendering) when resource changed. 
	@Override
	protected void onDraw(Canvas canvas) {
		// Order matters: setImageinfo recenters axes that fit at the current zoom, then
		// calc_position builds src from those offsets; src may reach outside the bitmap, which
		// leaves black borders around a centered image.
		setImageinfo();
		calc_position();
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,  Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawColor(Color.BLACK);
		// Before Froyo, src is clipped to start inside the bitmap and dst is shifted to match,
		// instead of drawing with a src rect that has negative corners.
		if(m_isLowSdkVersion){
			adjustLowersdkVersion();
		}
		canvas.drawBitmap(m_bBitmap, src, dst, null);
	}
	
	private void adjustLowersdkVersion() {

		// A negative src corner is an empty band; dividing by the zoom turns it into screen
		// pixels, so src.left -400 at zoom 2 puts dst.left at 200.
		dst.left = src.left >= 0 ? 0 : (int)(Math.abs(src.left)/m_fzoomcount);
		dst.top = src.top >= 0 ? 0 : (int)(Math.abs(src.top)/m_fzoomcount);
		dst.right = dst.left + (int)(m_ibmp_width / m_fzoomcount);
		dst.bottom = dst.top + (int)(m_ibmp_height / m_fzoomcount);
	
		// Right and bottom are taken from the unclipped left and top, so they are set before those
		// are clamped to 0.
		src.right = src.left + (int)(m_isrceen_width * m_fzoomcount);
		src.bottom = src.top + (int)(m_isrceen_height * m_fzoomcount);
		src.left = src.left >= 0 ? src.left : 0;
		src.top = src.top >= 0 ? src.top : 0;
	
	}
	
	private void adjustLowersdkVersion2() {
		dst.left = src.left >= 0 ? 0 : (int)(Math.abs(src.left)/m_fzoomcount);
		dst.top = src.top >= 0 ? 0 : (int)(Math.abs(src.top)/m_fzoomcount);
		dst.right = (int)(src.right/m_fzoomcount);
		dst.bottom = (int)(src.bottom/m_fzoomcount);
		if(src.top < 0 ){
			src.top = 0;
		}
		
		if(src.left < 0 ){
			src.left = 0;
		}
		
		if(src.right > m_ibmp_width ){
			src.right = m_ibmp_width;
		}
		
		if(src.bottom > m_ibmp_height ){
			src.bottom = m_ibmp_height;
		}
	}

	@SuppressWarnings("deprecation")
	private boolean issdkVersionLessThan8(){
		// Build.VERSION.SDK holds the API level as a string; FROYO is level 8.
		String sdkVersionString = android.os.Build.VERSION.SDK;
		int sdkVersion = Integer.valueOf(sdkVersionString).intValue();
		return sdkVersion < android.os.Build.VERSION_CODES.FROYO;
	}
	
	// calculate and get screen width & height
	protected void getScreenWH(Context context) 
	{
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		m_isrceen_width = metric.widthPixels;
		m_isrceen_height = metric.heightPixels;
		// A square screen counts as horizontal.
		m_bisScreenVertical = m_isrceen_height > m_isrceen_width ? true : false;
		m_fscreen_h_w_value = m_isrceen_height * 1.0f / m_isrceen_width;
	}
	
	// calculate the source rect position for drawing
	private void calc_position() {
		// Offsets are in bitmap pixels; an axis that fits on screen at the current zoom ignores
		// drag input.
		if ((m_ibmp_height / m_fzoomcount) <= m_isrceen_height) {
			m_ichangedy = 0;
		}
		if ((m_ibmp_width / m_fzoomcount) <= m_isrceen_width) {
			m_ichangedx = 0;
		}
		// Dragging adds the pending offset; otherwise the top-left is placed so that the stored
		// center point lands mid-screen.
		if(m_bdomoving){
		m_icurrentx = m_ichangedx + m_icurrentx;
		m_icurrenty = m_ichangedy + m_icurrenty;
		} else {
			m_icurrentx = (int)(m_idynamic_centerx - (m_isrceen_width*m_fzoomcount)/2.0);
			m_icurrenty = (int)(m_idynamic_centery - (m_isrceen_height*m_fzoomcount)/2.0);
		}
		// The window is first kept from running past the right edge, then from the left: when the
		// whole width fits it is centered with a negative offset, e.g. a 960 wide bitmap on a 480
		// screen at zoom 2.5 gives -(600 - 480) = -120; otherwise it snaps to 0.
		if (Double.compare((m_icurrentx + m_isrceen_width * m_fzoomcount), m_ibmp_width) > 0) {
			m_icurrentx = (int) (m_ibmp_width - m_isrceen_width * m_fzoomcount);
		}
		if (Double.compare(m_icurrentx, -0.1f) < 0) {
			if (m_ibmp_width / m_fzoomcount <= m_isrceen_width) {
				m_icurrentx = 0
						- (int) (m_isrceen_width * m_fzoomcount / 2.0 - m_ibmp_width / 2);
			} else {
				m_icurrentx = 0;
			}
		}
		// The same two clamps, for the vertical axis.
		if (Double.compare((m_icurrenty + m_isrceen_height * m_fzoomcount), m_ibmp_height) > 0) {
			m_icurrenty = (int) (m_ibmp_height - m_isrceen_height * m_fzoomcount);
		}
		if (Double.compare(m_icurrenty, -0.1f) < 0) {
			if (m_ibmp_height / m_fzoomcount <= m_isrceen_height) {
				m_icurrenty = 0
						- (int) (m_isrceen_height * m_fzoomcount / 2.0 - m_ibmp_height / 2);
			} else {
				m_icurrenty = 0;
			}
		}
		// src spans the screen size times the zoom, starting at the clamped offsets.
		src.left = m_icurrentx;
		src.top = m_icurrenty;
		src.right = (int)(m_icurrentx + m_isrceen_width * m_fzoomcount);
		src.bottom = (int)(m_icurrenty + m_isrceen_height * m_fzoomcount);
	}
	
	// set image info, get the start point x,y position of image
	private void setImageinfo() {
		// For an image marked big, each axis that fits at the current zoom is centered with the
		// same offset formula that calc_position uses.
		if (m_bisbigpic) {
			if (m_ibmp_height / m_fzoomcount <= m_isrceen_height) {
				m_icurrenty = 0
						- (int) (m_isrceen_height * m_fzoomcount / 2.0 - m_ibmp_height / 2);
			}
			if (m_ibmp_width / m_fzoomcount <= m_isrceen_width) {
				m_icurrentx = 0
						- (int) (m_isrceen_width * m_fzoomcount / 2.0 - m_ibmp_width / 2);
			}
		} else {
			// For a small image the centering offset is the same value written the other way
			// round; once the image overflows the screen at the current zoom it is marked big, and
			// the first branch applies until adjustScreen clears the flag.
			if (m_ibmp_height / m_fzoomcount <= m_isrceen_height) {
				m_icurrenty = (int) (m_ibmp_height / 2 - m_isrceen_height
						* m_fzoomcount / 2.0);
			}
			if (m_ibmp_width / m_fzoomcount <= m_isrceen_width) {
				m_icurrentx = (int) (m_ibmp_width / 2 - m_isrceen_width
						* m_fzoomcount / 2.0);
			}
			if (m_ibmp_width / m_fzoomcount > m_isrceen_width
					|| m_ibmp_height / m_fzoomcount > m_isrceen_height) {

				m_bisbigpic = true;
			}
		}
	}
	
	// adjust screen and max of zoom in 
	private void adjustScreen() {
		// An image smaller than the screen on both axes is shown at its own size (zoom 1), unless
		// it is a thumb, which is stretched to fit.
		if (this.m_ibmp_width < this.m_isrceen_width
				&& this.m_ibmp_height < this.m_isrceen_height) {

			m_bisbigpic = false;
			m_fzoomcount = 1;
			if(m_isthumb){
			// Both orientations choose the same way: an image relatively taller than the screen is
			// fitted by height, otherwise by width; a 240 by 200 thumb on a 480 by 800 screen has
			// ratio 0.83, below 1.67, so the zoom is 240/480 = 0.5 and the image fills the width.
			if (m_bisScreenVertical && m_fimage_h_w_value > m_fscreen_h_w_value) {
				m_fzoomcount = m_ibmp_height * 1.0f / m_isrceen_height;
			} else if (m_bisScreenVertical && !(m_fimage_h_w_value > m_fscreen_h_w_value)) {
				m_fzoomcount = m_ibmp_width * 1.0f / m_isrceen_width;
			} else if (!m_bisScreenVertical && m_fimage_h_w_value > m_fscreen_h_w_value) {
				m_fzoomcount = m_ibmp_height * 1.0f / m_isrceen_height;
			} else if (!m_bisScreenVertical && !(m_fimage_h_w_value > m_fscreen_h_w_value)) {
				m_fzoomcount = m_ibmp_width * 1.0f / m_isrceen_width;
			}
			}
			
		} else {
			// A larger image uses the same fit rule; 960 by 800 on 480 by 800 gives zoom 2.0, so
			// each screen pixel covers two bitmap pixels.
			if (m_bisScreenVertical && m_fimage_h_w_value > m_fscreen_h_w_value) {
				m_fzoomcount = m_ibmp_height * 1.0f / m_isrceen_height;
			} else if (m_bisScreenVertical && !(m_fimage_h_w_value > m_fscreen_h_w_value)) {
				m_fzoomcount = m_ibmp_width * 1.0f / m_isrceen_width;
			} else if (!m_bisScreenVertical && m_fimage_h_w_value > m_fscreen_h_w_value) {
				m_fzoomcount = m_ibmp_height * 1.0f / m_isrceen_height;
			} else if (!m_bisScreenVertical && !(m_fimage_h_w_value > m_fscreen_h_w_value)) {
				m_fzoomcount = m_ibmp_width * 1.0f / m_isrceen_width;
			}
			m_bisbigpic = true;
		}
		
		// The fit zoom becomes the bound for pinching and the value a double tap returns to; a
		// small non-thumb image is therefore limited to zoom 1.
		m_fmaxzoomin = m_fzoomcount;
	}

	// overide touch event to set change value
	public void setM_ichangedx(int m_ichangedx) {
		// Converts a drag in screen pixels to bitmap pixels: 10 pixels at zoom 2 move the window
		// by 20.
		this.m_ichangedx = (int)(m_ichangedx*m_fzoomcount);
	}

	public void setM_ichangedy(int m_ichangedy) {
		this.m_ichangedy = (int)(m_ichangedy*m_fzoomcount);
	}

	// set zoom scope value
	public void setM_fzoomcount(double m_fzoomcount) {
		// Spreading the fingers gives a negative argument and lowers the value, which magnifies;
		// the result is then clamped to between 0.4 and m_fmaxzoomin.
		this.m_fzoomcount += (m_fzoomcount / m_fzoom_rate);
		if(Double.compare(this.m_fzoomcount, m_fmaxzoomin)  >= 0){
			this.m_fzoomcount = m_fmaxzoomin;
		}
		
		if(Double.compare(this.m_fzoomcount, 0.4f)  < 0){
			this.m_fzoomcount = 0.4f;
		}
	}

	// listen touch event down and double
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointcount = event.getPointerCount();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_bcanTurnto = false;
			// A down within 300 ms of the recorded click time and within 100 pixels of the last
			// touch position starts the animated zoom: toward 0.7 when at the fit zoom, back to
			// the fit zoom otherwise.
			m_iclickcount++;
			if(m_iclickcount == 1){
				long clicktime1 = System.currentTimeMillis();
				
				if(clicktime1 - m_llastclicktime <  m_imindoublecilcktime){
					if(Double.compare(Math.hypot(event.getX(0) - m_flastx, event.getY(0) - m_flasty), 100) < 0){
						if(Double.compare(m_fzoomcount,m_fmaxzoomin) ==0){
							animationzoom(true);	
						} else {
							animationzoom(false);
						}
						m_llastclicktime = 0;
					}
					else {
						m_llastclicktime = clicktime1;
					}
				} else {
					m_llastclicktime = clicktime1;
				}
			} else if(m_iclickcount==2) {
			long clicktime = System.currentTimeMillis();
			if(clicktime - m_llastclicktime <  m_imindoublecilcktime){
				if(Double.compare(Math.hypot(event.getX(0) - m_flastx, event.getY(0) - m_flasty), 100) < 0){
					// set this is max zoom in zoom :1
				if(Double.compare(m_fzoomcount,m_fmaxzoomin) ==0){
					animationzoom(true);	
				} else {
					animationzoom(false);
				}
				m_llastclicktime = 0;
				}
				else {
					m_llastclicktime = clicktime;
				}
			} else {
				m_llastclicktime = clicktime;
			}
			m_iclickcount = 0;
			}
			// Stored as the start point for panning and for the next double-tap distance check.
			m_flastx = event.getX();
			m_flasty = event.getY();
			break;
		// getAction is not masked, so the constant tells which pointer index changed:
		// ACTION_POINTER_DOWN for index 0, ACTION_POINTER_2_DOWN for index 1. Saving the center
		// and stopping drag keeps the same image point mid-screen while pinching.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			centerxy();
			m_bdomoving = false;
			break;	
		case MotionEvent.ACTION_POINTER_UP:
			// first pointer went up, the second one stays
			m_fdistance = 0;
			m_flastx = event.getX(1);
			m_flasty = event.getY(1);
			m_bdomoving = true;
			break;
		// The second pointer went up, so panning continues from pointer 0.
		case MotionEvent.ACTION_POINTER_2_UP:
			m_fdistance = 0;
			m_flastx = event.getX(0);
			m_flasty = event.getY(0);
			m_bdomoving = true;
			break;
		case MotionEvent.ACTION_MOVE:
			long clicktime1 = System.currentTimeMillis();
			// A move more than 300 ms after the recorded click time ends any pending double tap.
			if (clicktime1 > m_llastclicktime + m_imindoublecilcktime){
				m_iclickcount = 0;
				m_llastclicktime = 0;
			}
			if(pointcount == 1){
			do_touchmove(event,true);
			
			}
			else if(pointcount == 2) {
		double t_fdistance = Math.hypot((event.getX(0) - event.getX(1)),
			(event.getY(0) - event.getY(1)));
	
		// A distance of 1.5 or less means no baseline (up events reset it to 0), so the first
		// two-finger move only records it and leaves the switch; after that, a change from 200 to
		// 240 pixels calls do_zoom(-40).
		if (Double.compare(m_fdistance, 1.5) <= 0){
		m_fdistance = t_fdistance;
		break;
		}
		if (Double.compare(m_fdistance, t_fdistance) != 0){
			do_zoom((m_fdistance - t_fdistance));
			m_fdistance = t_fdistance;
			}
	}
		break;
		case MotionEvent.ACTION_UP:
			m_fdistance = 0;
			m_bcanTurnto = true;
			if(m_iclickcount==2){
				m_iclickcount=0;
			}
			break;
		default:
			break;
		}
		// The event is passed on so that the clickable view still handles clicks.
		return super.onTouchEvent(event);
	}
	
	private void do_touchmove(MotionEvent event, boolean isSinglePoint){
		float x = event.getX(0);
		float y = event.getY(0);
		// A single-finger move applies the full finger delta; the other mode halves it.
		float proportion = isSinglePoint ? 1 : 2;
		if (Float.compare(x,m_flastx) != 0
				|| Float.compare(y,m_flasty) != 0
				){
				if (checkmin() == false
						|| m_bcanTurnto == false) {
					// The delta is last minus current, so dragging right moves the window left and
					// the image follows the finger; the new point becomes the base for the next
					// move.
					setM_ichangedx((int) ((m_flastx - x)/proportion));
					setM_ichangedy((int) ((m_flasty - y)/proportion));
					m_flastx = x;
					m_flasty = y;
					invalidate();
				}
				}
	}
	public boolean checkmin(){
		// True when the zoom is at or above the fit zoom, i.e. the whole image is shown.
		return Double.compare(m_fmaxzoomin,m_fzoomcount) <=0;
	}
	private void do_zoom(double changeddistance) {

		setM_fzoomcount(changeddistance);
		invalidate();

	}
	public double getZoomScale(){
		return m_fzoomcount;
	}
	public void centerxy(){
		// The bitmap coordinate now at screen center; calc_position keeps it there while
		// m_bdomoving is false.
		m_idynamic_centerx = (int)(m_icurrentx + (m_isrceen_width*m_fzoomcount)/2.0);
		m_idynamic_centery = (int)(m_icurrenty + (m_isrceen_height*m_fzoomcount)/2.0);
	}
	public void animationzoom(final boolean iszoomout) {
		// Thumbs never animate.
		if(m_isthumb){
		return;
		}
		centerxy();
		m_bdomoving = false;
		// A zoom still running is stopped, so only the new one moves the zoom and ends.
		if (timerforzoom != null) {
			timerforzoom.cancel();
		}
		// Every 20 ms, on the timer thread, the zoom moves by a tenth of the gap between 0.7 and
		// the fit zoom, so a full run takes about ten ticks; with a fit zoom of 2.5 each step is
		// 0.18. postInvalidate is used because the tick is not on the UI thread.
		if (iszoomout) {
			timerforzoom = new Timer();
			timerforzoom.schedule(new TimerTask() {
				@Override
				public void run() {
					HawkView.this.m_fzoomcount -= (m_fmaxzoomin - 0.7)/10.0;
					// Reaching 0.7 stops the timer, pins the zoom there and hands control back to
					// dragging.
					if (Double.compare(HawkView.this.m_fzoomcount, 0.7) <= 0) {
						if (timerforzoom != null) {
							timerforzoom.cancel();
							timerforzoom = null;
							HawkView.this.m_fzoomcount = 0.7;
							m_bdomoving = true;
						}
					}
					
					HawkView.this.postInvalidate();
				}
			}, 0, 20);
		} else {
			timerforzoom = new Timer();
			timerforzoom.schedule(new TimerTask() {
				@Override
				public void run() {
					HawkView.this.m_fzoomcount += (m_fmaxzoomin - 0.7)/10.0;
					// This direction stops at the fit zoom and pins the zoom there.
					if (Double.compare(HawkView.this.m_fzoomcount ,m_fmaxzoomin) >= 0) {
						if (timerforzoom != null) {
							timerforzoom.cancel();
							timerforzoom = null;
							HawkView.this.m_fzoomcount = m_fmaxzoomin;
							m_bdomoving = true;
						}
					}
					HawkView.this.postInvalidate();
				}
			}, 0, 20);
		}
	}
	
	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();
	}
	
	public void recyleView() {
		// Frees the current bitmap; a later setImageResource call loads a new one.
		this.destroyDrawingCache();
		if (m_bBitmap != null && !m_bBitmap.isRecycled()) {
			m_bBitmap.recycle();
			m_bBitmap = null;
			System.gc();
		}
	}
	
	
}
