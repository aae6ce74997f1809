/*
 * Names the two ciphers that DESFireEV1's authentication and key-change calls take.
 */
package org.alnovel.mobile.nfc.desfire;

public enum CipherAlgorithm {
	AES,
	TDES
}
