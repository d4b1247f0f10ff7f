/*
 * Holds one shared click listener that does nothing; the private constructor keeps the holder from
 * being instantiated.
 */
package com.dallario.tpan.mediapicker;

import android.view.View;

public class Util {
	private static final View.OnClickListener sNullOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
	
	private Util() {
	}
	
	/**
	 * A listener that does nothing, so a toolbar swallows the clicks that miss its buttons.
	 */
	public static View.OnClickListener getNullOnClickListener() {
		return sNullOnClickListener;
	}
}
