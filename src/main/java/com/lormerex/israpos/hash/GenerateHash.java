/*
 * Derives a salted PBKDF2-HMAC-SHA256 key from three strings joined in order and returns it
 * Base64-encoded. Each generateHash call takes a fresh 64-byte salt from generateSalt, so
 * identical inputs give different results; main prints one sample.
 */
package com.lormerex.israpos.hash;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class GenerateHash
{
	public static byte[] generateSalt() 
	{ 
		byte[] salt = new SecureRandom().generateSeed(64); 
		return salt;	
	}	
	
	public static String generateHash(String posSerialNum, String accuPosSerialNum, String businessId) throws Exception 	
	{ 
		byte[] salt = generateSalt();
		try
		{
	      SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
	      KeySpec ks = new PBEKeySpec((posSerialNum + accuPosSerialNum + businessId).toCharArray(), salt, 10000, 256);
	
	      // Work factor or iteration count of 10000 is used
	      // 256bits generated hash
	      byte[] subKey = f.generateSecret(ks).getEncoded();
	
	      // Salt fills bytes 0-63 and the 32-byte key fills 64-95; checking a value means reusing
	      // those first 64 bytes as the salt.
	      byte[] outputBytes = new byte[salt.length + subKey.length];
	      // The output includes both salt & subKey so the hash can be validated later
	      System.arraycopy(salt, 0, outputBytes, 0, salt.length);
	      System.arraycopy(subKey, 0, outputBytes, salt.length, subKey.length);
	
	      // 96 bytes encode to exactly 128 characters with no padding, since 96 divides by 3.
	      String retStr = Base64.getEncoder().encodeToString(outputBytes);
	      return retStr;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Rethrown after printing so callers still see the failure.
			throw e;
		}
	}
	
	public static void main(String[] args)
	{
		String posSerialNum = "123";
		String accuPosSerialNum = "123";
		String businessId = "123";
		
		try
		{
			String hash = generateHash(posSerialNum, accuPosSerialNum, businessId);
			System.out.println("The hash is " + hash);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
