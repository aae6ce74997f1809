package org.alnovel.mobile.nfc.desfire;

import android.annotation.SuppressLint;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.alnovel.mobile.nfc.utils.AES;
import org.alnovel.mobile.nfc.utils.Utils;

/**
 * 
 * Helper class for ISO authentication using AES. It generates data to send and receive and finally perform the authentication.
 * <br />
 * It's NOT thread safe!
 * 
 */
public class ISOAuthenticateAESHelper
{
    /**
     * Shared by every instance built with the no-argument constructor. It must be set before that
     * constructor runs, because the key is read at construction time.
     */
    private static byte[] keyForAuth = null;
    
    @SuppressLint("TrulyRandom")
    private static final SecureRandom RND = new SecureRandom();
    private static final LogTag TAG = LogTag.ISO_AES;
    
    private SecretKeySpec secretKey;
    private byte[] pcdChallenge;
    private byte[] piccChallenge;
    private byte[] rpcd1;
    private byte[] rpicc2;

    /**
     * Sets the key that will be used to generate the auth data
     */
    public static void setKeyForAuthentication(byte[] key) {
        keyForAuth = key;
    }

    /**
     * Creates a instance using the pre configured key for authentication.
     */
    public ISOAuthenticateAESHelper()
    {
        // Reads the static key once, here. A later call to setKeyForAuthentication does not change
        // this instance's key.
        this(keyForAuth);
    }

    /**
     * Creates a instance with the given key that will be used for authentication.
     */
    public ISOAuthenticateAESHelper(byte[] key)
    {
        secretKey = new SecretKeySpec(key, "AES");
        pcdChallenge = null;
        piccChallenge = null;
        rpcd1 = null;
        rpicc2 = null;
    }

    /**
     * Generates the encrypted data for the external ISO authentication using the generated random content and the given challenger from the
     * card.
     */
    public byte[] getEncDataForExternalAuthenticate(byte[] rpicc1)
    {
        // Must be called before verify, which needs rpcd1 to build the session key.
        piccChallenge = rpicc1;
        try {
            rpcd1 = new byte[16];
            RND.nextBytes(rpcd1);
            LogLevel.DEBUG.log(TAG, "RPCD1: " + Utils.formatHex(rpcd1));
            // The buffer is 16 random bytes followed by the card challenge. With NoPadding the
            // total must be a multiple of 16, so the card challenge must be too. For example, 16 +
            // 16 = 32 bytes gives two AES blocks.
            byte[] ret = new byte[rpcd1.length + piccChallenge.length];
            System.arraycopy(rpcd1, 0, ret, 0, rpcd1.length);
            System.arraycopy(piccChallenge, 0, ret, rpcd1.length, piccChallenge.length);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(AES.DEFAULT_IV));
            return cipher.doFinal(ret);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates the new challenge to check against the response from the card.
     */
    public byte[] getNewChallenge() {
        // Must be called before verify, because checkRPCD2 compares the card's echoed value
        // against this array.
        pcdChallenge = new byte[16];
        RND.nextBytes(pcdChallenge);
        LogLevel.DEBUG.log(TAG, "> RPCD2: " + Utils.formatHex(pcdChallenge));
        return pcdChallenge;
    }

    /**
     * Verifies the received response and the generated data and returns the session key in case of success.
     */
    public byte[] verify(byte[] rpicc2AndRpcd2Enc)
    {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(AES.DEFAULT_IV));
            // The decrypted data must be at least 32 bytes. The first 16 are RPICC2 and the next
            // 16 are the echoed RPCD2. Shorter data makes the copies fail, and the failure
            // surfaces as a RuntimeException.
            byte[] rpicc2AndRpcd2 = cipher.doFinal(rpicc2AndRpcd2Enc);
            rpicc2 = new byte[16];
            System.arraycopy(rpicc2AndRpcd2, 0, rpicc2, 0, rpicc2.length);
            LogLevel.DEBUG.log(TAG, "RPICC2: " + Utils.formatHex(rpicc2));
            byte[] rpcd2 = new byte[16];
            System.arraycopy(rpicc2AndRpcd2, rpicc2.length, rpcd2, 0, rpcd2.length);
            // Checked before the session key is built, so a mismatch throws and no key is
            // returned.
            checkRPCD2(rpcd2);
            byte[] sessionKey = generateSessionKey();
            LogLevel.DEBUG.log(TAG, "Session key (ISO) generated");
            return sessionKey;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void checkRPCD2(byte[] rpcd2Received)
    {
        LogLevel.DEBUG.log(TAG, "< RPCD2: " + Utils.formatHex(rpcd2Received));
        // Both sides come from 16-byte arrays in this class, so the lengths match whenever verify
        // is the caller.
        if (pcdChallenge.length != rpcd2Received.length) {
            throw new RuntimeException(String.format("Sent and received RPCD2 don't have the same length (%s and %s)", pcdChallenge.length,
                rpcd2Received.length));
        } else {
            for (int i = 0; i < pcdChallenge.length; i++) {
                if (pcdChallenge[i] != rpcd2Received[i]) {
                    throw new RuntimeException(String.format("Sent and received RPCD2 are not equals (%s and %s)", Utils.formatHex(pcdChallenge),
                        Utils.formatHex(rpcd2Received)));
                }
            }
        }
        LogLevel.DEBUG.log(TAG, "ISO (AES) Authentication successful!");
    }

    private byte[] generateSessionKey()
    {
        // Built from four-byte slices: rpcd1[0..3], rpicc2[0..3], rpcd1[12..15], rpicc2[12..15].
        // Both values must be 16 bytes long.
        byte[] sessionKey = new byte[16];
        sessionKey[0] = rpcd1[0];
        sessionKey[1] = rpcd1[1];
        sessionKey[2] = rpcd1[2];
        sessionKey[3] = rpcd1[3];
        sessionKey[4] = rpicc2[0];
        sessionKey[5] = rpicc2[1];
        sessionKey[6] = rpicc2[2];
        sessionKey[7] = rpicc2[3];
        sessionKey[8] = rpcd1[12];
        sessionKey[9] = rpcd1[13];
        sessionKey[10] = rpcd1[14];
        sessionKey[11] = rpcd1[15];
        sessionKey[12] = rpicc2[12];
        sessionKey[13] = rpicc2[13];
        sessionKey[14] = rpicc2[14];
        sessionKey[15] = rpicc2[15];
        return sessionKey;
    }
}
