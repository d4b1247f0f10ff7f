/*
 * Screen for recording a clip, listening to it and handing the file's path back as the activity
 * result. Button clicks go to the Recorder, and the Recorder reports back through onStateChanged
 * and onError. updateUi then rebuilds every button from the recorder's state and from whether a
 * sample file exists. While recording or playing, updateTimerView reposts itself every second on
 * the main Handler to show elapsed time; when idle it shows the length of the take. Leaving with
 * back deletes the take, while pausing only stops it.
 */
package com.dallario.tpan.soundrecord;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallario.tpan.R;

/**
 * 录音上传: 录一段AMR, 可回放, "上传"把文件路径交回调用者(extra file_path).
 * 由MyMusicActivity以type audio/amr启动.
 */
public class SoundRecorderActivity extends Activity
		implements
			OnClickListener,
			Recorder.OnStateChangedListener {
	/**
	 * Key of the result extra that holds the absolute path of the recorded file.
	 */
	public static final String EXTRA_FILE_PATH = "file_path";

	private static final String AMR_EXTENSION = ".amr";

	private Recorder mRecorder;
	private VUMeter mVUMeter;
	private TextView mTimerView;
	private View mRecordButton, mPlayButton, mUploadButton;
	private ImageView mRecordIcon, mPlayIcon, mUploadIcon;
	private TextView mRecordText, mPlayText;
	private String mTimerFormat;

	private final Handler mHandler = new Handler();
	/**
	 * Kept as one instance so that removeCallbacks can cancel a pending tick before a new one is
	 * posted.
	 */
	private Runnable mUpdateTimer = new Runnable() {
		public void run() {
			updateTimerView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soundrecord);

		mRecorder = new Recorder();
		// Registered before updateUi, so every later state change redraws the buttons.
		mRecorder.setOnStateChangedListener(this);

		mVUMeter = (VUMeter)findViewById(R.id.uvMeter);
		mVUMeter.setRecorder(mRecorder);
		mTimerView = (TextView)findViewById(R.id.timerView);
		mTimerFormat = getString(R.string.timer_format);

		mRecordButton = findViewById(R.id.record_button);
		mPlayButton = findViewById(R.id.play_button);
		mUploadButton = findViewById(R.id.upload_button);
		mRecordIcon = (ImageView)findViewById(R.id.record_button_icon);
		mPlayIcon = (ImageView)findViewById(R.id.play_button_icon);
		mUploadIcon = (ImageView)findViewById(R.id.upload_button_icon);
		mRecordText = (TextView)findViewById(R.id.record_button_text);
		mPlayText = (TextView)findViewById(R.id.play_button_text);

		mRecordButton.setOnClickListener(this);
		mPlayButton.setOnClickListener(this);
		mUploadButton.setOnClickListener(this);

		// First pass, with the recorder idle and no file: only Record is enabled.
		updateUi();
	}

	@Override
	protected void onPause() {
		// 离开界面时停止录音或播放, 已录的部分保留
		mRecorder.stop();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// 不上传就退出, 丢弃录音
		mRecorder.delete();
		super.onBackPressed();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_button:
			if (mRecorder.state() == Recorder.RECORDING_STATE) {
				mRecorder.stopRecording();
			} else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_SHORT).show();
			} else {
				mRecorder.startRecording(MediaRecorder.OutputFormat.AMR_NB, AMR_EXTENSION);
			}
			break;
		case R.id.play_button:
			if (mRecorder.state() == Recorder.PLAYING_STATE)
				mRecorder.stopPlayback();
			else
				mRecorder.startPlayback();
			break;
		case R.id.upload_button:
			// Stopping first ends any recording, so the file is complete and its length set before
			// the path is returned. The button is enabled only when the recorder is idle and has a
			// file.
			mRecorder.stop();
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_FILE_PATH,
					mRecorder.sampleFile().getAbsolutePath()));
			finish();
			break;
		default:
			break;
		}
	}

	public void onStateChanged(int state) {
		updateUi();
	}

	public void onError(int error) {
		// Any other code, INTERNAL_ERROR included, shows the generic internal-error message.
		int message = error == Recorder.SDCARD_ACCESS_ERROR
				? R.string.error_sdcard_access : R.string.error_app_internal;
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 按录音机的状态设置按钮: 录音中只能停止; 有录音时可回放、上传.
	 */
	private void updateUi() {
		int state = mRecorder.state();
		boolean hasSample = mRecorder.sampleFile() != null;

		// Record stays enabled while recording because the same button then acts as Stop.
		mRecordButton.setEnabled(state != Recorder.PLAYING_STATE);
		mRecordIcon.setImageResource(state == Recorder.RECORDING_STATE
				? R.drawable.sr_stop_button : R.drawable.sr_record_button);
		mRecordText.setText(state == Recorder.RECORDING_STATE ? R.string.stop
				: hasSample ? R.string.record_again : R.string.record);

		// Play stays enabled during playback so that the same button can stop it.
		boolean canPlay = hasSample && state != Recorder.RECORDING_STATE;
		mPlayButton.setEnabled(canPlay);
		mPlayIcon.setImageResource(state == Recorder.PLAYING_STATE ? R.drawable.sr_stop_button
				: canPlay ? R.drawable.sr_play_button : R.drawable.sr_play_button_gray);
		mPlayText.setText(state == Recorder.PLAYING_STATE ? R.string.stop : R.string.play);

		// Upload needs a finished take, so it stays off while recording or playing.
		boolean canUpload = hasSample && state == Recorder.IDLE_STATE;
		mUploadButton.setEnabled(canUpload);
		mUploadIcon.setImageResource(canUpload ? R.drawable.sr_upload_button : R.drawable.sr_upload_button_gray);

		mVUMeter.invalidate();
		updateTimerView();
	}

	/**
	 * 录音或播放时每秒刷新; 空闲时显示录音长度.
	 */
	private void updateTimerView() {
		int state = mRecorder.state();
		boolean ongoing = state == Recorder.RECORDING_STATE || state == Recorder.PLAYING_STATE;
		int time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
		// Minutes and seconds go to the format resource; for example, 75 s gives 1 and 15.
		mTimerView.setText(String.format(mTimerFormat, time / 60, time % 60));

		// Removing first keeps a single timer chain even when a state change calls this between
		// ticks, and an idle state leaves no tick pending.
		mHandler.removeCallbacks(mUpdateTimer);
		if (ongoing)
			mHandler.postDelayed(mUpdateTimer, 1000);
	}
}
