/*
 * Runs the host side of an AES challenge exchange with the card. decRndB decrypts the card's
 * random, makes a 16-byte rndA and returns it encrypted together with the rotated rndB.
 * decRndARotated then decrypts the card's reply, checks that it echoes rndA and derives a 16-byte
 * session key. Both calls must come on one instance in that order, since the second reads the rndA
 * and rndB stored by the first. After each step the cipher IV is moved to the last ciphertext
 * seen, so every step chains on the one before.
 */
package org.alnovel.mobile.nfc.desfire;

import android.annotation.SuppressLint;

import java.security.SecureRandom;

import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.alnovel.mobile.nfc.utils.AES;
import org.alnovel.mobile.nfc.utils.Utils;

public class AuthenticateAESHelper {
	private static final LogTag TAG = LogTag.AES;
	@SuppressLint("TrulyRandom")
	private final static SecureRandom RND = new SecureRandom();
	
	private byte[] rndA;
	private byte[] rndB;
	private AES aes;
	
	public AuthenticateAESHelper(byte[] key) {
		this.aes = new AES(key);
	}

	public byte[] decRndARotated(byte[] rndARotatedEnc) {
		// The card's ciphertext becomes the next IV, which keeps the chain unbroken for later
		// exchanges under this cipher.
		byte[] rndARotated = aes.dec(rndARotatedEnc);
		aes.setIV(rndARotatedEnc);
		// The card returns rndA rotated left by one byte, so a right rotation must give back
		// exactly the rndA that was sent.
		byte[] rndAReceived = rotateRight(rndARotated);
		checkRndA(rndAReceived);
		byte[] sessionKey = generateSessionKey();
		log("Session key generated");
		return sessionKey;
	}
	
	/**
	 * Must be called before decRndARotated; otherwise rndA is still null when the reply is
	 * checked.
	 */
	public byte[] decRndB(byte[] rndBEnc) {
		rndB = aes.dec(rndBEnc);
		aes.setIV(rndBEnc);
		
		rndA = new byte[16];
		RND.nextBytes(rndA);
		log("rndA generated");
		log("rndB received");

		byte[] rndBRotated = rotateLeft(rndB);
		byte[] data = new byte[rndA.length + rndBRotated.length];
		
		System.arraycopy(rndA, 0, data, 0, rndA.length);
		System.arraycopy(rndBRotated, 0, data, rndA.length, rndBRotated.length);
		
		byte[] encData = aes.enc(data);
		// The second 16-byte block of the 32-byte reply becomes the IV for decrypting the card's
		// answer.
		byte[] iv = new byte[16];
		System.arraycopy(encData, 16, iv, 0, iv.length);
		aes.setIV(iv);
		
		return encData;
	}

	/**
	 * Throws RuntimeException on a length mismatch or on the first differing byte, which aborts
	 * authentication before any session key exists.
	 */
	private void checkRndA(byte[] rndAReceived) {
		LogLevel.DEBUG.log(TAG, "< RndA received");
		if(rndA.length != rndAReceived.length){
			throw new RuntimeException(String.format("Sent and received RndA don't have the same length (%s and %s)", rndA.length, rndAReceived.length));
		}
		for(int i= 0; i < rndA.length; i++){
			if(rndA[i] != rndAReceived[i]){
				throw new RuntimeException(String.format("Sent and received RndA are not equals (%s and %s)", Utils.formatHex(rndA), Utils.formatHex(rndAReceived)));
			}
		}
		
		LogLevel.DEBUG.log(TAG, "NATIVE (AES) Authentication successful!");
	}

	/**
	 * Takes bytes 0-3 of rndA, 0-3 of rndB, 12-15 of rndA and 12-15 of rndB, in that order. For
	 * example, rndA = 00..0F and rndB = 10..1F give 00 01 02 03 10 11 12 13 0C 0D 0E 0F 1C 1D 1E
	 * 1F.
	 */
	private byte[] generateSessionKey() {
		byte[] sessionKey = new byte[16];
		
		sessionKey[0] = rndA[0];
		sessionKey[1] = rndA[1];
		sessionKey[2] = rndA[2];
		sessionKey[3] = rndA[3];

		sessionKey[4] = rndB[0];
		sessionKey[5] = rndB[1];
		sessionKey[6] = rndB[2];
		sessionKey[7] = rndB[3];

		sessionKey[8] = rndA[12];
		sessionKey[9] = rndA[13];
		sessionKey[10] = rndA[14];
		sessionKey[11] = rndA[15];

		sessionKey[12] = rndB[12];
		sessionKey[13] = rndB[13];
		sessionKey[14] = rndB[14];
		sessionKey[15] = rndB[15];
		
		return sessionKey;
	}
	
	private void log(String msg){
		LogLevel.DEBUG.log(TAG, msg);
	}

	/**
	 * Copies the input, then moves byte 0 to the end: [1,2,3] becomes [2,3,1]. An empty array
	 * throws.
	 */
	private byte[] rotateLeft(byte[] orig) {
		byte[] data = new byte[orig.length];
		System.arraycopy(orig, 0, data, 0, orig.length);
		byte tmp = data[0];
		System.arraycopy(data, 1, data, 0, data.length - 1);
		data[data.length - 1] = tmp;
		return data;
	}	
	
	/**
	 * Undoes rotateLeft: [2,3,1] becomes [1,2,3], and [1,2,3] becomes [3,1,2].
	 */
	private byte[] rotateRight(byte[] orig) {
		byte[] data = new byte[orig.length];
		System.arraycopy(orig, 0, data, 0, orig.length);
		byte tmp = data[data.length - 1];
		System.arraycopy(data, 0, data, 1, data.length - 1);
		data[0] = tmp;
		return data;
	}

}
