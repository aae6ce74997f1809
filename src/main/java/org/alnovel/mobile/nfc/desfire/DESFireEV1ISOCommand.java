/*
 * Lists instruction bytes and recognises a raw command by its byte at index 1. Lookups return the
 * matching constant, or null when no constant uses that byte.
 */
package org.alnovel.mobile.nfc.desfire;

public enum DESFireEV1ISOCommand {
	SELECT_FILE((byte) 0xA4),
	READ_BINARY((byte) 0xB0),
	UPDATE_BINARY((byte) 0xD6),
	READ_RECORDS((byte) 0xB2),
	APPEND_RECORD((byte) 0xE2),
	GET_CHALLENGE((byte) 0x84),
	INTERNAL_AUTHENTICATE((byte) 0x88),
	EXERNAL_AUTHENTICATE((byte) 0x82);

	public static byte cla() {
		return 0;
	}

	/**
	 * Scans every constant in declaration order and returns the first whose byte matches, or null
	 * if none does.
	 */
	public static DESFireEV1ISOCommand getIso(byte ins) {
		for (DESFireEV1ISOCommand c : values()) {
			if (c.ins == ins) {
				return c;
			}
		}
		return null;
	}

	/**
	 * apduc must hold at least two bytes, or reading index 1 throws.
	 */
	public static boolean is(DESFireEV1ISOCommand iso, byte[] apduc) {
		byte ins = apduc[1];
		return getIso(ins) == iso;
	}

	public static boolean isIso(byte[] apduc) {
		byte ins = apduc[1];
		return getIso(ins) != null;
	} 
	
	private byte ins;

	private DESFireEV1ISOCommand(byte ins) {
		this.ins = ins;
	}
	
	public byte ins() {
		return ins;
	}

}
