/*
 * Checked exception with a fixed constructor message and a constant error code of -4.
 */
package com.dallario.tpan.exception;

public class NoSpaceException extends Exception {

	private static final long serialVersionUID = -163277947307180173L;
	
	public NoSpaceException() {
		super("no space in target");
	}
	
	public int getErrorCode() {
		return -4;
	}

}
