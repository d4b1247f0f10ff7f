/*
 * Records microphone audio into one file and plays that file back, keeping a single IDLE,
 * RECORDING or PLAYING state. Every start first calls stop(), so at most one of the MediaRecorder
 * and the MediaPlayer exists at a time. Each stop path releases its object and nulls the field,
 * and the early null checks in stopRecording and stopPlayback rely on that. State changes and
 * errors go to the one registered listener, which must be set before starting if it is to hear
 * them. The file stays in mSampleFile between takes until delete() or the next startRecording
 * replaces it.
 */
package com.dallario.tpan.soundrecord;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;

/**
 * 录音与回放: MediaRecorder录到一个文件(sampleFile), MediaPlayer播放它.
 * 状态变化和错误通过OnStateChangedListener通知界面.
 */
public class Recorder implements OnCompletionListener, OnErrorListener {
	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;

	public static final int NO_ERROR = 0;
	public static final int SDCARD_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;

	private static final String RECORD_FOLDER = "Recordings";

	public interface OnStateChangedListener {
		public void onStateChanged(int state);
		public void onError(int error);
	}

	private int mState = IDLE_STATE;
	private OnStateChangedListener mOnStateChangedListener = null;

	/**
	 * Taken from SystemClock.elapsedRealtime(), so progress and length do not shift when the wall
	 * clock is changed.
	 */
	private long mSampleStart = 0;	// 开始录音或播放的时间
	/**
	 * Whole seconds, truncated: a take of 2.9 s is stored as 2. Only stopRecording sets it, and
	 * delete and startRecording reset it to 0.
	 */
	private int mSampleLength = 0;	// 录音长度, 秒
	private File mSampleFile = null;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}

	public int state() {
		return mState;
	}

	/**
	 * 录音或播放已进行的秒数, 空闲时为0.
	 */
	public int progress() {
		// Integer division truncates, so 1999 ms elapsed reads as 1 second.
		if (mState == RECORDING_STATE || mState == PLAYING_STATE)
			return (int)((SystemClock.elapsedRealtime() - mSampleStart) / 1000);
		return 0;
	}

	public int sampleLength() {
		return mSampleLength;
	}

	public File sampleFile() {
		return mSampleFile;
	}

	/**
	 * 最近一次调用以来的最大振幅, 0..32767; 不在录音时为0.
	 */
	public int getMaxAmplitude() {
		if (mState != RECORDING_STATE)
			return 0;
		// mRecorder is non-null here because RECORDING_STATE is set only after start() has
		// succeeded on it.
		return mRecorder.getMaxAmplitude();
	}

	/**
	 * 停止并删除录音文件.
	 */
	public void delete() {
		stop();

		if (mSampleFile != null)
			mSampleFile.delete();

		mSampleFile = null;
		mSampleLength = 0;

		// Notifies directly rather than through setState, so the listener hears IDLE even when the
		// state was already idle and can redraw after the file is gone.
		signalStateChanged(IDLE_STATE);
	}

	/**
	 * 录到外部存储的Recordings目录下, 文件名为时间加extension, 如 20120101-103000.amr.
	 */
	public void startRecording(int outputfileformat, String extension) {
		stop();

		// 重录时替换上一次的录音
		if (mSampleFile != null)
			mSampleFile.delete();
		mSampleLength = 0;

		File sampleDir = new File(Environment.getExternalStorageDirectory(), RECORD_FOLDER);
		sampleDir.mkdirs();
		String name = DateFormat.format("yyyyMMdd-kkmmss", System.currentTimeMillis()).toString();
		mSampleFile = new File(sampleDir, name + extension);
		// Adds -1, -2 and so on before the extension until the name is free, so two takes started
		// in the same second do not overwrite each other.
		for (int i = 1; mSampleFile.exists(); i++)
			mSampleFile = new File(sampleDir, name + "-" + i + extension);

		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(outputfileformat);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			// IOException: 写不了文件; RuntimeException: 麦克风被占用等
			releaseRecorder();
			// The half-made file is removed and the field cleared, so callers see no sample to
			// play or upload.
			mSampleFile.delete();
			mSampleFile = null;
			// The state is left as it was; only the error code is reported.
			setError(e instanceof IOException ? SDCARD_ACCESS_ERROR : INTERNAL_ERROR);
			return;
		}
		mSampleStart = SystemClock.elapsedRealtime();
		setState(RECORDING_STATE);
	}

	public void stopRecording() {
		if (mRecorder == null)
			return;

		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// 录音时间太短, 没有数据
		}
		// Released even when stop() threw, so the next startRecording always begins with a fresh
		// MediaRecorder.
		releaseRecorder();

		// Measured from mSampleStart rather than read from the file, in whole seconds.
		mSampleLength = (int)((SystemClock.elapsedRealtime() - mSampleStart) / 1000);
		setState(IDLE_STATE);
	}

	public void startPlayback() {
		stop();

		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mSampleFile.getAbsolutePath());
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			setError(INTERNAL_ERROR);
			// Clearing the field makes stop() and stopPlayback treat playback as never started.
			mPlayer = null;
			return;
		} catch (IOException e) {
			setError(SDCARD_ACCESS_ERROR);
			mPlayer = null;
			return;
		}

		mSampleStart = SystemClock.elapsedRealtime();
		setState(PLAYING_STATE);
	}

	public void stopPlayback() {
		if (mPlayer == null)
			return;

		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
		setState(IDLE_STATE);
	}

	public void stop() {
		// Each half returns at once when its object is null, so stop() may be called in any state.
		stopRecording();
		stopPlayback();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		setError(SDCARD_ACCESS_ERROR);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	private void releaseRecorder() {
		mRecorder.release();
		mRecorder = null;
	}

	private void setState(int state) {
		// Repeated states are dropped, so the listener hears each transition once.
		if (state == mState)
			return;

		mState = state;
		signalStateChanged(mState);
	}

	private void signalStateChanged(int state) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onStateChanged(state);
	}

	private void setError(int error) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onError(error);
	}
}
