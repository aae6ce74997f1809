/*
 * Exception for card errors that passes every constructor through to BaseAndroidException, so
 * callers read the failure from its ErrorCode.
 */
package org.alnovel.mobile.nfc.desfire;

import org.alnovel.mobile.BaseAndroidException;

public class CardException extends BaseAndroidException {

	private static final long serialVersionUID = 1L;

	public CardException(ErrorCode code) {
		this(code, null, null);
	}
	
	public CardException(ErrorCode code, String detailMessage) {
		this(code, detailMessage, null);
	}
	
	public CardException(ErrorCode code, String detailMessage, Throwable throwable) {
		super(code, detailMessage, throwable);
	}
	
	public CardException(ErrorCode code, Throwable throwable) {
		this(code, null, throwable);
	}
}
