package com.dallario.tpan.bookreader;

/**
 * Receives the view's width and height once they are known, to start initialisation.
 */
public interface ICallBackInit {
	public void 	startInit(int w, int h);
}
