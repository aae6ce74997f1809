package org.alnovel.mobile.nfc.utils;

/**
 * 
 * Represents an authentication result to be used after and authentication. Represents if success or not,
 * what key was used and what is the session key after the authentication.
 * 
 */
public class AuthenticationResult
{
    private byte[] sessionKey;
    private byte[] apdur;
    private byte keyNum;

    /**
     * Creates a not success authentication result
     */
    public AuthenticationResult(byte keyNum)
    {
        // Both arrays are null here, so isSuccessful returns false.
        this(keyNum, null, null);
    }

    /**
     * Creates a success authentication result
     */
    public AuthenticationResult(byte keyNum, byte[] sessionKey, byte[] apdur)
    {
        this.sessionKey = sessionKey;
        this.apdur = apdur;
        this.keyNum = keyNum;
    }

    /**
     * The response from the card during the authentication
     */
    public byte[] getApdur()
    {
        return apdur;
    }

    /**
     * @return the key number used during the authentication
     */
    public byte getKeyNum()
    {
        return keyNum;
    }

    /**
     * @return the generated session key from a successful authentication
     */
    public byte[] getSessionKey()
    {
        return sessionKey;
    }

    /**
     * @return true if the authentication was successful, false otherwise
     */
    public boolean isSuccessful()
    {
        // Success depends only on sessionKey, and apdur plays no part. Calling success(null, x)
        // leaves the result unsuccessful.
        return sessionKey != null;
    }

    /**
     * Converts this authentication result to a success one
     */
    public void success(byte[] sessionKey, byte[] apdur)
    {
        // Changes this instance in place. The arrays are stored as given.
        this.apdur = apdur;
        this.sessionKey = sessionKey;
    }
}
