/*
 * Runs a camera screen in either still-photo or video-recording mode, chosen by an intent extra
 * when the activity starts. init wires the views and registers the activity as the preview
 * surface's callback, so the camera is opened and configured only in surfaceCreated. A tap on the
 * shutter or record control first requests autofocus; the focus callback then takes a picture or
 * prepares and starts the MediaRecorder. Once a photo is saved or a recording stops, endDeal swaps
 * in completion controls that publish the file to the media store and return it, delete it and
 * resume preview, or open it in a viewer. Camera, recorder, output path and mode flags are shared
 * fields, and deleteDeal frees the camera and recorder when the surface or activity goes away.
 */
package com.dallario.tpan.camera;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OutputFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.dallario.tpan.R;
import com.dallario.tpan.ui.BaseActivity;
import com.dallario.tpan.util.FileUtil;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as click handler for the capture controls and as callback for the preview surface's
 * lifecycle; completion controls get their own listener in endDeal.
 */
public class CameraActivity extends BaseActivity
		implements
			OnClickListener,
			SurfaceHolder.Callback {
	/**
	 * Preview surface whose holder is given to the camera and recorder; init takes it from one of
	 * two layout views depending on the mode.
	 */
	private VideoView mSur;
	
	private RotateImageView
	mPhotoFlashModeButton,
	mVideoRecordEndBeginButton,
	mTakePhotoButton,
	againButton,uploadButton
	;
	private RelativeLayout
	mRecoreVideoAllButtons,
	mRecoreVideoStopBeginRelativeLayout,
	mRecoreCompeletRelativeLayout_upload,
	mRecoreCompeletRelativeLayout_again,
	
	mCompeletRelativeLayout_upload,
	mCompeletRelativeLayout_again,
	
	mSettingFlashRelativeLayout,
	mTakePhotoButtonRelativeLayout;

	private FrameLayout
	mRecordCompeletFrameLayout,
	mTakePhotoAllButtons,
	mSettingFlashFrameLayout,
	mLocationFrameLayout;

	private Chronometer mTimeChronometer;
	/**
	 * Last orientation rounded to 0, 90, 180 or 270; drives button rotation and the JPEG rotation
	 * parameter.
	 */
	private int mLastOrientation = 0;
	private OrientationEventListener mOrientationListener;

	
	/**
	 * Maps a setting name to the camera's supported values for it; setCameraSetting rejects names
	 * missing here and indexes outside the list. Null until settingInitData runs.
	 */
	private Map<String, List<String>> mSettingData;
	private static final Pattern COMMA_PATTERN = Pattern.compile(",");
	private PreviewFrameLayout mPreviewFrameLayout;
	private SurfaceHolder surfaceHolder;

	private MediaRecorder mRecorder;
	private Camera mCamera;
	private Camera.Parameters mParameters;
	/**
	 * Current zoom step; set directly for plain zoom, or by the zoom listener while a smooth zoom
	 * runs.
	 */
	private int mZoomValue = 0;
	/**
	 * X position of the last ACTION_DOWN, read at ACTION_UP to measure the swipe.
	 */
	private float mTouchDownX = 0;
	private int maxZoom;
	
	

	/**
	 * Path from the EXTRA_OUTPUT extra; when non-empty, getOneFileName returns it instead of
	 * generating a new name.
	 */
	private String mSpecialOutput;
	/**
	 * Path of the most recent capture; the completion actions open, publish or delete this file.
	 */
	private String mOutput;	
	public static final String EXTRA_OUTPUT = MediaStore.EXTRA_OUTPUT;
	public static final String EXTRA_STARTUP_CAPTURE="iscapture";

	// 当前拍照模式
	private boolean mIsRecordVideoState = false; //录像
	private boolean mIsTakePhotoState = true; //拍照
	/**
	 * Flipped by each tap on the record control; the focus callback sets it back to false when the
	 * recorder cannot be prepared.
	 */
	private boolean mIsVideoRecordRunning = false;//录像状态
	
	public static final String VIDEO_PIX_NAME = "录像分辨率"; 
	private List<Size> mVideoSizes; //可用的录像分辨率，在surfaceCreated中设置

	
	private List<String> mVideoSizesString; //录像分辨率的字符串形式
	
	private List<String> mPhotoFlashModes;
	private int mVideoWidth = 640; //默认录像的宽和高，将在surfaceCreated中进行修改
	private int mVideoHeight = 480;
	/**
	 * Format for the timestamp part of generated file names; the numeric suffix added in
	 * getOneFileName keeps names distinct when the timestamp repeats.
	 */
	private String mDateFormator = "yyyyMMdd-hhmmss";
	
	
	//这个前台的资源名要和sdk的camera parameter对应
	private int[] mPhotoFlashModesBackResources = {
			R.drawable.camera_take_photo_setting_flash,
			R.drawable.camera_take_photo_setting_flash_off,
			R.drawable.camera_take_photo_setting_flash_on,
	};
	
	/**
	 * Same order as the icon array above and the mode strings below, so one index picks the icon,
	 * message and parameter value for one flash mode.
	 */
	private int[] mPhotoFlashModesBackMegs = {
			R.string.camera_flash_auto_meg,
			R.string.camera_flash_off_meg,
			R.string.camera_flash_on_meg,
	};
	
	//这个要和sdk的 camera parameter对应
	private String[] mPhotoFlashModesSetingString =
	{
     Parameters.FLASH_MODE_AUTO,
	 Parameters.FLASH_MODE_OFF,
	 Parameters.FLASH_MODE_ON,
	};
	/**
	 * Extensions appended by getOneFileName for recordings and photos.
	 */
	private static final String VIDEOEXENAME = ".3gp";
	private static final String PHOTOEXENAME = ".jpg";
	
	/**
	 * Shared index into the three flash arrays; onClick advances it through 0, 1, 2 and wraps back
	 * to 0.
	 */
	private int mPhotoFlashModesBackResourcesIndex = 0;//闪光资源索引


	 /**
	  * Sources are used on every platform level; the format and encoders below apply only on the
	  * pre-FROYO branch of prepareRecord, since later levels take them from a CamcorderProfile.
	  */
	 private int mVideoSource = MediaRecorder.VideoSource.CAMERA;
	 private int mAudioSource = MediaRecorder.AudioSource.MIC;
	 private int mVideoFormat = OutputFormat.MPEG_4;
	 private int mVideoEncoder = MediaRecorder.VideoEncoder.MPEG_4_SP;
	 private int mAudioEncoder = MediaRecorder.AudioEncoder.DEFAULT;


	public static final String PHOTO_FLASH_MODE_NAME = "闪光模式";
	public static final String ZOOM_NAME = "焦距";
	

     
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setContentView must run before init, which looks up views from this layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
        init();

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enabled here because onPause disables it; init also enables it on first creation.
		mOrientationListener.enable();
		// umeng
        MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		// 释放资源
		destroyRecyleView();
		mOrientationListener.disable();
		
		//umeng
		MobclickAgent.onPause(this);
		// Preview and camera are released through surfaceDestroyed, not here.
		super.onPause();
	}
	/**
	 * Looks up all views, reads the output path and mode from the intent, shows the controls for
	 * that mode, and registers surface, touch, click and orientation handlers.
	 */
	private void init() {

		mPreviewFrameLayout =(PreviewFrameLayout) findViewById(R.id.frame_layout);
		mRecoreVideoAllButtons = (RelativeLayout)findViewById(R.id.record_video_all_relativelayout);
		mTakePhotoButtonRelativeLayout = (RelativeLayout)findViewById(R.id.take_photo_button_relativelayout);
		mSettingFlashRelativeLayout = (RelativeLayout)findViewById(R.id.camera_take_photo_setting_flash_relativelayout);
		mTakePhotoAllButtons = (FrameLayout)findViewById(R.id.take_photo_all_relativelayout);
		mLocationFrameLayout = (FrameLayout)findViewById(R.id.location);
		mSettingFlashFrameLayout = (FrameLayout)findViewById(R.id.camera_take_photo_setting_flash_framelayout);
		mRecoreVideoStopBeginRelativeLayout = (RelativeLayout)findViewById(R.id.recode_video_stopbegin_relativelayout);
		mRecoreCompeletRelativeLayout_upload = (RelativeLayout)findViewById(R.id.record_video_complete_relativelayout1);
		mRecoreCompeletRelativeLayout_again = (RelativeLayout)findViewById(R.id.record_video_complete_relativelayout2);
		
		mRecordCompeletFrameLayout = (FrameLayout)findViewById(R.id.record_video_complete_dialog_openview_framelayout);
		
		mRecoreCompeletRelativeLayout_upload.setVisibility(View.GONE);
		mRecoreCompeletRelativeLayout_again.setVisibility(View.GONE);
		
		mRecordCompeletFrameLayout.setVisibility(View.GONE);
		
		mCompeletRelativeLayout_upload = (RelativeLayout)findViewById(R.id.take_photo_complete_relativelayout1);
		mCompeletRelativeLayout_again = (RelativeLayout)findViewById(R.id.take_photo_complete_relativelayout2);
		
		mCompeletRelativeLayout_upload.setVisibility(View.GONE);
		mCompeletRelativeLayout_again.setVisibility(View.GONE);
		
		
		
		mTakePhotoButton = (RotateImageView)findViewById(R.id.take_photo_button);
		mPhotoFlashModeButton = (RotateImageView)findViewById(R.id.take_photo_flashmode_setting_button);
		mVideoRecordEndBeginButton= (RotateImageView)findViewById(R.id.record_video_stopbegin_button);
		mTimeChronometer = (Chronometer)findViewById(R.id.record_video_time_chronometer);

		mSpecialOutput = getIntent().getStringExtra(EXTRA_OUTPUT);
		
		// Defaults to true, so an intent without this extra opens in photo mode.
		boolean iscapture  = getIntent().getBooleanExtra(EXTRA_STARTUP_CAPTURE, true);
		
		if(iscapture == true){
			//照相
			mSur = (VideoView) findViewById(R.id.take_photo_VideoView);
			mIsVideoRecordRunning = false;
			mIsRecordVideoState = false;
			mRecoreVideoAllButtons.setVisibility(View.GONE);
			
			mIsTakePhotoState = true;
			mTakePhotoAllButtons.setVisibility(View.VISIBLE);
			mSettingFlashFrameLayout.setVisibility(View.VISIBLE);
			mLocationFrameLayout.setVisibility(View.VISIBLE);
			mTakePhotoAllButtons.setVisibility(View.VISIBLE);

			
			mPhotoFlashModeButton.setVisibility(View.VISIBLE);
		}else{
			//录像
			mSur = (VideoView) findViewById(R.id.record_video_VideoView);
			mIsVideoRecordRunning = false;
			mIsRecordVideoState = true;
			mRecoreVideoAllButtons.setVisibility(View.VISIBLE);
			
			mIsTakePhotoState = false;
			mPreviewFrameLayout.setVisibility(View.GONE);
			mSettingFlashFrameLayout.setVisibility(View.GONE);
			mLocationFrameLayout.setVisibility(View.GONE);
			mTakePhotoAllButtons.setVisibility(View.GONE);
			
			mPhotoFlashModeButton.setVisibility(View.GONE);
		}
		

		surfaceHolder = mSur.getHolder();
		// Camera preview surfaces on older platforms must use push buffers, which supply no
		// buffers of their own.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Camera setup waits for surfaceCreated, which this registration triggers.
		surfaceHolder.addCallback(this);
		
		// Horizontal swipes on the preview adjust zoom.
		mSur.setOnTouchListener(mOnTouchListener);
		
		mPhotoFlashModeButton.setOnClickListener(this);
		mPhotoFlashModeButton.setTag(CameraActivity.PHOTO_FLASH_MODE_NAME);
		
		mRecoreVideoStopBeginRelativeLayout.setOnClickListener(this);
		mSettingFlashRelativeLayout.setOnClickListener(this); 
		mTakePhotoButtonRelativeLayout.setOnClickListener(this);
		
		mCompeletRelativeLayout_upload.setOnClickListener(this);
		mCompeletRelativeLayout_again.setOnClickListener(this);
		
		mVideoRecordEndBeginButton.setImageResource(R.drawable.camera_record_video); 
		
		// Adds 90 to the sensor reading before rounding, e.g. 30 becomes 120 and rounds to 90, and
		// 300 becomes 390, which rounds to 0. An unknown reading skips the offset and rounds to 0.
		// Buttons are rotated only when the rounded value changes.
		mOrientationListener= new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				if(orientation != ORIENTATION_UNKNOWN) {
					orientation = 90 + orientation;
				}
				orientation = roundOrientation(orientation);
				if(orientation != mLastOrientation) {
					mLastOrientation = orientation;
					setOrientationIndicator(mLastOrientation);
				}
			}
		};
		mOrientationListener.enable();
	}
	@Override
	public void onClick(View v) {
		int id =v.getId();
		switch (id) {
		case R.id.take_photo_button_relativelayout:
		case R.id.take_photo_button:
			// Stays disabled until the focus callback re-enables it, so a second tap cannot queue
			// another autofocus and picture while one is pending.
			mTakePhotoButtonRelativeLayout.setEnabled(false);
			mCamera.autoFocus(mAutoFocusCallBack);
			break;
		case R.id.recode_video_stopbegin_relativelayout:
		case R.id.record_video_stopbegin_button:
			Log.e("TpanApp.Activity", "开始关闭按钮点击");
		
			if(mIsVideoRecordRunning == false)
			{
				// Recording starts in the focus callback, not here; until it runs the button is
				// disabled, so a second tap cannot stop a recording that has not started.
				mRecoreVideoStopBeginRelativeLayout.setEnabled(false);
				mCamera.autoFocus(mAutoFocusCallBack);
			}
			else 
			{
				// Stops the recorder, gets the camera back and shows the completion controls.
				stopRecord();
									
				mTimeChronometer.stop();
				mTimeChronometer.setTextColor(Color.WHITE);
				mVideoRecordEndBeginButton.setImageResource(R.drawable.camera_record_video); 
			}
			
			// Set to true as soon as a start is requested, before the recorder runs; the focus
			// callback resets it if prepare fails, and the stop branch leaves it false.
			mIsVideoRecordRunning = ( (mIsVideoRecordRunning == false)?true:false);	
			Log.i("TpanApp.Activity", "更mIsVideoRecordRunning" + mIsVideoRecordRunning);
			
			break;
			
		case R.id.camera_take_photo_setting_flash_relativelayout:
		case R.id.take_photo_flashmode_setting_button:
			// Cycles through auto, off and on, then wraps back to auto.
			mPhotoFlashModesBackResourcesIndex++;
			if (mPhotoFlashModesBackResourcesIndex >= mPhotoFlashModesSetingString.length )
			{
				mPhotoFlashModesBackResourcesIndex = 0; //循环
			}
			
			int arrayIndex = mPhotoFlashModesBackResourcesIndex;
			String modeName = mPhotoFlashModesSetingString[arrayIndex];
			// setCameraSetting expects the position in the camera's supported list, not in the
			// local array; when the mode is not supported (-1) no parameter changes, but the icon
			// and message still advance.
			int index = mPhotoFlashModes.indexOf(modeName);
			if(index >= 0){
				setCameraSetting(PHOTO_FLASH_MODE_NAME, index);
			}
			
			
			mPhotoFlashModeButton.setImageResource(mPhotoFlashModesBackResources[arrayIndex]); 
			Toast t = Toast.makeText(this, mPhotoFlashModesBackMegs[arrayIndex],Toast.LENGTH_SHORT );
			t.setGravity(Gravity.TOP, 0, 25);
			t.show();
			
			break;
			

		default:
			break;
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // dispatch an empty motion event
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
		// Sends an ACTION_UP at (0,0) to the activity's own touch handling; true is returned with
		// no menu items added.
		this.onTouchEvent(e);
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	protected void onDestroy() {

		// deleteDeal null-checks both objects, so calling it again after surfaceDestroyed does
		// nothing.
		deleteDeal();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("TpanApp.Activity", "surfaceCreated");
		
		
		
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(holder);
				// Upper bound for setZoom and the scale for swipe zoom.
				maxZoom = mCamera.getParameters().getMaxZoom();
			} catch (Exception e) {

				if (mCamera != null)
					mCamera.release();
				mCamera = null;
				
				Toast toast = Toast.makeText(this,R.string.camera_init_failed,Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			
			if(mCamera == null){
				finish();
			}
			else{
				settingInitData();
				
				  if (mIsRecordVideoState == true)
				  {
					 setVideoInitSize(); 
				  }
				  else if(mIsTakePhotoState == true)
				  {
					  updateCameraParameters();
				  }
				  
				  // Hides the flash button when the camera reports no flash modes.
				  rmSettingButtonsUnsupported();
				  mCamera.startPreview();
				  // Keeps mZoomValue in step while a smooth zoom runs.
				  mCamera.setZoomChangeListener(mOnZoomChangeListener);// 设置手机拉动缩放效果
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		Log.i("TpanApp.Activity", "surfaceChanged");
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(mSur.getHolder());
			
				updateCameraParameters();
				
				mCamera.startPreview();
			}
		} catch (IOException e) {
			// Clearing mCamera makes the later null-checked handlers skip the camera.
			if (mCamera != null)
				mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("TpanApp.Activity", "surfaceDestroyed");
		deleteDeal();
		
	}
	
	
	
	

	/**
	 * Stops the recorder, then takes the camera back from it: on FROYO and later reconnect
	 * restores it and preview can continue, and failure releases it and finishes. On older levels
	 * the camera is locked and released, leaving mCamera null. It then shows the completion
	 * controls.
	 */
	private void stopRecord() {

		if(mRecorder != null)
			mRecorder.stop();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				mCamera.reconnect();
			} catch (Exception e) {
				Log.e("TpanApp.Activity", "停止录像之后重新获取相机失败");
				mCamera.release();
				mCamera = null;
				finish();
			}
		}else {
			mCamera.lock();
			mCamera.release();
			mCamera = null;
		}

		endDeal();
	}
	/**
	 * Unlocks the camera so the recorder can use it, then configures the recorder in the order
	 * MediaRecorder requires: camera, sources, output format, size and encoders, output file, then
	 * prepare.
	 */
	private boolean prepareRecord(){

		mCamera.unlock();
		
		if(mRecorder == null)
			mRecorder = new MediaRecorder();
		else
			mRecorder.reset();
		
		// Each recording gets a new generated file unless a fixed output path was supplied.
		mOutput = getOneFileName(VIDEOEXENAME);
		// 设置录像器
		mRecorder.setCamera(mCamera);
		// 设置录像数据来源
		mRecorder.setVideoSource(mVideoSource);
		mRecorder.setAudioSource(mAudioSource);
		// 设置录像预览界面
		mRecorder.setPreviewDisplay(mSur.getHolder().getSurface());
		// 设置录像格式
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// The low-quality profile supplies format, frame rate, bitrates, channels, sample rate
			// and codecs; frame size still comes from mVideoWidth and mVideoHeight, set in
			// setVideoInitSize or setCameraSetting.
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			mRecorder.setOutputFormat(profile.fileFormat);
			mRecorder.setVideoFrameRate(profile.videoFrameRate);
			mRecorder.setVideoSize(mVideoWidth, mVideoHeight);
			mRecorder.setVideoEncodingBitRate(profile.videoBitRate);  //视频编码比特率	
			mRecorder.setAudioEncodingBitRate(profile.audioBitRate);//音频编码比特率
			mRecorder.setAudioChannels(profile.audioChannels);   //设置音频通道数
			mRecorder.setAudioSamplingRate(profile.audioSampleRate); //音频采样率
			mRecorder.setVideoEncoder(profile.videoCodec);
			mRecorder.setAudioEncoder(profile.audioCodec);
		}
		else {
			mRecorder.setOutputFormat(mVideoFormat);
			mRecorder.setVideoSize(mVideoWidth, mVideoHeight);
			Log.i("TpanApp.Activity", "宽:"+mVideoWidth+"高:"+mVideoHeight);
			mRecorder.setVideoEncoder(mVideoEncoder);
			mRecorder.setAudioEncoder(mAudioEncoder);
		}
		// 设置录像文件输出地址
		mRecorder.setOutputFile(mOutput);

		// A failure returns false, and the focus callback then does not call start().
		try {
			mRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.e("TpanApp.Activity", "record prepare illegalstate error");
			return false;
		} catch (IOException e) {
			Log.e("TpanApp.Activity", "record prepare io error");
			return false;
		}
		return true;
	}
	
	/**
	 * With no fixed output path, picks DCIM/tpan on external storage, or a private directory from
	 * getDir when external storage is not writable. The name is timestamp + counter + extension:
	 * <timestamp>0.jpg, then <timestamp>1.jpg if that exists, and so on. The file is created empty
	 * and its absolute path returned. With a fixed path, the same path is returned on every call.
	 */
	private String getOneFileName(String exename){
		
		
		String filename = null;
		if(mSpecialOutput == null ||  mSpecialOutput.length() == 0 )
		{
			File f =  Environment.getExternalStorageDirectory();
			File fileDirectory = null;
			if(f.canWrite() == false)
				fileDirectory = getDir("DCIM",MODE_WORLD_WRITEABLE); 
			else
				fileDirectory = new File(f,"DCIM/tpan/");

			if(fileDirectory.exists()==false)
				fileDirectory.mkdirs();	
													
			long date = new Date().getTime();	
			int nameAdd = 0;
			String nowStr = DateFormat.format(mDateFormator, date).toString() ;
			filename = nowStr + nameAdd  + exename;
			f = new File(fileDirectory,filename);
			while (f.exists())//文件存在，序号自增
			{
				++nameAdd;
				filename = nowStr + nameAdd + exename;
				f = new File(fileDirectory,filename);
			}
			try {
				// Creating the empty file reserves the name, so a second capture within the same
				// second gets the next counter. A failure is only logged and the path is still
				// returned.
				f.createNewFile();
			} catch (IOException e) {
				Log.e("TpanApp.Activity", "create file failed");
			}
			return f.getAbsolutePath();
		}
		else {
			
			return mSpecialOutput;
		}
	}
	
	/**
	 * Hides the capture controls for the current mode, shows its completion controls, and fetches
	 * that mode's again and upload buttons into the shared fields. One listener handles every
	 * completion view; the open-file button is shown only in video mode. Orientation is reapplied
	 * so the newly shown buttons match the device.
	 */
	private void endDeal() {

		
		if (mIsRecordVideoState == true) {


			mRecoreVideoStopBeginRelativeLayout.setVisibility(View.GONE);
			mVideoRecordEndBeginButton.setVisibility(View.GONE);
			mRecoreCompeletRelativeLayout_upload.setVisibility(View.VISIBLE);
			mRecoreCompeletRelativeLayout_again.setVisibility(View.VISIBLE);
			mRecordCompeletFrameLayout.setVisibility(View.VISIBLE);
			againButton = (RotateImageView)findViewById(R.id.record_video_complete_dialog_again_button);
			uploadButton  = (RotateImageView)findViewById(R.id.record_video_complete_dialog_uploadtot_button);
		} else if (mIsTakePhotoState == true) {

			mTakePhotoButton.setVisibility(View.GONE);
			mTakePhotoButtonRelativeLayout.setVisibility(View.GONE);
			mCompeletRelativeLayout_upload.setVisibility(View.VISIBLE);
			mCompeletRelativeLayout_again.setVisibility(View.VISIBLE);
			againButton= (RotateImageView)findViewById(R.id.take_photo_complete_dialog_again_button);
		    uploadButton = (RotateImageView)findViewById(R.id.take_photo_complete_dialog_uploadtot_button);
		}
		
		
		RotateImageView viewButton;
		viewButton = (RotateImageView)findViewById(R.id.record_video_complete_dialog_openview_button);
		
		// Dispatches by view id: the upload ids publish and return the file, the again ids discard
		// it and resume, and the open id starts a viewer.
		View.OnClickListener  completeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			switch (v.getId()) {
			case R.id.take_photo_complete_relativelayout1:
			case R.id.take_photo_complete_dialog_uploadtot_button:
			case R.id.record_video_complete_dialog_uploadtot_button:
			case R.id.record_video_complete_relativelayout1:	
				completeUploadDeal();

				break;
			case R.id.take_photo_complete_relativelayout2:
			case R.id.take_photo_complete_dialog_again_button:
			case R.id.record_video_complete_dialog_again_button:
			case R.id.record_video_complete_relativelayout2:	
				completeAgainDeal();
				break;	
			case R.id.record_video_complete_dialog_openview_button:
				completeViewDeal();
				break;

			default:
				break;
			}
	
			}
		};
		againButton.setOnClickListener(completeListener);
		uploadButton.setOnClickListener(completeListener);
		mRecoreCompeletRelativeLayout_upload.setOnClickListener(completeListener);
		mRecoreCompeletRelativeLayout_again.setOnClickListener(completeListener);
		
		mCompeletRelativeLayout_upload.setOnClickListener(completeListener);
		mCompeletRelativeLayout_again.setOnClickListener(completeListener);
		
		if( mIsRecordVideoState == true){

			viewButton.setVisibility(View.VISIBLE);
			viewButton.setOnClickListener(completeListener);
		}
		
		
		setOrientationIndicator(mLastOrientation);
	}
	
	/**
	 * Opens mOutput with ACTION_VIEW, using FileUtil for the MIME type; NEW_TASK lets the viewer
	 * start as its own task.
	 */
	protected void completeViewDeal() {
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		Log.d("TpanApp.Activity", mOutput);
		File f = new File(mOutput);
		
		i.setDataAndType(Uri.fromFile(f), FileUtil.getMIMEType(f));
		
	    startActivity(i);
		
		
	}
	/**
	 * Builds one insert into the external Images or Video provider, chosen by mode, with the
	 * file's path, name, size, times and MIME type. If the batch returns one result it also
	 * broadcasts a media-scan request for the file. Provider errors are only logged; the path is
	 * returned as the result and the activity finishes either way.
	 */
	protected void completeUploadDeal() {
		ArrayList < ContentProviderOperation > ops = new ArrayList < ContentProviderOperation > ( );
        ContentProviderOperation.Builder builder = null;
          
        builder = ContentProviderOperation.newInsert(mIsTakePhotoState == true
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        File output_file = new File(mOutput);
        long current = System.currentTimeMillis();
        if(mIsTakePhotoState == true)
        {
            builder.withValue(MediaStore.Images.ImageColumns.DATA, mOutput);  
            builder.withValue(MediaStore.Images.ImageColumns.TITLE, output_file.getName());   
            builder.withValue(MediaStore.Images.ImageColumns.SIZE, output_file.length());  
            // Dividing by 1000 converts milliseconds to the seconds these columns store, e.g.
            // 12,345 ms becomes 12.
            builder.withValue(MediaStore.Images.ImageColumns.DATE_ADDED, (int) (current / 1000));  
            builder.withValue(MediaStore.Images.ImageColumns.DATE_MODIFIED, (int) (current / 1000));  
            builder.withValue(MediaStore.Images.ImageColumns.MIME_TYPE, FileUtil.getMIMEType(output_file));
        }
        else if (mIsRecordVideoState == true)
        {
            builder.withValue(MediaStore.Video.VideoColumns.DATA, mOutput);  
            builder.withValue(MediaStore.Video.VideoColumns.TITLE, output_file.getName());   
            builder.withValue(MediaStore.Video.VideoColumns.SIZE, output_file.length());  
            builder.withValue(MediaStore.Video.VideoColumns.DATE_ADDED, (int) (current / 1000));  
            builder.withValue(MediaStore.Video.VideoColumns.DATE_MODIFIED, (int) (current / 1000));  
            builder.withValue(MediaStore.Video.VideoColumns.MIME_TYPE, FileUtil.getMIMEType(output_file));   
        }
        
        ops.add(builder.build());   
          
		try {   
			ContentProviderResult[] results = getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);     
			if(results.length == 1){    
				//notice Android Mediascanner   
				 Uri data = Uri.parse("file:///"+mOutput);
			        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
			}    
		} catch (Exception e) {   
			Log.e("TpanApp.Activity", "insert image to media library Exception", e);  
		} 
		// The result data is the plain file path parsed as a Uri.
		Intent i = new Intent();
		i.setData(Uri.parse(mOutput));
		setResult(Activity.RESULT_OK,i);
		finish();
	}
	
	/**
	 * Deletes the captured file, restarts preview and restores the capture controls for the
	 * current mode: video resets the chronometer, and photo re-enables and shows the shutter.
	 */
	protected void completeAgainDeal() {

		
		File f = new File(mOutput);
		// With a fixed output path this deletes that path, and the next capture writes to it
		// again.
		f.delete();
		mCamera.startPreview();
		
		mCompeletRelativeLayout_upload.setVisibility(View.GONE);
		mCompeletRelativeLayout_again.setVisibility(View.GONE);
		mRecordCompeletFrameLayout.setVisibility(View.GONE);
		if (mIsRecordVideoState == true) {
			
            
			mTimeChronometer.setBase(SystemClock.elapsedRealtime());//计时器清零

			mRecoreVideoStopBeginRelativeLayout.setVisibility(View.VISIBLE);
			mVideoRecordEndBeginButton.setVisibility(View.VISIBLE);
			
			RotateImageView viewButton = (RotateImageView)findViewById(R.id.record_video_complete_dialog_openview_button);
			if(viewButton != null)
			viewButton.setVisibility(View.GONE);
			mRecoreCompeletRelativeLayout_upload.setVisibility(View.GONE);
			mRecoreCompeletRelativeLayout_again.setVisibility(View.GONE);
		} else if (mIsTakePhotoState == true) {


			mTakePhotoButton.setEnabled(true);
			mTakePhotoButton.setVisibility(View.VISIBLE);
			mTakePhotoButtonRelativeLayout.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * Passed as the JPEG callback to takePicture, so it receives the compressed image bytes.
	 */
	private PictureCallback mPictureCallback = new PictureCallback() {

		// Saves the JPEG before endDeal so mOutput names the new file when the completion buttons
		// act on it. A shot that cannot be saved is not offered: the preview restarts for another.
		public void onPictureTaken(byte[] data, Camera camera) {
			if(dealPhoto(data) == false) {
				mCamera.startPreview();
				Toast.makeText(CameraActivity.this, R.string.error_sdcard_access, Toast.LENGTH_SHORT).show();
				return;
			}
			endDeal();
		}

		// Writes the bytes to a new path from getOneFileName; on an IOException the partial file
		// is deleted and false tells the caller to restart preview.
		private boolean dealPhoto(byte[] data) {

			mOutput = getOneFileName(PHOTOEXENAME);
			File f = new File(mOutput);
			
			BufferedOutputStream os = null;
			try {
				os = new BufferedOutputStream(new FileOutputStream(f));
				os.write(data);
				os.flush();
				os.close();
			} catch (IOException e) {
				Log.e("TpanApp.Activity", "输出错误");
				f.delete();
				return false;
			}
			return true;
		}

	};

	/**
	 * Stops preview and releases the camera, then releases the recorder, nulling each so repeated
	 * calls skip them.
	 */
	private void deleteDeal() {

		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		
		
	}
	
	

	
	/**
	 * Applies a setting only when the camera is open, settings are loaded, no recording is
	 * running, and the index fits the named list. For video resolution it restarts preview with
	 * the new preview size and keeps it as the recording size. For flash it sets the mode, reads
	 * it back and warns if the camera did not keep it. The index is a position in the supported
	 * list, e.g. with [off, auto, on], auto is 1.
	 */
	private void setCameraSetting(String name,int index)
	{
		if (mCamera != null && mSettingData != null && mIsVideoRecordRunning == false  ) 
		{
			
			if(mSettingData.get(name) != null
					&& index >= 0 && index < mSettingData.get(name).size())
			{
				Parameters p = mCamera.getParameters();
				
				if(name.equals(VIDEO_PIX_NAME))
				{
					mCamera.stopPreview();
					
					Size value = mVideoSizes.get(index);
					p.setPreviewSize(value.width,value.height);
					mCamera.setParameters(p);
					mCamera.startPreview();
					mVideoWidth = value.width;
					mVideoHeight = value.height;
				}
				else if (name.equals(PHOTO_FLASH_MODE_NAME))
				{
					String value = mPhotoFlashModes.get(index);
					p.setFlashMode(value);
					mCamera.setParameters(p);
					// Reading the parameters back shows whether the camera kept the requested mode
					// or replaced it.
					if(mCamera.getParameters().getFlashMode().equals(value) == false)
						unSuportSettingDeal();
				}

		
			}
			else
				Log.w("TpanApp.Activity", "设置无效值，被拦截,不应该出现");
	
		}
		else
			Log.w("TpanApp.Activity", "设置无效值，被拦截,不应该出现");
	}
	

	
	// 从支持的预览尺寸中找出宽高比接近的尺寸
	private Size getSimplePriviewSize(Size size) {

		// Sorts the supported preview sizes by area, largest first, and returns the first whose
		// aspect ratio is within 0.2 of the target's, otherwise the smallest. Example: for 640x480
		// (1.333), 1280x720 (1.778) is skipped and 800x600 (1.333) is taken.
		Size result = null;
		double minDiff = 0.2;

		
		Camera.Parameters p = mCamera.getParameters();
		List<Size> ss = p.getSupportedPreviewSizes();
		if(ss != null){
			Collections.sort(ss, new Comparator<Size>() {
				public int compare(final Size a, final Size b) {
					// Larger area sorts first; identical sizes compare as equal.
					return a.equals(b) ? 0 : a.width * a.height < b.width * b.height ? 1: -1;
				}
			});

			for (Size s : ss) {
				double a = s.width * 1.0 / s.height;
				double b = size.width * 1.0 / size.height;
				if (Math.abs(a - b) < minDiff) {
					result = s;
					break;
				}
			}

			if (result == null)
				result = ss.get(ss.size() - 1);

			return result;
		}
		else
			return null;
	}

	/**
	 * Shared warning for a setting the camera rejected and for a recorder that failed to prepare.
	 */
	private void unSuportSettingDeal()
	{
		Toast.makeText(this, R.string.camera_record_video_unsupport_setting_message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Rotates all eight rotatable buttons in both modes' layouts, whether or not they are visible.
	 */
	private void setOrientationIndicator(int degree) {
		
		
		((RotateImageView)findViewById(R.id.take_photo_button)).setDegree(degree);
		((RotateImageView)findViewById(R.id.take_photo_flashmode_setting_button)).setDegree(degree);
		((RotateImageView)findViewById(R.id.take_photo_complete_dialog_uploadtot_button)).setDegree(degree);
		((RotateImageView)findViewById(R.id.take_photo_complete_dialog_again_button)).setDegree(degree);
		
		((RotateImageView)findViewById(R.id.record_video_stopbegin_button)).setDegree(degree);
		((RotateImageView)findViewById(R.id.record_video_complete_dialog_uploadtot_button)).setDegree(degree);
		((RotateImageView)findViewById(R.id.record_video_complete_dialog_again_button)).setDegree(degree);
		((RotateImageView)findViewById(R.id.record_video_complete_dialog_openview_button)).setDegree(degree);
		
		
		
		
	}
	
    /**
     * Buckets an angle to the nearest quarter turn, with boundaries at 45, 135, 225 and 315;
     * unknown counts as 0. Examples: 44 gives 0, 45 gives 90, 314 gives 270, 315 gives 0, and 400
     * (after modulo, 40) gives 0.
     */
    public int roundOrientation(int orientationInput) {
    	
        int orientation = orientationInput;
        if(orientation == OrientationEventListener.ORIENTATION_UNKNOWN) orientation = 0;
        orientation = orientation % 360;
        int retVal = 0;
        if (orientation < 45) {
            retVal = 0;
        } else if (orientation < 135) {
            retVal = 90;
        } else if (orientation < 225) {
            retVal = 180;
        } else if (orientation < 315) {
            retVal = 270;
        } else {
            retVal = 0;
        }
        return retVal;
    }
    
    /**
     * Rebuilds the settings map from the camera's parameters; flash modes are registered only when
     * the camera reports a list.
     */
    private void settingInitData(){
    	mSettingData = new HashMap<String, List<String>>();
    	
    	mParameters = mCamera.getParameters();
    	
    	mPhotoFlashModes = mParameters.getSupportedFlashModes();
    	if(mPhotoFlashModes != null)
    	    	mSettingData.put(PHOTO_FLASH_MODE_NAME, mPhotoFlashModes);
    }
    private void rmSettingButtonsUnsupported()
    {
      if(mPhotoFlashModes == null)
      {
    	  mPhotoFlashModeButton.setVisibility(View.GONE);
      }
    }
    /**
     * Sets the recording size to the display's current pixel width and height.
     */
    protected void setPreviewSizeFullScreen(Context context) {

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		mVideoWidth = dm .widthPixels;
	    mVideoHeight = dm .heightPixels; 
	}
    
	/**
	 * Keeps the supported preview sizes that appear in a fixed list and fit within a size limit.
	 * The limit comes from the low-quality profile on FROYO and later, from system properties on
	 * level 7, and is otherwise 352x288. The largest kept size becomes the preview and recording
	 * size, and the list is registered under VIDEO_PIX_NAME. Example: with a 352x288 limit and
	 * 640x480, 352x288 and 320x240 supported, 352x288 is chosen. If nothing qualifies, 640x480
	 * stays as the recording size.
	 */
	private void setVideoInitSize() {

		
		mParameters = mCamera.getParameters();
	
		//得到所有支持的分辨率
		List<Size> src = mParameters.getSupportedPreviewSizes();
		// contains works because Camera.Size compares and hashes by width and height.
		HashSet<Size> defaultSizes = new HashSet<Size>();
		defaultSizes.add(mCamera.new Size(1280,720));
		defaultSizes.add(mCamera.new Size(800,480));
		defaultSizes.add(mCamera.new Size(720,480));
		defaultSizes.add(mCamera.new Size(640,480));
		defaultSizes.add(mCamera.new Size(480,320));
		defaultSizes.add(mCamera.new Size(352,288));
		defaultSizes.add(mCamera.new Size(320,240));
		defaultSizes.add(mCamera.new Size(176,144));
		
		
		
		int limitVideoWidth = 352;  // 默认的最大录像分辨率宽和高
		int limitVideoHeight = 288;
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			limitVideoWidth = profile.videoFrameWidth;
			limitVideoHeight = profile.videoFrameHeight;
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) {	
		
			// 720 and 480 are only fallbacks passed to SystemProperties.getInt for a missing
			// property.
			int w = getVideoSizeVersion21Int("ro.media.enc.hprof.vid.width", 720);
			int h = getVideoSizeVersion21Int("ro.media.enc.hprof.vid.height", 480);
			if (w !=-1 && h !=-1) {
				limitVideoWidth = w;
				limitVideoHeight = h;
			}
		}

		if(src != null){
			Collections.sort(src, new Comparator<Size>() {
				public int compare(final Size a, final Size b) {
				return a.equals(b) ? 0 : a.width * a.height < b.width * b.height ? 1: -1;
				}
			});

			mVideoSizes = new ArrayList<Size>();
			mVideoSizesString = new ArrayList<String>();
			for (Size size : src) {
				if(size.width <= limitVideoWidth && size.height <= limitVideoHeight
						&& defaultSizes.contains(size) == true)
				{
					mVideoSizes.add(size);
					mVideoSizesString.add(size.width+"x"+size.height);
				}
					
				
			}

			if(mVideoSizes.size() > 0){
				
				mVideoWidth = mVideoSizes.get(0).width;
				mVideoHeight = mVideoSizes.get(0).height;
				mParameters.setPreviewSize(mVideoWidth, mVideoHeight);
				mCamera.setParameters(mParameters);
				mSettingData.put(VIDEO_PIX_NAME, mVideoSizesString);
			}
		}



	}
	
	/**
	 * Reads an integer system property through reflection on the hidden SystemProperties class. It
	 * returns -1 on any other platform level or on any reflection failure, and the caller then
	 * keeps its default limits.
	 */
	private int getVideoSizeVersion21Int(String key, int def) {
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1)
			return -1;
		
		try {
			Class<?> sys = Class.forName("android.os.SystemProperties");
			Method m = sys.getMethod("getInt", String.class, int.class);
			Object value = m.invoke(sys, key, def);
			return ((Integer)value).intValue();
		}catch(Exception e) {
			return -1;
		}
	}

	
	/**
	 * Treats value as a relative step from the current zoom.
	 */
	private void changeZoomValue(int value)	{
		if (mCamera != null) {
			setZoom(mZoomValue + value);
		}
	
	}

	
	/**
	 * Clamps the target: below 0 goes to 0 and above max goes to max, but only if zoom is not
	 * already at that end; in-range values pass; anything else changes nothing. Example with
	 * maxZoom 30: at 25, asking for 40 gives 30; at 30, asking for 40 changes nothing. With smooth
	 * zoom, mZoomValue is updated later by the zoom listener. The result is always true.
	 */
	private boolean setZoom(int value)	{
		int tmp_value = -1;
		if (value < 0 && mZoomValue > 0)
			tmp_value = 0;
		else if (value > maxZoom && mZoomValue < maxZoom)
			tmp_value = maxZoom;
		else if (value >= 0 && value <= maxZoom)
			tmp_value = value;
		else
			Log.i("TpanApp.Activity", "不需要改变，此时 zoom: " + value + "上次 zoom: " + mZoomValue);

		if (tmp_value >= 0 && tmp_value <= maxZoom) {
			Log.i("TpanApp.Activity", "new zoom value: " + tmp_value);
		
			Camera.Parameters p = mCamera.getParameters();
			if (p.isSmoothZoomSupported()) {
				mCamera.stopSmoothZoom();
				mCamera.startSmoothZoom(tmp_value);
			} else {
				p.setZoom(tmp_value);
				mCamera.setParameters(p);
				mZoomValue = tmp_value;
			}
			
			// Refreshes maxZoom from the same parameters used for the change.
			maxZoom = p.getMaxZoom();
		}
		
		return true;

	}
	
    /**
     * Converts the horizontal distance from down to up into zoom steps, with a full screen width
     * equal to maxZoom steps. Example: width 480, maxZoom 30, a 160 px swipe right adds 10 steps;
     * a swipe left gives a negative step. The int cast truncates toward zero, so 15 px (0.9375)
     * gives 0. Returning true consumes every event.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent _event) {
			int action = _event.getAction();
			switch(action) {
				case MotionEvent.ACTION_DOWN:
					mTouchDownX = _event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
				    float _x = _event.getX() - mTouchDownX;
				    int width = getScreenWH().widthPixels;
				    int value = (int) ((_x * maxZoom) / width);
				    changeZoomValue(value);

					break;

				default:
					break;
			}
		
			return true;
		}
    };
    
    /**
     * Records each zoom step reported during a smooth zoom, so later relative swipes start from
     * the real position.
     */
    private Camera.OnZoomChangeListener mOnZoomChangeListener = new Camera.OnZoomChangeListener() {
    	@Override
    	public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
    		Log.d("tag", "zoomValue : " + zoomValue);
    		mZoomValue = zoomValue;
    	}
	};
	/**
	 * Acts after focus completes whether or not it succeeded. Photo mode takes the picture and
	 * re-enables the shutter. Video mode re-enables the record control, then prepares and starts
	 * the recorder and timer, or relocks the camera and resets the flag if prepare fails.
	 */
	private Camera.AutoFocusCallback mAutoFocusCallBack = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Log.i("TpanApp.Activity", "autofocus, picture format" + camera.getParameters().getPictureFormat());
			
			if(mIsTakePhotoState == true)	{
				mCamera.takePicture(null, null, mPictureCallback);
				mTakePhotoButtonRelativeLayout.setEnabled(true);
			}	else 	if(mIsRecordVideoState == true) 	{
				mRecoreVideoStopBeginRelativeLayout.setEnabled(true);
				if(prepareRecord() == false) {
					// Takes back the camera lent to the recorder; the next tap tries again.
					mCamera.lock();
					mIsVideoRecordRunning = false;
					unSuportSettingDeal();
					return;
				}
				// start is reached only after prepare succeeded, as MediaRecorder requires.
				mRecorder.start();
				
				Toast.makeText(CameraActivity.this, R.string.camera_record_video_begin_message, Toast.LENGTH_SHORT).show();
				mTimeChronometer.setBase(SystemClock.elapsedRealtime());
				mTimeChronometer.setTextColor(Color.rgb(247, 147, 30));
				mTimeChronometer.start();
				mVideoRecordEndBeginButton.setImageResource(R.drawable.camera_stop_record_video); 
				
			}
		}
	};


     

	/**
	 * Sets the GPS timestamp and rotation, chooses the picture size and passes its aspect ratio to
	 * the preview frame, chooses and applies the preview size, then resizes the surface. The
	 * view's width is the shorter screen side and its height scales by the preview ratio, passed
	 * as (height, width) for a landscape box. Example: screen 480x800 with a 640x480 preview gives
	 * 480 and 640, so the view is 640 wide by 480 tall.
	 */
	private void updateCameraParameters() {
		
		if(mCamera != null)
		{
			
			Parameters p = mCamera.getParameters();
			
	        long time = (new Date()).getTime();
	        p.setGpsTimestamp(time);
	        // Rotation uses mLastOrientation as it stands when this runs.
	        p.setRotation(mLastOrientation);
	        
	    	// 设置照片的宽和高:分两步，一是根据手机屏幕宽和高得到最匹配的图片像素，二布局按照图片的宽和高显示
	        Size pictureSize = findBestPictureSize(p);
	        p.setPictureSize(pictureSize.width, pictureSize.height);
	        Size size = p.getPictureSize();		
	        PreviewFrameLayout frameLayout = (PreviewFrameLayout)findViewById(R.id.frame_layout);
	        frameLayout.setAspectRatio((double)size.width / size.height);	
	        
	        
	        // 设置预览的宽和高
	        // 找到最匹配的预览像素
	        Size previewSize = findBestPreviewSize(p);
	        p.setPreviewSize(previewSize.width, previewSize.height);
	        mCamera.setParameters(p);
	        
	        // 根据预览像素强制设置屏幕显示像素
            int upportPreviewWidth = previewSize.width;
            int upportPreviewHeight = previewSize.height;
            int srcWidth = getScreenWH().widthPixels;
            int srcHeight = getScreenWH().heightPixels;

			int width = Math.min(srcWidth, srcHeight);
			int height = width * upportPreviewWidth / upportPreviewHeight;
			
			mSur.setLayoutParams(new FrameLayout.LayoutParams(height, width));

		}
	}
    
    /**
	 * 获取照片像素尺寸
	 * 
	 * @param parameters
	 *            User settings
	 * @return The size of the best photo
	 */
	private Size findBestPictureSize(Camera.Parameters parameters) {

		// 获取照片像素值列表
		String pictureSizeValueString = parameters.get("picture-size-values");
		// Parses the raw comma-separated WxH list, trying the plural key first. diff starts at
		// MIN_VALUE and is replaced when an entry's distance to the screen is larger, so among 4:3
		// sizes the one farthest from the screen wins. Example with screen 480x800: 2048x1536
		// (2304) beats 640x480 (480). An entry whose distance equals the best so far is taken
		// without the ratio check and ends the loop. The result is null if no 4:3 entry parses,
		// and the screen size is used when the key is missing.
		if (pictureSizeValueString == null) {
			pictureSizeValueString = parameters.get("picture-size-value");
		}
		// 如果照片像素列表存在，则根据手机屏幕尺寸获取最符合的照片像素
		if (pictureSizeValueString != null) {
			int bestX = 0;
			int bestY = 0;
			int diff = Integer.MIN_VALUE;
			// Each piece is trimmed before parsing; pieces without an x, or with non-numeric
			// parts, are logged and skipped.
			for (String pictureSizeString : COMMA_PATTERN.split(pictureSizeValueString)) {
				pictureSizeString = pictureSizeString.trim();
				int dimPosition = pictureSizeString.indexOf('x');
				if (dimPosition == -1) {
					Log.e("TpanApp.Activity", "Bad pictureSizeString:" + pictureSizeString);
					continue;
				}
				int newX = 0;
				int newY = 0;
				try {
					newX = Integer.parseInt(pictureSizeString.substring(0, dimPosition));
					newY = Integer.parseInt(pictureSizeString.substring(dimPosition+1));
				} catch (NumberFormatException nfe) {
					Log.e("TpanApp.Activity", "Bad pictureSizeString:" + pictureSizeString);
					continue;
				}
				Point screenResolution = new Point(getScreenWH().widthPixels, getScreenWH().heightPixels);
				int newDiff = Math.abs(newX - screenResolution.x)+ Math.abs(newY - screenResolution.y);
				if (newDiff == diff) {
					bestX = newX;
					bestY = newY;
					break;
				} else if (newDiff > diff) {
					// 宽高比为4:3
					if(newX*3 == newY*4){
						bestX = newX;
						bestY = newY;
						diff = newDiff;
					}
				}
			}
			if (bestX > 0 && bestY > 0) {
				return this.mCamera.new Size(bestX, bestY);
			} else {
				return null;
			}
		} else {
			return mCamera.new Size(getScreenWH().widthPixels, getScreenWH().heightPixels);
		}
	}
	
	/**
	 * 设置预览像素尺寸
	 */
	private Size findBestPreviewSize(Camera.Parameters parameters) {
		// 获取预览像素值列表
		String previewSizeValueString = parameters.get("preview-size-values");
		// Same parsing as for pictures, but diff starts at MAX_VALUE and smaller distances win, so
		// the 4:3 size closest to the screen is chosen. Example with screen 480x800: 640x480 (480)
		// beats 320x240 (720). An entry equal to the best so far is taken without the ratio check
		// and ends the loop. The result is null when nothing qualifies, and the screen size is
		// used when the key is missing.
		if (previewSizeValueString == null) {
			previewSizeValueString = parameters.get("preview-size-value");
		}
		// 如果预览像素列表存在，则根据手机屏幕尺寸获取最符合的预览像素
		if (previewSizeValueString != null) {
			int bestX = 0;
			int bestY = 0;
			int diff = Integer.MAX_VALUE;
			for (String prewsizeString : COMMA_PATTERN.split(previewSizeValueString)) {
				prewsizeString = prewsizeString.trim();
				int dimPosition = prewsizeString.indexOf('x');
				if (dimPosition == -1) {
					Log.e("TpanApp.Activity", "Bad prewsizeString:" + prewsizeString);
					continue;
				}
				int newX = 0;
				int newY = 0;
				try {
					newX = Integer.parseInt(prewsizeString.substring(0, dimPosition));
					newY = Integer.parseInt(prewsizeString.substring(dimPosition+1));
				} catch (NumberFormatException nfe) {
					Log.e("TpanApp.Activity", "Bad prewsizeString:" + prewsizeString);
					continue;
				}
				Point screenResolution = new Point(getScreenWH().widthPixels, getScreenWH().heightPixels);
				int newDiff = Math.abs(newX - screenResolution.x)+ Math.abs(newY - screenResolution.y);
				if (newDiff == diff) {
					bestX = newX;
					bestY = newY;
					break;
				} else if (newDiff < diff) {
					// 宽高比为4:3
					if(newX*3 == newY*4){
						bestX = newX;
						bestY = newY;
						diff = newDiff;
					}
				}
			}
			if (bestX > 0 && bestY > 0) {
				return mCamera.new Size(bestX, bestY);
			} else {
				return null;
			}
		} else {
			return mCamera.new Size(getScreenWH().widthPixels, getScreenWH().heightPixels);
		}
	}

	/**
	 * Calls recyleView on each rotatable button held in a field; the again and upload buttons stay
	 * null until endDeal fetches them.
	 */
	private void destroyRecyleView() {

		if(mPhotoFlashModeButton != null)
			mPhotoFlashModeButton.recyleView();
		if(mVideoRecordEndBeginButton != null)
			mVideoRecordEndBeginButton.recyleView();
		if(mTakePhotoButton != null)
			mTakePhotoButton.recyleView();
		if(againButton != null)
			againButton.recyleView();
		if(uploadButton != null)
			uploadButton.recyleView();
	}
	/**
	 * Display metrics whose pixel width and height follow the current screen orientation.
	 */
	protected DisplayMetrics getScreenWH() {
		return getResources().getDisplayMetrics();
	}
	
}
