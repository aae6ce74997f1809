package org.alnovel.mobile.nfc.desfire;

/**
 * Status bytes (SW2) answered by the card to a wrapped native command
 */
public enum DESFireErrorCode {
	PERMISSION_DENIED((byte) 0x9D),
	AUTHENTICATION_ERROR((byte) 0xAE),
	LENGTH_ERROR((byte) 0x7E),
	INTEGRITY_ERROR((byte) 0x1E),
	PARAMETER_ERROR((byte) 0x9E),
	APPLICATION_NOT_FOUND((byte) 0xA0),
	FILE_NOT_FOUND((byte) 0xF0),
	DUPLICATE_ERROR((byte) 0xDE);

	private byte code;

	private DESFireErrorCode(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}

}
