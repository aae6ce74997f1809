package org.alnovel.mobile.nfc.desfire;

/**
 * Native instruction bytes. A command is wrapped with class byte cla() and this instruction byte.
 */
public enum DESFireEV1Command {
	/* Proprietary DESFire commands */
	GET_ADDITIONAL_FRAME((byte) 0xAF),
	GET_APPLICATION_IDS((byte) 0x6A),
	GET_KEY_SETTINGS((byte) 0x45),
	CREATE_APPLICATION((byte) 0xCA),
	DELETE_APPLICATION((byte) 0xDA),
	FORMAT_PICC((byte) 0xFC),

	SELECT_APPLICATION((byte) 0x5A),
	CREATE_STD_FILE((byte) 0xCD),
	CHANGE_KEY((byte) 0xC4),
	GET_KEY_VERSION((byte) 0x64),

	/* Authentication commands */

	AUTHENTICATE_AES((byte) 0xAA),
	AUTHENTICATE_TDES((byte) 0x1A),

	/* Data manipulation commands */

	WRITE_DATA((byte) 0x3D),
	READ_DATA((byte) 0xBD),
	GET_FILE_SETTINGS((byte) 0xF5),
	DELETE_FILE((byte) 0xDF),
	CHANGE_FILE_SETTINGS((byte) 0x5F);
	
	/**
	 * @return The default CLA to use when wrapping a command
	 */
	public static byte cla() {
		return (byte) 0x90;
	}

	/**
	 * @return The proprietary status word used to wrap the status from the card
	 */
	public static byte wrappedSW1() {
		// The response SW1 marks a wrapped native status. Response checks depend on this value.
		return (byte) 0x91;
	}

	private byte ins;

	private DESFireEV1Command(byte ins) {
		this.ins = ins;
	}
	
	public byte ins() {
		return ins;
	}
	
}
