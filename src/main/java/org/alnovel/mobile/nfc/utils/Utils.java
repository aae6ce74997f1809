package org.alnovel.mobile.nfc.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 
 * Utility methods.
 * 
 */
public class Utils {
    public static byte[] createApduc(byte cla, byte ins, byte p1, byte p2, byte[] data, Byte le) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(cla);
        stream.write(ins);
        stream.write(p1);
        stream.write(p2);

        if (data != null) {
            // Lc is one byte holding the low 8 bits of the length. A non-null empty array still
            // writes an Lc of 0.
            stream.write((byte) data.length);
            stream.write(data);
        }

        if (le != null) {
            // Le is appended only when given. Passing null omits it entirely.
            stream.write(le);
        }

        return stream.toByteArray();
    }

    public static byte[] encodeUTF8(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String formatHex(byte[] bytes) {
        return formatHex("", toHexString(bytes));
    }

    public static String formatHex(String prefix, byte[] bytes) {
        return formatHex(prefix, toHexString(bytes));
    }

    public static String formatHex(String prefix, String hexString) {
        StringBuilder formatted = new StringBuilder();
        char[] arr = hexString.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            formatted.append(arr[i]);
            // Inserts a space after every second hex digit, and the trailing space is trimmed. For
            // example, "0aff" becomes "0A FF".
            if ((i % 2) != 0) {
                formatted.append(" ");
            }
        }
        return prefix + formatted.toString().trim().toUpperCase(Locale.US);
    }

    /**
     * Helper for converting hex string to byte array. E.g. "BF F3" will be converted to byte array 1011111111110011
     */
    public static byte[] hexStringToByteArray(String s) {
        // Spaces are removed first, so "BF F3" and "BFF3" give the same two bytes.
        String s1 = s.replace(" ", "");
        if (s1.length() % 2 != 0) {
            throw new IllegalArgumentException("Bad input string: " + s1);
        }
        int len = s1.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s1.charAt(i), 16) << 4) + Character.digit(s1.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Determines if a byte[] is a symmetric key.
     * 
     * @param key the key in question.
     * @return true if key is symmetric, false otherwise.
     */
    public static boolean isSymmetric(byte[] key) {
        // An odd length cannot split into two equal halves. A 16-byte key is symmetric when bytes
        // 0..7 equal bytes 8..15.
        if ((key.length % 2) != 0) {
            return false;
        }
        int length = key.length / 2;

        for (int i = 0; i < length; i++) {
            if (key[i] != key[length + i]) {
                return false;
            }
        }
        return true;
    }

    public static int lengthOf(byte[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * Create a new padded array of bytes. The length of the returned array is a multiple of 16 bytes equals or greater than the given byteLength.
     * 
     * @see Utils#newPaddedArray(int, int)
     */
    public static byte[] newPaddedArray(int byteLength) {
        return newPaddedArray(byteLength, 16);
    }

    /**
     * Create a new padded array of bytes. The length of the returned array is a multiple the given block length equal or greater than the given
     * byteLength.
     */
    public static byte[] newPaddedArray(int byteLength, int blockLength) {
        int mod = byteLength % blockLength;
        // For example, byteLength 20 with block 16 gives mod 4, padding 12 and length 32. A
        // byteLength of 0 gives an empty array.
        int padding = mod == 0 ? 0 : blockLength - mod;
        return new byte[byteLength + padding];
    }

    /**
     * Returns the first bytesCount bytes of the given int value, least significant byte first.
     */
    public static byte[] reverse(int bytesCount, int value) {
        if (bytesCount < 0 || bytesCount > 4) {
            throw new IllegalArgumentException("bytes count must be between 0 and 4");
        }
        byte[] ret = new byte[bytesCount];
        for (int i = 0; i < bytesCount; i++) {
            int shift = i * 8;
            // For example, reverse(2, 0x1234) gives {0x34, 0x12}. Bytes above bytesCount are
            // dropped.
            ret[i] = (byte) ((value >> (shift)) & 0xFF);
        }
        return ret;
    }

    public static String toHexString(byte[] b) {
        String result = "";
        for (byte element : b) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero,
            // so 0x0A becomes "10a" and then "0a". The output is lowercase.
            result += Integer.toString((element & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    public static JSONArray toJSONArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        JSONArray arr = new JSONArray();
        for (byte b : bytes) {
            // Each byte is stored as a signed number, so 0xFF is stored as -1.
            arr.put(b);
        }
        return arr;
    }

    public static byte[] xor(byte[] array1, byte[] array2) {
        // A null array counts as length 0. Two nulls, or null and an empty array, give an empty
        // result.
        int length = lengthOf(array1);
        if (length != lengthOf(array2)) {
            throw new IllegalArgumentException("Can't calculate XOR: the arrays must have the same length");
        }
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (array1[i] ^ array2[i]);
        }
        return result;
    }
}
