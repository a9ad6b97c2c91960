/*
 * Encrypts or decrypts one whole byte array with AES, building the transformation from the given
 * mode and padding names and always passing an IV. encrypt and decrypt differ only in the cipher
 * mode they hand to run.
 */
package com.telrinia.utils.strings;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * AES with a given mode, padding and IV. Bouncy Castle serves it, since it also knows paddings
 * such as PKCS7Padding that the JDK's provider lacks.
 */
public class AES {
	/**
	 * Passed to Cipher.getInstance directly rather than registered in java.security.Security, so
	 * no process-wide provider setup is needed.
	 */
	private static final Provider PROVIDER = new BouncyCastleProvider();

	public static byte[] encrypt(String mode, String padding, byte[] key, byte[] data, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		return run(Cipher.ENCRYPT_MODE, mode, padding, key, data, iv);
	}

	public static byte[] decrypt(String mode, String padding, byte[] key, byte[] data, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		return run(Cipher.DECRYPT_MODE, mode, padding, key, data, iv);
	}

	private static byte[] run(int opMode, String mode, String padding, byte[] key, byte[] data, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// A new Cipher is made per call, since a Cipher keeps state between init and doFinal and
		// cannot be shared between threads. Mode "CBC" and padding "PKCS7Padding" give
		// "AES/CBC/PKCS7Padding".
		Cipher cipher = Cipher.getInstance("AES/" + mode + "/" + padding, PROVIDER);
		// The key length picks AES-128, 192 or 256 (16, 24 or 32 bytes); any other length throws
		// InvalidKeyException.
		cipher.init(opMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
