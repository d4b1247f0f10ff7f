/*
 * Wraps one Android MediaPlayer at a time. play() stops and releases any previous player, creates
 * and starts a new one for the parsed URI, and returns its duration in milliseconds, or -1 if
 * creating or starting throws.
 */
package com.dallario.tpan.musicplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class MusicPlayer {
	
	private Context mContext;
	private MediaPlayer mMediaPlayer;
	
	public MusicPlayer(Context context) {
		mContext = context;
	}
	
	public int play(String filePath) {
		Uri uri = Uri.parse(filePath);
		int duration = -1;
		stop();
		try {
			mMediaPlayer = MediaPlayer.create(mContext, uri);
			mMediaPlayer.start();
		} catch (Exception e) {
			return duration;
		}
		duration = mMediaPlayer.getDuration();
		return duration;
	}
	
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			// Releasing and nulling lets a later stop() or seekTo() skip the player instead of
			// calling a released one.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	public void seekTo(int time) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(time);
		}
	}
	
}
