/*
 * encrypted hashes UTF-8 text with a named MessageDigest algorithm and returns lowercase hex.
 * localEntrypted and localDecryption run AES in CBC mode with PKCS5 padding and carry the bytes as
 * unwrapped Base64. Both AES methods get their cipher from localCipher, so text only decrypts with
 * the same key and iv strings it was encrypted with. The three public methods return "" instead of
 * throwing.
 */
package com.calvirio.it500.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests for the server (hex text) and AES for values kept on the phone (Base64 text).
 */
public class AlgorithmHelper {
	private static final String LOCAL_CIPHER = "AES/CBC/PKCS5Padding";

	public static String encrypted(String text, String algorithm) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops a negative byte from printing as a sign-extended int: -1
				// prints as ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String localEntrypted(String text, String key, String iv) {
		try {
			byte[] data = localCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns "" for text that was not made by localEntrypted with the same key and iv.
	 */
	public static String localDecryption(String text, String key, String iv) {
		try {
			byte[] data = localCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher localCipher(int mode, String key, String iv) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// MD5 gives 16 bytes for any key string, so the key is always AES-128, and the 16-byte iv
		// digest matches the AES block size.
		SecretKeySpec keySpec = new SecretKeySpec(md5.digest(key.getBytes("UTF-8")), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(md5.digest(iv.getBytes("UTF-8")));
		Cipher cipher = Cipher.getInstance(LOCAL_CIPHER);
		cipher.init(mode, keySpec, ivSpec);
		return cipher;
	}
}
