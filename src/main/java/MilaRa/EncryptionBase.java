package MilaRa;

import java.security.GeneralSecurityException;

/**
 * Both take the key as a string first; decrypt takes the cipher text as bytes, while encrypt takes
 * the plain text as a string.
 */
public interface EncryptionBase {

    public String decrypt(String key, byte[] cipherText) throws GeneralSecurityException;

   public byte[] encrypt(String key, String plainText) throws GeneralSecurityException;

   public byte[] getEncodedKey();

   public byte[] getEncodedKey2();

}
