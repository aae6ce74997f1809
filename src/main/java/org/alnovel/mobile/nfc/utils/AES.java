package org.alnovel.mobile.nfc.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * This class provides AES encrypt and decrypt methods using initial vector
 * 
 */
public class AES {

    public static final byte[] DEFAULT_IV = new byte[16];

    private SecretKeySpec secretKey;
    private byte[] iv;

    public AES(byte[] key)
    {
        secretKey = new SecretKeySpec(key, "AES");
        iv = DEFAULT_IV;
    }

    public byte[] dec(byte[] enc)
    {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return cipher.doFinal(enc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] enc(byte[] data)
    {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies to every later enc and dec call on this instance. AES in CBC mode needs a 16-byte IV.
     */
    public void setIV(byte[] iv)
    {
        this.iv = iv;
    }

    /**
     * Like setIV, but a null IV goes back to DEFAULT_IV.
     */
    public void updateIV(byte[] iv)
    {
        this.iv = iv == null ? DEFAULT_IV : iv;
    }
}
