/*
 * Checked exception carrying an integer error code plus an optional message or cause.
 */
package com.dallario.tpan.exception;

public class BadRequestException extends Exception {

	private static final long serialVersionUID = -6778870971625008520L;

	/**
	 * Set by each constructor and never changed afterward; no range check is applied to the value.
	 */
	private int m_ErrorCode;
	
	public BadRequestException(int errorCode) {
		super();
		m_ErrorCode = errorCode;
	}

	public BadRequestException(int errorCode, String errorMsg) {
		super(errorMsg);
		m_ErrorCode = errorCode;
	}

	public BadRequestException(int errorCode, Throwable cause) {
		super(cause);
		m_ErrorCode = errorCode;
	}

	public int getErrorCode() {
		return m_ErrorCode;
	}

}
