package MilaRa;

import java.security.GeneralSecurityException;

/**
 * decrypt takes raw key bytes, while encrypt takes a password string.
 */
public interface EncryptionBase {

    public String decrypt(String encryptedText, byte[] rawKey) throws GeneralSecurityException;

   public byte[] encrypt(String cleartext, String password) throws GeneralSecurityException;

   public byte[] getEncodedKey();

   public byte[] getEncodedKey2();

}
