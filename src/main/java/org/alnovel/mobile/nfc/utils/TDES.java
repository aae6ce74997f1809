/*
 * Encrypts and decrypts with triple-DES in CBC mode without padding, starting from DEFAULT_IV
 * until setIV replaces it; each call builds a fresh Cipher, so the IV is applied anew rather than
 * chained from the previous call.
 */
package org.alnovel.mobile.nfc.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * This class provides TDES encrypt and decrypt methods using initial vector
 * 
 */
public class TDES {

    private static final String TAG = "TDES";
    
    public static final byte[] DEFAULT_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };
    
    private SecretKeySpec secretKey;
    private byte[] iv;

    public TDES(byte[] key)
    {
        secretKey = new SecretKeySpec(key, "DESede");
        iv = DEFAULT_IV;
    }
    
    public byte[] dec(byte[] enc)
    {        
        try {
            // With NoPadding, input must be a multiple of 8 bytes; otherwise doFinal fails and the
            // error is rethrown unchecked.
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return cipher.doFinal(enc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] enc(byte[] data)
    {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));          
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
	
    public void setIV(byte[] iv)
    {
    	// Keeps the caller's array itself, so later changes to it affect subsequent calls.
    	this.iv = iv;
    }
}
