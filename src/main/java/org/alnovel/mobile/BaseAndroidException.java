/*
 * Unchecked exception base that carries an ErrorCode next to the usual message and cause. The
 * three shorter constructors all route into the full one, passing null for whatever they omit.
 */
package org.alnovel.mobile;

import org.alnovel.mobile.nfc.desfire.ErrorCode;

public abstract class BaseAndroidException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	private ErrorCode code;
	
	public BaseAndroidException(ErrorCode code) {
		this(code, null, null);
	}
	
	public BaseAndroidException(ErrorCode code, String detailMessage) {
		this(code, detailMessage, null);
	}
	
	public BaseAndroidException(ErrorCode code, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.code = code;
	}
	
	public BaseAndroidException(ErrorCode code, Throwable throwable) {
		this(code, null, throwable);
	}
	
	public ErrorCode getErrorCode() {
		return code;
	}

	/**
	 * Throws NullPointerException if the exception was built with a null code.
	 */
	public int getIntCode() {
		return code.getCode();
	}

}
