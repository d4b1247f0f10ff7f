package com.dallario.tpan.musicplayer;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class NewMediaPlayer {

	/**
	 * data source
	 */
	private String dataSource = null;

	/**
	 * listener
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener;

	private MediaPlayer.OnErrorListener mOnErrorListener;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	/**
	 * mStorageFolder
	 */
	private String mStorageFolder = null;

	/**
	 * PlayerStateEnum
	 */
	volatile PlayerStateEnum playerState = PlayerStateEnum.STOPPED;

	/**
	 * MediaPlayer
	 */
	private MediaPlayer player = null;

	/**
	 * StreamingMediaPlayer
	 */
	private StreamingMediaPlayer streamPlayer = null;

	public NewMediaPlayer(Context mContext) {
		if (streamPlayer != null) {
			streamPlayer.setContext(mContext);
		}
	}

	public void setmOnCompletionListener(MediaPlayer.OnCompletionListener mOnCompletionListener) {
		this.mOnCompletionListener = mOnCompletionListener;
	}

	public void setmOnErrorListener(MediaPlayer.OnErrorListener mOnErrorListener) {
		this.mOnErrorListener = mOnErrorListener;
	}

	public void setmOnPreparedListener(MediaPlayer.OnPreparedListener mOnPreparedListener) {
		this.mOnPreparedListener = mOnPreparedListener;
	}

	public void stop() {
		if (player != null) {
			player.stop();
		}
		if (streamPlayer != null) {
			streamPlayer.stop();
		}
		this.playerState = PlayerStateEnum.STOPPED;
	}

	public void release() {
		// The local player is stopped before release only when playerState says it is active;
		// streaming release runs its own stop first.
		if (this.playerState != PlayerStateEnum.STOPPED && player != null) {
			player.stop();
		}
		if (player != null) {
			player.release();
		}
		if (streamPlayer != null) {
			streamPlayer.release();
		}
		this.playerState = PlayerStateEnum.STOPPED;
	}

	public void reset() {
		if (player != null) {
			player.reset();
		}
		if (streamPlayer != null) {
			streamPlayer.reset();
		}
		this.playerState = PlayerStateEnum.STOPPED;
	}

	public void setDataSource(String dataSoucesUrl, String fileName, long length) throws Exception {
		this.dataSource = dataSoucesUrl;
		if (dataSoucesUrl.startsWith("http://")) {
			if (player != null) {
				player.reset();
				player.release();
				player = null;
			}
			if (streamPlayer != null) {
				streamPlayer.release();
			}
			// A fresh streaming engine is built for each http source, so it gets the listeners and
			// folder held at this call, and its prepareAsync starts the download at once.
			streamPlayer = new StreamingMediaPlayer();
			// assign all listener to StreamingMediaPlayer only while this type
			// of Player are using.
			streamPlayer.completionListener = this.mOnCompletionListener;
			streamPlayer.errorListener = this.mOnErrorListener;
			streamPlayer.prepListener = this.mOnPreparedListener;
			streamPlayer.setStorageFolder(this.mStorageFolder);
			streamPlayer.prepareAsync(dataSoucesUrl, fileName, length);
		} else {
			if (streamPlayer != null) {
				streamPlayer.release();
				streamPlayer = null;
			}
			// An existing player keeps the listeners it got when it was created. Because
			// MediaPlayer accepts setDataSource only in its idle state, call reset before giving a
			// reused player a new local source.
			if (player == null) {
				player = new MediaPlayer();
				player.setOnCompletionListener(mOnCompletionListener);
				player.setOnErrorListener(mOnErrorListener);
				player.setOnPreparedListener(mOnPreparedListener);
			}
			player.setDataSource(dataSoucesUrl);
		}
	}

	public void start() {
		if (player != null) {
			player.start();
		}
		if (streamPlayer != null) {
			streamPlayer.start();
		}
		// The state becomes PLAYING even when neither engine exists.
		this.playerState = PlayerStateEnum.PLAYING;
	}

	public void pause() {
		// Works as a toggle: PLAYING pauses, PAUSED resumes, and STOPPED does nothing.
		switch (this.playerState) {
		case PLAYING:
			if (player != null) {
				player.pause();
			}
			if (streamPlayer != null) {
				streamPlayer.pause();
			}
			this.playerState = PlayerStateEnum.PAUSED;
			break;
		case PAUSED:
			if (player != null) {
				player.start();
			}
			if (streamPlayer != null) {
				streamPlayer.start();
			}
			this.playerState = PlayerStateEnum.PLAYING;
			break;
		default:

		}
	}

	/**
	 * Prepares only the local engine, synchronously; failures are printed rather than thrown, so
	 * the caller sees no error here.
	 */
	public void prepare() {
		if (player != null) {
			try {
				player.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void prepareAsync() {
		if (player != null) {
			player.prepareAsync();
		}
	}

	public void seekTo(int arg) {
		// Seeks are ignored while STOPPED.
		if (this.playerState != PlayerStateEnum.STOPPED) {
			if (player != null) {
				player.seekTo(arg);
			}
			if (streamPlayer != null) {
				streamPlayer.seekTo(arg);
			}
		}
	}

	public int getCurrentPosition() {
		// Returns 0 while STOPPED, else the local position, else the streaming position, else 600.
		return this.playerState == PlayerStateEnum.STOPPED ? 0 : player != null ? player.getCurrentPosition()
				: streamPlayer != null ? streamPlayer.getCurrentPosition() : 600;
	}

	public int getDuration() {
		// Unlike getCurrentPosition, this does not look at playerState.
		return player != null ? player.getDuration() : streamPlayer != null ? streamPlayer.getDuration() : 600;
	}

	public boolean isPlaying() {
		return player != null ? player.isPlaying() : streamPlayer != null ? streamPlayer.isPlaying() : false;
	}

	public long getContentLength() {
		return streamPlayer != null ? streamPlayer.getContentLength() : 0;
	}

	/**
	 * Gives the bytes the streaming download has written so far, or 0 for a local source; with
	 * getContentLength as the total, 60,000 of 120,000 means half the file is downloaded.
	 */
	public long getIncreContentlength() {
		return streamPlayer != null ? streamPlayer.getDownloadedBytes() : 0;
	}

	public PlayerStateEnum getPlayerState() {
		return this.playerState;
	}

	/**
	 * @param mStorageFolder
	 */
	public void setStorageFolder(String mStorageFolder) {
		this.mStorageFolder = mStorageFolder;
	}

	public String getCurrentDataSource() {
		return this.dataSource;
	}

	/**
	 * Ends only the streaming download and its pending checks; playback and playerState stay as
	 * they are.
	 */
	public void interrupted() {
		if (streamPlayer != null) {
			streamPlayer.interrupted();
		}
	}

}
