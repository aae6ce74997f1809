package org.alnovel.mobile.nfc.desfire;

/**
 * Error codes sent to the page with card errors
 */
public enum ErrorCode {
	INVALID_CARD(1),
	PERMISSION_DENIED(2),
	AUTHENTICATION_ERROR(3),
	LENGTH_ERROR(4),
	INTEGRITY_ERROR(5),
	PARAMETER_ERROR(6),
	APPLICATION_NOT_FOUND(7),
	FILE_NOT_FOUND(8),
	DUPLICATE_ERROR(9),
	UNKNOWN_ERROR(10);

	private int code;

	private ErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
