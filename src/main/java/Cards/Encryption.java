/*
 * Encrypts and decrypts ASCII text with AES in CBC mode with PKCS5 padding, using the ASCII bytes
 * of a key string as the AES key. Both methods build the cipher with the same fixed IV, so decrypt
 * reverses encrypt only when given the same key string.
 */
package Cards;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
	public static byte[] encrypt(String key, String value) throws GeneralSecurityException {
		byte[] asciiKey = key.getBytes(Charset.forName("US-ASCII"));
		// AES accepts only 16-, 24- or 32-byte keys, so a 20-character key is rejected here before
		// any cipher is built.
		if(asciiKey.length != 16 && asciiKey.length != 24 && asciiKey.length != 32) 
			throw new IllegalArgumentException("Invalid key size.");

		SecretKeySpec secretKeySpec = new SecretKeySpec(asciiKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
		// Characters outside ASCII are encoded as '?', so only ASCII text comes back unchanged
		// from decrypt.
		return cipher.doFinal(value.getBytes(Charset.forName("US-ASCII")));
	}

	public static String decrypt(String key, byte[] encrypted) throws GeneralSecurityException {
		byte[] asciiKey = key.getBytes(Charset.forName("US-ASCII"));
		if(asciiKey.length != 16 && asciiKey.length != 24 && asciiKey.length != 32) 
			throw new IllegalArgumentException("Invalid key size.");

		SecretKeySpec secretKeySpec = new SecretKeySpec(asciiKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
		byte[] decrypted = cipher.doFinal(encrypted);
		String decryptedText = new String(decrypted, Charset.forName("US-ASCII"));
		return decryptedText;

	}
}
