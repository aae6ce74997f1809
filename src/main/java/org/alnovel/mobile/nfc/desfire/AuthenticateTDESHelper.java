/*
 * Runs the host side of a TDES challenge exchange with the card, using 8-byte randoms. decRndB
 * decrypts the card's rndB, makes rndA and returns rndA followed by rndB rotated left, encrypted.
 * decRndARotated checks that the card echoed rndA and builds the session key. The calls must come
 * in that order on one instance, because the second reads the randoms stored by the first. Each
 * step resets the IV to the latest ciphertext block so the exchange chains.
 */
package org.alnovel.mobile.nfc.desfire;

import android.annotation.SuppressLint;

import java.security.SecureRandom;

import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.alnovel.mobile.nfc.utils.TDES;
import org.alnovel.mobile.nfc.utils.Utils;

public class AuthenticateTDESHelper {
	private static final LogTag TAG = LogTag.TDES;
	
	@SuppressLint("TrulyRandom")
	private final static SecureRandom RND = new SecureRandom();
	
	/**
	 * Builds a 16-byte key from rndA[0..3] and rndB[0..3]. When symmetric, those 8 bytes are
	 * repeated as the second half; otherwise rndA[4..7] and rndB[4..7] are appended. For example,
	 * rndA = 00..07 and rndB = 10..17 give 00 01 02 03 10 11 12 13 followed by either the same 8
	 * bytes or 04 05 06 07 14 15 16 17.
	 */
	public static byte[] generateSessionKey(boolean symmetric, byte[] rndA, byte[] rndB) {

		byte[] sessionKey = new byte[16];
		
		sessionKey[0] = rndA[0];
		sessionKey[1] = rndA[1];
		sessionKey[2] = rndA[2];
		sessionKey[3] = rndA[3];

		sessionKey[4] = rndB[0];
		sessionKey[5] = rndB[1];
		sessionKey[6] = rndB[2];
		sessionKey[7] = rndB[3];

		if (symmetric) {
			System.arraycopy(sessionKey, 0, sessionKey, 8, 8);
		} else {
			sessionKey[8] = rndA[4];
			sessionKey[9] = rndA[5];
			sessionKey[10] = rndA[6];
			sessionKey[11] = rndA[7];

			sessionKey[12] = rndB[4];
			sessionKey[13] = rndB[5];
			sessionKey[14] = rndB[6];
			sessionKey[15] = rndB[7];
		}
		return sessionKey;
	}
	
	private byte[] rndA;
	private byte[] rndB;
	/**
	 * Kept only so that decRndARotated can ask Utils.isSymmetric which session-key layout to use.
	 */
	private byte[] key;
	
	private TDES des;
	
	public AuthenticateTDESHelper(byte[] key) {
		// Rejects a null key before the cipher is built, with a message naming the cause.
		if(key == null)
			throw new NullPointerException("TDES: Null key");
		this.key = key;
		this.des = new TDES(key);
	}
	
	public byte[] decRndARotated(byte[] rndARotatedEnc) {
		byte[] rndARotated = des.dec(rndARotatedEnc);
		des.setIV(rndARotatedEnc);
		// The card answers with rndA rotated left, so rotating right must reproduce the sent
		// bytes.
		byte[] rndAReceived = rotateRight(rndARotated);
		checkRndA(rndAReceived);
		byte[] sessionKey = generateSessionKey(Utils.isSymmetric(key), rndA, rndB);
		log("Session key generated");
		return sessionKey;
	}
	
	public byte[] decRndB(byte[] rndBEnc) {
		rndB = des.dec(rndBEnc);
		des.setIV(rndBEnc);
		
		// 8 bytes here, against 16 in the AES helper, so the encrypted reply below is 16 bytes.
		rndA = new byte[8];
		RND.nextBytes(rndA);
		log("rndA generated");
		log("rndB received");

		byte[] rndBRotated = rotateLeft(rndB);
		byte[] data = new byte[rndA.length + rndBRotated.length];
		
		System.arraycopy(rndA, 0, data, 0, rndA.length);
		System.arraycopy(rndBRotated, 0, data, rndA.length, rndBRotated.length);
		
		byte[] encData = des.enc(data);
		// Bytes 8-15, the last cipher block of the reply, seed the IV for decrypting the card's
		// answer.
		byte[] iv = new byte[8];
		System.arraycopy(encData, 8, iv, 0, iv.length);
		des.setIV(iv);
		
		return encData;
	}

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
		
		LogLevel.DEBUG.log(TAG, "NATIVE (TDES) Authentication successful!");
	}
	
	private void log(String msg){
		LogLevel.DEBUG.log(TAG, msg);
	}

	/**
	 * [1,2,3] becomes [2,3,1]; an empty array throws.
	 */
	private byte[] rotateLeft(byte[] orig) {
		byte[] data = new byte[orig.length];
		System.arraycopy(orig, 0, data, 0, orig.length);
		byte tmp = data[0];
		System.arraycopy(data, 1, data, 0, data.length - 1);
		data[data.length - 1] = tmp;
		return data;
	}
	
	private byte[] rotateRight(byte[] orig) {
		byte[] data = new byte[orig.length];
		System.arraycopy(orig, 0, data, 0, orig.length);
		byte tmp = data[data.length - 1];
		System.arraycopy(data, 0, data, 1, data.length - 1);
		data[0] = tmp;
		return data;
	}
	
}
