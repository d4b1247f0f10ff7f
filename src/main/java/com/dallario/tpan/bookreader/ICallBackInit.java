package com.dallario.tpan.bookreader;

/**
 * Receives a request to start initialisation with two integers.
 */
public interface ICallBackInit {
	public void 	startInit(int sn, int pn);
}
