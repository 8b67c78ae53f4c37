/*
 * Encrypts and decrypts text with AES-128, using as key the first 16 bytes of the SHA-256 digest
 * of the key text's UTF-8 bytes.
 */
package com.telsavia;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with AES under a key made from the given text. The same text always gives the
 * same bytes under one key, so stored values can be compared encrypted; a value reads back only
 * under the key it was written with.
 */
public class StringEncrypter {

	private final SecretKeySpec key;

	public StringEncrypter(String keyText) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
			// Cutting the 32-byte digest to 16 bytes gives an AES-128 key; a null keyText throws
			// NullPointerException.
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			// Every Java platform must provide SHA-256 and AES, so the checked exception is
			// wrapped rather than declared.
			throw new IllegalStateException(e);
		}
	}

	/** The encrypted bytes of the text, or null for null text. */
	public byte[] encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS5 padding always adds 1 to 16 bytes: "secret1" is 7 bytes and encrypts to one
			// 16-byte block, and a 16-byte text encrypts to 32 bytes.
			return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text, or null when the bytes are null or were not written under this key. */
	public String decrypt(byte[] encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			// Most wrong keys and damaged bytes fail the padding check and end here, but a wrong
			// key can still pass it and give other text.
			return null;
		}
	}
}
