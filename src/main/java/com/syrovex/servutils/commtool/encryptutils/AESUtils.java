/*
 * Symmetric encryption helpers over javax.crypto for AES and DESede, working on byte arrays,
 * strings and files. Keys pass between callers as Base64 text. CreateKey produces one, and every
 * Encrypt/Decrypt entry decodes it back to raw bytes before handing off to one of two private
 * workers: encryptbytes for in-memory data or encryptfile for streamed file data. Transformation
 * strings such as AES_CBC go straight to Cipher.getInstance, and both workers use a zero-filled IV
 * for non-ECB modes, so decryption can rebuild it without storing it. Failures come back as null
 * or integer status codes, not exceptions.
 */
package com.syrovex.servutils.commtool.encryptutils;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.syrovex.servutils.commtool.StrUtils;
import com.syrovex.servutils.commtool.fileutils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

	/**
	 * Algorithm name given to KeyGenerator and SecretKeySpec; pair it with an AES_* transformation
	 * and one of the AES key sizes.
	 */
	public static final String AES = "AES";
	public static final int AES_128 = 128;
	public static final int AES_256 = 256;
	public static final int AES_192 = 192;
	/**
	 * Full transformation strings for Cipher.getInstance; the mode part decides the IV, since only
	 * a string containing "/ECB/" gets none.
	 */
	public static final String AES_CBC = "AES/CBC/PKCS7Padding";
	public static final String AES_ECB = "AES/ECB/PKCS7Padding";
	public static final String AES_CTR = "AES/CTR/PKCS7Padding";
	public static final String AES_OCF = "AES/OCF/PKCS7Padding";
	public static final String AES_CFB = "AES/CFB/PKCS7Padding";

	/**
	 * DESede constants mirror the AES set; use DES with a DES_* transformation so the key
	 * algorithm and the cipher agree.
	 */
	public static final String DES = "DESede";
	public static final int DES_64 = 64;
	public static final String DES_CBC = "DESede/CBC/PKCS7Padding";
	public static final String DES_ECB = "DESede/ECB/PKCS7Padding";
	public static final String DES_CTR = "DESede/CTR/PKCS7Padding";
	public static final String DES_OCF = "DESede/OCF/PKCS7Padding";
	public static final String DES_CFB = "DESede/CFB/PKCS7Padding";
	

	/**
	 * Generates a key of keyLength bits for algorithm cryp and returns its encoded bytes as
	 * Base64, or null if the KeyGenerator or SecureRandom cannot be obtained; AES with AES_256
	 * gives 32 key bytes, about 44 Base64 characters.
	 */
	public static String CreateKey(String cryp, int keyLength, byte[] seed) {
		// KeyGenerator
		KeyGenerator kgen = null;
		SecureRandom sr = null;
		
		try {
			kgen = KeyGenerator.getInstance(cryp);
			// From API 17 the SHA1PRNG instance is requested from the provider named "Crypto";
			// earlier levels take any provider that offers SHA1PRNG.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			} else {
				sr = SecureRandom.getInstance("SHA1PRNG");
			}
		} catch (Exception e) {
			return null;
		}

		// The caller's seed goes into the SecureRandom before the generator draws from it; a
		// keyLength the algorithm rejects throws from init, which is outside the try.
		sr.setSeed(seed);
		kgen.init(keyLength, sr);
		SecretKey skey = kgen.generateKey();
		byte[] keyData = skey.getEncoded();
		String keyInBase64 = android.util.Base64.encodeToString(keyData, Base64.DEFAULT);
		return keyInBase64;
	}
	
	private static byte[] returnRawKey(String cryp, String keyInBase64) {
		
		byte[] receivedKeyData = Base64.decode(keyInBase64, Base64.DEFAULT);
		byte[] encodedReceivedKeyData = null;
		SecretKeySpec keySpec = new SecretKeySpec(receivedKeyData,cryp);

        try {
        	SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(cryp);
            SecretKey receivedKeyObject = secretKeyFactory.generateSecret(keySpec);
            encodedReceivedKeyData = receivedKeyObject.getEncoded();
        }catch (NoSuchAlgorithmException e) {
            return null;       
        } catch (InvalidKeySpecException e) {
        	return null;       
        }
        android.util.Base64.encodeToString(encodedReceivedKeyData, Base64.DEFAULT);
		return encodedReceivedKeyData;
	}

	/**
	 * Byte-level entry: decodes the Base64 key and returns raw ciphertext, or null when
	 * encryptbytes fails.
	 */
	public static byte[] Encrypt(String Crypt,String cbc,String keyInBase64, byte[] bytes) {

		byte[] receivedKeyData = Base64.decode(keyInBase64, Base64.DEFAULT);
		
		return encryptbytes(Crypt,Cipher.ENCRYPT_MODE, cbc, receivedKeyData, bytes);
	}

	/**
	 * String form: encrypts the platform-default-charset bytes of the text and returns them
	 * through StrUtils.Bytes2Hex; Decrypt(String, String, String, String) is its counterpart.
	 */
	public static String Encrypt(String Crypt, String cbc,String keyInBase64, String bytes) {
		byte[] outs = Encrypt(Crypt, cbc,keyInBase64, bytes.getBytes());
		if(outs==null)
		{
			return null;
		}
			
		return StrUtils.Bytes2Hex(outs);
	}

	public static byte[] Decrypt(String Crypt,String cbc, String keyInBase64, byte[] bytes) {
		
		byte[] receivedKeyData = Base64.decode(keyInBase64, Base64.DEFAULT);
		return encryptbytes(Crypt,Cipher.DECRYPT_MODE,cbc,receivedKeyData, bytes);
	}

	/**
	 * Counterpart of the String Encrypt: input goes through StrUtils.Hex2Bytes and the plaintext
	 * is rebuilt with the platform default charset; null when decryption fails, for example with a
	 * wrong key, which usually surfaces as bad padding.
	 */
	public static String Decrypt(String Crypt,String cbc, String key, String bytes) {
		
		byte[] outs = Decrypt(Crypt,cbc,key, StrUtils.Hex2Bytes(bytes));
		if(outs==null)
		{
			return null;
		}
		
		return new String(outs);
	}

	/**
	 * Shared worker for both directions, with mode choosing ENCRYPT_MODE or DECRYPT_MODE; a null
	 * key, null data, null transformation or any caught crypto exception yields null.
	 */
	private static byte[] encryptbytes(String crpy, int mode,String cbc, byte[] keyraw, byte[] bytes) {

		byte[] enbytes = null;
		
		if(keyraw==null){
			return null;
		}
		if(bytes==null){
			return null;
		}
		
		if(cbc==null){
			return null;
		}
		
		try {
			// create key
			SecretKeySpec skeySpec = new SecretKeySpec(keyraw, crpy);

			Cipher cipher = Cipher.getInstance(cbc);
			
			// A new array of the cipher's block size is all zeros (16 bytes for AES, 8 for
			// DESede), and decryption builds the same array, so the IV never has to travel with
			// the data.
			byte[] iv = new byte[cipher.getBlockSize()]; 
			// ECB takes no IV
			cipher.init(mode, skeySpec,cbc.contains("/ECB/") ? null : new IvParameterSpec(iv));

			 // On encrypt, doFinal adds PKCS7 padding, so 20 input bytes become 32 under AES; on
			 // decrypt it strips the padding, and a key or data mismatch raises
			 // BadPaddingException, caught below.
			 enbytes = cipher.doFinal(bytes);
			 		 
		} catch (InvalidKeyException | NoSuchAlgorithmException
				| BadPaddingException | NoSuchPaddingException
				| IllegalBlockSizeException
				| InvalidAlgorithmParameterException e) {
			return null;
		}

		return enbytes;
	}

	/**
	 * Returns -1 if the source file does not exist, otherwise encryptfile's status: 0 on success,
	 * 100 on any I/O or crypto failure; detfile is created or overwritten.
	 */
	public static int EncryptFile(String Crypt,String cbc, String keyInBase64, String srcfile, String detfile) {

		File srcFile = new File(srcfile);
		
		if (!srcFile.exists()) {
			return -1;
		}
		
		File detFile = new File(detfile);
		
		byte[] receivedKeyData = Base64.decode(keyInBase64, Base64.DEFAULT);

		return encryptfile(Crypt,Cipher.ENCRYPT_MODE, cbc, receivedKeyData, srcFile,detFile);
	}

	/**
	 * Same status codes as EncryptFile; srcfile must hold output of EncryptFile made with the same
	 * key and transformation.
	 */
	public static int DecryptFile(String Crypt,String cbc, String keyInBase64, String srcfile, String detfile) {
		
		File srcFile = new File(srcfile);
		if (!srcFile.exists()) {
			return -1;
		}
		
		File detFile = new File(detfile);
		
		byte[] receivedKeyData = Base64.decode(keyInBase64, Base64.DEFAULT);

		return encryptfile(Crypt, Cipher.DECRYPT_MODE, cbc,receivedKeyData,srcFile,detFile);
	}

	/**
	 * Streams srcfile through the cipher into detfile. Codes 1 and 2 cover null File arguments,
	 * which the public wrappers never pass since they construct both.
	 */
	private static int encryptfile(String cryp, int mode, String cbc, byte[] keyraw, File srcfile,File detfile) {

		if(srcfile == null)
		{
			return 1;
		}
		
		if(detfile == null)
		{
			return 2;
		}
		
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(keyraw, cryp);

			Cipher cipher = Cipher.getInstance(cbc);
			
			byte[] iv = new byte[cipher.getBlockSize()]; 
			// The fill repeats the zero default of a new array, giving the same IV as
			// encryptbytes, so the file and in-memory paths produce the same ciphertext for the
			// same key and data.
			Arrays.fill(iv, (byte) 0x00);
			cipher.init(mode, skeySpec,cbc.contains("/ECB/") ? null : new IvParameterSpec(iv));
			
			// 2<<13 is 16384, so the file is read in chunks of up to 16 KiB rather than held whole
			// in memory.
			byte[] inBytes = new byte[2<<13];  
	        int inLength = 0;  
	  
	        FileInputStream in = new FileInputStream(srcfile);
	        FileOutputStream out = new FileOutputStream(detfile);

			
	        while ((inLength = in.read(inBytes)) != -1) {  

	        	byte outBytes[] = cipher.update(inBytes, 0, inLength); 
	        	
	        	// null when the input has not yet made a whole block
	        	if(outBytes != null)
	        		out.write(outBytes);
	            out.flush();
	        }  
	        
	        // doFinal emits what update held back plus padding: a 20-byte file under AES gives 16
	        // bytes from update and 16 from doFinal, 32 in all; on decrypt this is where a wrong
	        // key shows up as BadPaddingException.
	        byte[] outBytes = cipher.doFinal(); 
			
            out.write(outBytes);
            out.flush();

	        in.close();  
	        out.close();

		} catch (IOException e) {
			return 100;
		} catch (InvalidKeyException e) {
			return 100;
		} catch (NoSuchAlgorithmException e) {
			return 100;
		} catch (BadPaddingException e) {
			return 100;
		} catch (NoSuchPaddingException e) {
			return 100;
		} catch (IllegalBlockSizeException e) {
			return 100;
		} catch (InvalidAlgorithmParameterException e) {
			return 100;
		}
		return 0;
	}
	

	
	/**
	 * Self-test that logs its outcome. It runs a string round trip with a key from a fixed seed,
	 * then a file round trip under /mnt/usb/sda1, and returns at the first failure.
	 */
	public static void Usage(){
		
		String seed = "0123456789";

		String keyInBase64 = CreateKey(AES, AES_256, seed.getBytes());
		
		String Cont = "1234567890QWERTYUIOPASDFGHJKLZXCVBNM";
		
		String encrypcont = Encrypt( AES, AES_CBC, keyInBase64, Cont );
		String decrypcont = Decrypt( AES, AES_CBC, keyInBase64, encrypcont );
		
		if(Cont.equals(decrypcont))
		{
			Log.i( AES, "--->Suceed! AES String Encrypt and Decrypt work well!");
		}else{
			Log.i( AES, "--->Fail! AES String Encrypt and Decrypt work wrong!");
			return;
		}
		
		Random random = new Random();
		String FileCont = Cont;
		// Appends 100 prefixes of Cont: random.nextInt()%30 lies in -29..29, so Math.abs gives
		// 0..29 characters each time; a=5 appends "12345".
		for(int temp=0;temp<100;temp++)
		{
			int a = (Math.abs( random.nextInt()%30));
			FileCont += Cont.substring( 0 , a );
		}
		
		String enpath = "/mnt/usb/sda1/EncryptFile.txt";
		String depath = "/mnt/usb/sda1/DecryptFile.txt";
		
		FileUtils.WriteToFile( enpath, FileCont );
		
		// Here enpath holds the plaintext and depath receives the ciphertext; the decrypted copy
		// then goes to ReEncryptFile.txt and is compared with FileCont.
		int encrypcontf = EncryptFile( AES , AES_CBC , keyInBase64 , enpath , depath );
		if(encrypcontf != 0)
		{
			Log.i( AES, "--->Fail! AES File EncryptFile work wrong!");
			return;
		}
		
		enpath = "/mnt/usb/sda1/ReEncryptFile.txt";
		encrypcontf = DecryptFile( AES , AES_CBC , keyInBase64 , depath , enpath );
		if(encrypcontf != 0)
		{
			Log.i( AES, "--->Fail! AES File DecryptFile work wrong!");
			return;
		}
		
		Cont = FileUtils.ReadFileToStr( enpath );
		if(Cont == null)
		{
			Log.i( AES, "--->Fail! AES File ReadFileToStr work wrong !");
			return;
		}
		
		if(Cont.equals( FileCont ))
		{
			Log.i( AES, "--->Suceed! AES String EncryptFile and DecryptFile work well!");
		}else{
			Log.i( AES, "--->Fail! AES String EncryptFile and DecryptFile work wrong!");
			return;
		}
		
		
	}

}
