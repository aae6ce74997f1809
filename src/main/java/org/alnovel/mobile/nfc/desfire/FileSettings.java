/*
 * Parses a file-settings response once, in the constructor, then answers communication-mode and
 * access-right questions from the stored bytes. A response whose first byte is not 0x00 is
 * rejected, so no instance exists for it.
 */
package org.alnovel.mobile.nfc.desfire;

public class FileSettings {
	
	private byte[] mac;
	private byte fileType;
	private byte comSettings;
	private byte[] accessRight;

	public FileSettings(byte[] apdur) {
		process(apdur);
	}

	public byte[] getMac() {
		return mac;
	}

	public boolean isComEnciphered() {
		return comSettings == 0x03;
	}

	public boolean isComMACed() {
		return comSettings == 0x01;
	}

	public boolean isComPlain() {
		return comSettings == 0x00;
	}

	/**
	 * True unless both the RW nibble and the R nibble equal 0x0F; isWritable does the same with
	 * the W nibble.
	 */
	public boolean isReadable() {
		return getRWAccessRight() != (byte) 0x0F || getRAccessRight() != (byte) 0x0F;
	}
	
	public boolean isWritable() {
		return getRWAccessRight() != (byte) 0x0F || getWAccessRight() != (byte) 0x0F;
	}

	/**
	 * Requires communication setting 0x03, and neither the RW nibble nor the W nibble may equal
	 * 0x0E.
	 */
	public boolean isWriteEnciphered() {
		return isComEnciphered() && getRWAccessRight() != (byte) 0x0E && getWAccessRight() != (byte) 0x0E;
	}
	
	private byte getChangeAccessRight() {
		return (byte) (accessRight[0] & 0x0F);
	}

	// high nibble shifted down so it compares like the low nibble ones
	private byte getRAccessRight() {
		return (byte) ((accessRight[1] & 0xF0) >> 4);
	}

	private byte getRWAccessRight() {
		return (byte) ((accessRight[0] & 0xF0) >> 4);
	}

	private byte getWAccessRight() {
		return (byte) (accessRight[1] & 0x0F);
	}

	/**
	 * Reads type, communication setting and two access-right bytes from indexes 0-3, and bytes 4-6
	 * are not read. Anything from index 7 on is copied into mac, which stays null for a response
	 * of 7 bytes or fewer. A standard-type response shorter than 4 bytes throws.
	 */
	private void process(byte[] apdur) {
		fileType = apdur[0];
		if (fileType != (byte) 0x00) {
			throw new IllegalArgumentException("Unknown file type: " + fileType + ". Only standards files (0x00) are supported");
		}
		comSettings = apdur[1];
		accessRight = new byte[] { apdur[2], apdur[3] };
		if (apdur.length > 7) {
			mac = new byte[apdur.length - 7];
			System.arraycopy(apdur, 7, mac, 0, mac.length);
		}
	}

}
