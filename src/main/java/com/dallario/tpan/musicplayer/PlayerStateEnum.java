package com.dallario.tpan.musicplayer;

/**
 * Represents the states a MediaPlayer can be in
 */
public enum PlayerStateEnum {

	/**
	 * stop
	 */
	STOPPED,
	/**
	 * pause
	 */
	PAUSED,
	/**
	 * play
	 */
	PLAYING
}
