/*
 * Checked exception whose error code and message are fixed constants rather than constructor
 * arguments.
 */
package com.dallario.tpan.exception;

public class CancelRequestException extends Exception {

	private static final long serialVersionUID = 3393391569362187597L;
	
	public CancelRequestException() {
		super();
	}
	
	public int getErrorCode() {
		return -2;
	}
	
	public String getMessage() {
		return "Cancel by user";
	}

}
