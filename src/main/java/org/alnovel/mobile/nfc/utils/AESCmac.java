package org.alnovel.mobile.nfc.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES-CMAC (RFC 4493) whose CBC chain starts at the given IV. The hash is cut to its first macLength
 * bytes.
 */
public class AESCmac
{
    private static final int BLOCK = 16;
    private static final byte RB = (byte) 0x87;

    private final int macLength;
    private Cipher cipher;
    private byte[] iv;
    private byte[] k1;
    private byte[] k2;

    public AESCmac(int macLength)
    {
        this.macLength = macLength;
    }

    public void init(SecretKey key, IvParameterSpec iv) throws InvalidKeyException, NoSuchAlgorithmException
    {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e);
        }
        cipher.init(Cipher.ENCRYPT_MODE, key);
        this.iv = iv.getIV();
        // Subkeys: K1 = L doubled, K2 = K1 doubled, with L the cipher of the zero block
        k1 = doubled(cipher.update(new byte[BLOCK]));
        k2 = doubled(k1);
    }

    public byte[] calculateHash(byte[] data)
    {
        int blocks = Math.max(1, (data.length + BLOCK - 1) / BLOCK);
        int lastOffset = (blocks - 1) * BLOCK;
        boolean complete = data.length > 0 && data.length % BLOCK == 0;
        // The last block is XORed with K1 when complete, else padded with 0x80 0x00... and XORed
        // with K2
        byte[] last = new byte[BLOCK];
        System.arraycopy(data, lastOffset, last, 0, data.length - lastOffset);
        if (!complete) {
            last[data.length - lastOffset] = (byte) 0x80;
        }
        last = Utils.xor(last, complete ? k1 : k2);

        byte[] chain = iv.clone();
        for (int i = 0; i < blocks; i++) {
            byte[] block = i < blocks - 1 ? Arrays.copyOfRange(data, i * BLOCK, (i + 1) * BLOCK) : last;
            chain = cipher.update(Utils.xor(chain, block));
        }
        return Arrays.copyOf(chain, macLength);
    }

    private static byte[] doubled(byte[] value)
    {
        byte[] ret = new byte[BLOCK];
        for (int i = 0; i < BLOCK; i++) {
            int next = i < BLOCK - 1 ? (value[i + 1] & 0xFF) >>> 7 : 0;
            ret[i] = (byte) ((value[i] << 1) | next);
        }
        if ((value[0] & 0x80) != 0) {
            ret[BLOCK - 1] ^= RB;
        }
        return ret;
    }
}
