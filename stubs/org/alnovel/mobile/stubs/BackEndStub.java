// Stand-in for the card's back end, a server outside this app that holds the card keys. Given a key
// and the challenge of startExternalAuthenticate, it answers as the card expects and gives the
// session key, as the page then hands both to finishExternalAuthenticate.
package org.alnovel.mobile.stubs;

import javax.crypto.Cipher;

public class BackEndStub {

    /**
     * @param key the card key the challenge was made with (AES or TDES, 16 bytes)
     * @param challenge E(RndB): 16 bytes for AES, 8 for TDES
     * @return the answer E(RndA + RndB rotated left), chained on the challenge, and the session key
     */
    public static byte[][] answer(byte[] key, byte[] challenge) {
        boolean aes = challenge.length == 16;
        byte[] rndB = DESFireCardStub.crypt(Cipher.DECRYPT_MODE, aes, key, new byte[challenge.length], challenge);
        byte[] rndA = DESFireCardStub.random(challenge.length);
        byte[] answer = DESFireCardStub.crypt(Cipher.ENCRYPT_MODE, aes, key, challenge,
                DESFireCardStub.concat(rndA, DESFireCardStub.rotateLeft(rndB)));
        return new byte[][] {answer, DESFireCardStub.sessionKey(aes, key, rndA, rndB)};
    }
}
