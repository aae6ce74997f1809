package org.alnovel.mobile.nfc.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test {@link AESCmac} implementation using some sample data.
 * 
 */
public class AESCmacTest
{

	/**
	 * Tests the cmac calculation of {@link #calculateCMAC(byte[], byte[], byte[])} against known keys, IVs, inputs and outputs
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Cases run in order, and the first mismatch throws, so the cases after it are not run.
		AESCmacTest tester = new AESCmacTest();
		
		tester.test(
			"CB45D8074BD262A526782FEF5049B5D5", 
			Utils.toHexString(new byte[16]), 
			"45", 
			"7D4831403B10FA40");
		
		// The first 8 bytes of this IV equal the expected CMAC of the previous case.
		tester.test(
			"CB45D8074BD262A526782FEF5049B5D5", 
			"7D4831403B10FA4031C53C03CD6B1C4D", 
			"0F8400", 
			"C5D5E829E923C3B5");
		
		tester.test(
			"0AAF803DD2A6252D851B69B9E4F63801", 
			"A6589DC8FC47D2E4F37AF645C3EBA07D", 
			"BD03000000150000", 
			"CB9E26FB8175742B");

		// The first 8 bytes of this IV equal the expected CMAC of the previous case.
		tester.test(
			"0AAF803DD2A6252D851B69B9E4F63801", 
			"CB9E26FB8175742BA56843906C883F50", 
			"0102030405060708090A0B0C0D0E0F10111213141500", 
			"DF5C0EA3D6331E4F");
		
		tester.test(
			"0AAF803DD2A6252D851B69B9E4F63801", 
			Utils.toHexString(new byte[16]), 
			"3D030000001500000102030405060708090A0B0C0D0E0F101112131415", 
			"BEF5B687604234F7");
	}

	/**
	 * Calculates the CMAC for a given params. This method is used to generate CMAC results to be tested against another implementations.
	 * 
	 * @param keyRaw 16 bytes long key
	 * @param ivRaw 16 bytes long IV
	 * @param input the used input to calculate MAC on
	 * @return the calculated 8 bytes long CMAC
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidAlgorithmParameterException 
	 */
	public byte[] calculateCMAC(byte[] keyRaw, byte[] ivRaw, byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{		
		// Every expected result in main is 8 bytes long (16 hex digits).
		AESCmac mac = new AESCmac(8);
		SecretKey key = new SecretKeySpec(keyRaw, "AES");
		IvParameterSpec iv = new IvParameterSpec(ivRaw);
		
		mac.init(key, iv);
		
		return mac.calculateHash(input);
	}
	
	private void test(String keyHexa, String ivHexa, String inputHexa, String expectedCmacHexa) throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		byte[] cmac = this.calculateCMAC(
			Utils.hexStringToByteArray(keyHexa), 
			Utils.hexStringToByteArray(ivHexa), 
			Utils.hexStringToByteArray(inputHexa));
		
		String cmacHexa = Utils.toHexString(cmac);
		
		// Compared ignoring case because toHexString produces lowercase digits, while the expected
		// values are uppercase.
		if (!cmacHexa.equalsIgnoreCase(expectedCmacHexa))
		{
			throw new RuntimeException(String.format("Calculed CMAC is not the expected one: %s != %s", cmacHexa, expectedCmacHexa));
		}
		
		System.out.println();
		System.out.println(inputHexa + " -> " + cmacHexa.toUpperCase() + " OK!");
	}
}
