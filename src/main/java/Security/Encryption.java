/*
 * Provides AES encryption and decryption in CBC mode with PKCS5 padding, plus two fixed key values
 * decoded from Base64 literals. encrypt and decrypt both turn the key string into US-ASCII bytes,
 * require at least 16 of them, and use the same 16-byte zero IV. Because of this, output from
 * encrypt can be passed to decrypt with the same key string.
 */
package Security;

import MilaRa.EncryptionBase;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ang Encryption class ang mo handle sa AES encryption ug decryption.
 */
public class Encryption implements EncryptionBase {

    @Override
    public byte[] getEncodedKey() {
        try {
        // Flag 0 selects Android's default Base64 decoding. If decoding throws, the method returns
        // null instead.
        return Base64.decode("YWJvdXR0aW1l",0x00);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public byte[] getEncodedKey2() {
        try {            
        return Base64.decode("QWJvdXRUaW1lU29mdHdhcg==",0x00);
        } catch (Exception e) {
        }
        return null;
    }
    
    @Override
    public byte[] encrypt (final String key, final String plainText)
            throws GeneralSecurityException {
        // The key bytes are used directly as the AES key. Beyond the 16-byte minimum checked here,
        // cipher.init rejects any length other than 16, 24 or 32 bytes.
        final byte[] keyBytes = key.getBytes(Charset.forName("US-ASCII"));
        if (keyBytes.length < 16) {
            throw new IllegalArgumentException("Invalid key size.");
        }
        final SecretKeySpec key_ = new SecretKeySpec(keyBytes, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key_,
                new IvParameterSpec(new byte[16]));
        // Characters outside US-ASCII become replacement bytes, so such plaintext will not decrypt
        // back to the same string.
        return cipher.doFinal(plainText.getBytes(Charset.forName("US-ASCII")));
    }

    @Override
    public String decrypt(final String key, final byte[] cipherText)
            throws GeneralSecurityException {
            
        final byte[] keyBytes = key.getBytes(Charset.forName("US-ASCII"));
        
        if (keyBytes.length < 16) {          
            throw new IllegalArgumentException("Invalid key size.");
        }
        final SecretKeySpec key_ = new SecretKeySpec(keyBytes, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key_,
                new IvParameterSpec(new byte[16]));
         // doFinal throws if the padding check fails, for example with a wrong key or altered
         // ciphertext.
         final byte[] decrypted = cipher.doFinal(cipherText);
        return new String(decrypted, Charset.forName("US-ASCII"));

    }
}
