/*
 * Encrypts and decrypts byte arrays and whole files with DES, turning a caller's byte array into a
 * key by seeding a SHA1PRNG generator with it. The file methods read the whole input into memory,
 * pass it to the byte-array encode or decode, and write the result over the output file. Each
 * byte-array call derives the key again and builds a new Cipher, so nothing is kept between calls,
 * and encode and decode only match when given the same key bytes.
 */
package com.lemon.encrypt;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESCoder {

	/**
	  *
	  * 生成密钥key 对象
	  * @param encKey 密钥字节数组
	  * @return Key 密钥
	  * @throws NoSuchAlgorithmException
	  */
	
	public static Key getDESKey(byte[] encKey) throws NoSuchAlgorithmException {
		KeyGenerator _generator = KeyGenerator.getInstance("DES");
		// SHA1PRNG seeded before first use gives the same key for the same bytes.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(encKey);
	  	// The generator draws its key bytes from this seeded source, which is what ties the
	  	// generated key to encKey.
	  	_generator.init(random);
	  	Key key=_generator.generateKey();
		return key;
	}

	public static void writeFileData(byte[] fileData, String sFileName) throws java.io.IOException {
		java.io.File fHandle = new java.io.File(sFileName);
		// An existing writable file is deleted first; if the file still exists after that, for
		// example because it was not writable, the method returns without writing or reporting
		// anything.
		if (fHandle.exists() && fHandle.canWrite())	{
			fHandle.delete();
		}
		if (!fHandle.exists()) {
			java.io.FileOutputStream fout = new java.io.FileOutputStream(fHandle);
			fout.write(fileData);
			fout.close();
		}
	}

	public static byte [] readFileData(String sFileName) throws java.io.IOException {
		java.io.File fHandle = new java.io.File(sFileName);
		if (fHandle.exists() && fHandle.canRead()) {
			long nFileLen=fHandle.length();
			// The whole file goes into one array sized from its length, so that length must fit in
			// an int; a single read call that returns fewer bytes raises an IOException.
			byte [] fileData=new byte[(int)nFileLen];
			java.io.FileInputStream fin=new java.io.FileInputStream(fHandle);
			int nRead=fin.read(fileData);
			if (nRead != nFileLen) {
				throw new java.io.IOException("readFileData error---read("+nRead+"/"+nFileLen+")file_name="+sFileName);
			}
			fin.close();
			return fileData;
		} else {
			// A missing or unreadable file gives null, which the file-level encode and decode pass
			// straight on to the byte-array methods.
			return null;
		}
	}
	public static void decode(byte[] encKey, String sInputFileName, String sOutputFileName) throws java.io.IOException {
		byte [] fileData=readFileData(sInputFileName);
		byte [] decodeData=decode(encKey, fileData);
		writeFileData(decodeData, sOutputFileName);
	}
	
	public static void encode(byte[] encKey, String sInputFileName, String sOutputFileName) throws java.io.IOException {
		byte [] fileData=readFileData(sInputFileName);
		byte [] encodeData=encode(encKey, fileData);
		writeFileData(encodeData, sOutputFileName);
	}

  public static byte[] encode(byte[] encKey, byte[] data) {

	 try {
		  DESKeySpec dks = new DESKeySpec(getDESKey(encKey).getEncoded());
		  SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		  SecretKey key = keyFactory.generateSecret(dks);
		  // The transformation names only the algorithm, so mode and padding are the provider's
		  // defaults; decode uses the same string so it can reverse the result.
		  Cipher cipher= Cipher.getInstance("DES");
		  cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
	 	  byte raw[] = cipher.doFinal(data);
		  return raw;
	} catch (Exception e) {
		 e.printStackTrace();
		 return null;
	} 
	}

  public static byte[] decode(byte[] encKey, byte[] data) {
	try {
		  DESKeySpec dks = new DESKeySpec(getDESKey(encKey).getEncoded());
		  SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		  SecretKey key = keyFactory.generateSecret(dks);
		  Cipher cipher= Cipher.getInstance("DES");
		  cipher.init(Cipher.DECRYPT_MODE, key, new SecureRandom());
		  byte raw[] = cipher.doFinal(data);
		  return raw;
	} catch (Exception e) {
		 e.printStackTrace();
		 return null;
	}
	}
}
