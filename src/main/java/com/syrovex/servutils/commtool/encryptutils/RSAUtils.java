/*
 * RSA helpers over java.security and javax.crypto: key-pair generation, conversion of keys to and
 * from Base64 text, private-key encryption with public-key decryption, and SHA256withRSA signing
 * and verification of strings or files. Public methods take keys as Base64 strings, turn them into
 * key objects with GetPublicKey/GetprivateKey, call a private worker and Base64-encode the result.
 * Any failure becomes null or false rather than an exception. Key pairs are made only inside the
 * class, as Usage shows.
 */
package com.syrovex.servutils.commtool.encryptutils;

import android.util.Base64;
import android.util.Log;

import com.syrovex.servutils.commtool.fileutils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {
	public static final String RSA = "RSA";
	public static final int RSA_1024 = 1024;
	public static final int RSA_2048 = 2048;
	public static final String RSA_CBC = "RSA/CBC/PKCS1Padding";
	public static final String RSA_ECB = "RSA/ECB/PKCS1Padding";
	public static final String RSA_CTR = "AES/CTR/PKCS7Padding";
	public static final String RSA_OCF = "AES/OCF/PKCS7Padding";
	public static final String RSA_CFB = "AES/CFB/PKCS7Padding";
	 
	public static final String SIGN_SHA1 = "SHA1WithRSA";
	
	public static final String SIGN_SHA256 = "SHA256WithRSA";
	
	public static final String SIGN_MD5 = "MD5withRSA";
		
	/**
	 * Returns a new pair of keyLength bits (for example RSA_2048), or null if RSA is unavailable;
	 * a size the provider rejects throws from initialize, which is not caught.
	 */
	private static KeyPair CreateKey(int keyLength) {
		KeyPair keyPair = null;
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(RSA); 
			kpg.initialize(keyLength); 
			keyPair = kpg.genKeyPair();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		return keyPair;
	}
	
	/**
	 * Public key as Base64 of its X.509 encoding, the form GetPublicKey(String) parses back.
	 */
	private static String GetPublicKey(KeyPair key)
	{
		String keyInBase64 = null;
		 
		try {
			PublicKey publicKey = key.getPublic();  
			byte[] keyBytes = publicKey.getEncoded();
			keyInBase64 = Base64.encodeToString(keyBytes, Base64.DEFAULT);
			
		} catch (Exception e) {
			return null;
		}
	
		return keyInBase64;
	}
	
	/**
	 * Parses Base64 X.509 public-key data; any decode or key-spec error gives null.
	 */
	private static PublicKey GetPublicKey(String keyInBase64)
	{
		PublicKey publicKey = null;
		try {
			byte[] receivedKeyData = Base64.decode(keyInBase64, Base64.DEFAULT);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(  
			                                                receivedKeyData );  
			KeyFactory keyFactory = KeyFactory.getInstance( RSA );  
			publicKey = keyFactory.generatePublic(keySpec);  
		
		} catch (Exception e) {
			return null;
		}
	
		return publicKey;
	}
	
	/**
	 * Private key as Base64 of its PKCS#8 encoding, the form GetprivateKey(String) accepts.
	 */
	private static String GetprivateKey(KeyPair key)
	{
		String keyInBase64 = null;	 
		try {
			PrivateKey privateKey = key.getPrivate();
			byte[] keyBytes = privateKey.getEncoded();
			keyInBase64 = Base64.encodeToString(keyBytes, Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		}
	
		return keyInBase64;
	}
	
	/**
	 * Parses Base64 PKCS#8 data; malformed input gives null.
	 */
	private static PrivateKey GetprivateKey(String keyInBase64)
	{
		PrivateKey privateKey = null;	 
		try {
			byte[] receivedKeyData = Base64.decode(keyInBase64, Base64.DEFAULT);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(receivedKeyData);
			KeyFactory keyFactory = KeyFactory.getInstance(RSA);  
			privateKey = keyFactory.generatePrivate(keySpec);  
		} catch (Exception e) {
			return null;
		}
	
		return privateKey;
	}
	

	/** 
	  * 用私钥加密 
	  *  
	  * @param data
	  *            加密数据 
	  * @param privateKey
	  *            私钥 
	  */  
	private static byte[] encrypt(byte[] data, PrivateKey privateKey)
	 {  
		// Any exception gives null, including input too long for one RSA block: with PKCS#1
		// padding a 2048-bit key takes at most 256-11 = 245 bytes, and the data is never split.
		byte[] tempBytes = null;
		
		try{
	        Cipher cipher = Cipher.getInstance(RSA_ECB);  
	        cipher.init(Cipher.ENCRYPT_MODE, privateKey);  
	      
	        
	        tempBytes =  cipher.doFinal(data);  
		}
		catch(Exception e)
		{
			return null;
		}
		return tempBytes;
    }  
	  
	  
	/** 
     * 用公钥解密 
     *  
     * @param encryptedData
     *            经过encrypt()加密返回的byte数据 
     * @param publicKey
     *            公钥 
     */  
	private static byte[] decrypt(byte[] encryptedData, PublicKey publicKey)
	{  
		// Works only on output of encrypt made with the matching private key; otherwise the
		// padding check fails and null is returned.
		byte[] tempBytes = null;
		
		try{
			Cipher cipher = Cipher.getInstance(RSA_ECB);  
			cipher.init(Cipher.DECRYPT_MODE, publicKey);  
			tempBytes =cipher.doFinal(encryptedData);
		}
		catch(Exception e)
		{
			return null;
		}
		return tempBytes;
    }  
	
	  
	/**
	 * Encodes cont with the platform default charset, encrypts it with the private key and returns
	 * Base64, or null if the key or the encryption fails; a 2048-bit key yields 256 bytes, about
	 * 344 Base64 characters.
	 */
	public static String Encrypt( String priKeyInBase64, String cont )
	{
		PrivateKey prikey = GetprivateKey( priKeyInBase64 );
		if( prikey == null )
		{
			return null;
		}
		
		byte[] enbits = encrypt( cont.getBytes(), prikey );
		if( enbits == null )
		{
			return null;
		}

		String signInBase64 = Base64.encodeToString(enbits, Base64.DEFAULT);
		
		return signInBase64;
	}
	
	
	/**
	 * Inverse of Encrypt: parses the public key, decodes signInBase64 and returns the recovered
	 * text or null; malformed Base64 throws from Base64.decode, outside any try.
	 */
	public static String Decrypt( String pubKeyInBase64, String signInBase64 )
	{
		PublicKey pubkey = GetPublicKey( pubKeyInBase64 );
		if( pubkey == null )
		{
			return null;
		}
		byte[] receivedKeyData = Base64.decode(signInBase64, Base64.DEFAULT);
		byte[] bits = decrypt( receivedKeyData, pubkey );
		if( bits == null )
		{
			return null;
		}
		String cont = new String( bits );
		
		return cont;
	}

	/**
	 * Signs with SHA256withRSA; a caught exception leaves sign null, which Sign turns into a null
	 * result.
	 */
	private static byte[] signature( byte[] data, PrivateKey privateKey ) {

		byte[] sign = null;

		try {
			Signature signature = Signature.getInstance(SIGN_SHA256);

			signature.initSign(privateKey);
			signature.update(data);
			sign = signature.sign();
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		} catch (SignatureException e) {
		}
		return sign;
	}

	/**
	 * Signs a file without loading it whole, feeding Signature.update in 1<<20 = 1048576-byte
	 * chunks, and returns the Base64 signature; null if the file is missing, the key does not
	 * parse or any step throws.
	 */
	public static  String FileSign( String priKeyInBase64, String srcFile  )
	{
		
		byte[] cache = new byte[1 << 20];
		int nRead = 0;
		Signature signature = null;
		byte[] signbyte = null;
		
		File file = new File(srcFile);
		
		if (!file.exists()) {
			return null;
		}
		
		PrivateKey prikey = GetprivateKey( priKeyInBase64 );
		if( prikey == null )
		{
			return null;
		}
		
		try {
			signature = Signature.getInstance(SIGN_SHA256);
		
			signature.initSign(prikey);
			FileInputStream in = new FileInputStream(file);
					
			
			// update takes only nRead bytes, because the last chunk is usually shorter than the
			// buffer.
			while((nRead = in.read(cache)) != -1){
                signature.update(cache,0,nRead);
            }
			in.close();
			signbyte = signature.sign();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		} catch (SignatureException e) {
		}
		
		if(signbyte == null)
		{
			return null;
		}
		
		String signInBase64 = Base64.encodeToString(signbyte, Base64.DEFAULT);
		
		return signInBase64;
	}
	
	/**
	 * Checks a FileSign result by streaming the file the same way; false for a missing file, a bad
	 * key, any caught exception or a signature that does not match.
	 */
	public static  boolean FileSignVerificate( String pubKeyInBase64, String signInBase64, String srcFile )
	{
		byte[] cache = new byte[1 << 20];
		int nRead = 0;
		Signature signature = null;
		boolean result = false;
		
		File file = new File(srcFile);
		
		if (!file.exists())
		{
			return result;
		}
		
		PublicKey pubkey = GetPublicKey( pubKeyInBase64 );
		if( pubkey == null )
		{
			return result;
		}
		// Malformed Base64 here throws IllegalArgumentException from decode, outside the try, so
		// it reaches the caller.
		byte[] receivedKeyData = Base64.decode(signInBase64, Base64.DEFAULT);
		
		try {
			signature = Signature.getInstance(SIGN_SHA256);
		
			signature.initVerify(pubkey);
			FileInputStream in = new FileInputStream(file);
					
			
			while((nRead = in.read(cache)) != -1){
                signature.update(cache,0,nRead);
            }
			in.close();
			
			result = signature.verify( receivedKeyData );
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		} catch (SignatureException e) {
		}
		
		return result;
	}

	/**
	 * Returns false both for a mismatched signature and for any caught exception, so callers
	 * cannot tell the two apart.
	 */
	private static boolean verify(byte[] data, byte[] sign, PublicKey publicKey) {
		
		boolean result = false;
		try {
			Signature signature = Signature.getInstance(SIGN_SHA256);

			signature.initVerify(publicKey);
			signature.update(data);
			
			result = signature.verify(sign);
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		} catch (SignatureException e) {
		}
		return result;
	}
	
	
	/**
	 * String counterpart of FileSign: signs the platform-default-charset bytes of cont and returns
	 * Base64, for example of 256 signature bytes with a 2048-bit key.
	 */
	public static  String Sign( String priKeyInBase64, String cont )
	{
		PrivateKey prikey = GetprivateKey( priKeyInBase64 );
		if( prikey == null )
		{
			return null;
		}
		
		byte[] enbits = signature( cont.getBytes(), prikey );
		if( enbits == null )
		{
			return null;
		}

		String signInBase64 = Base64.encodeToString(enbits, Base64.DEFAULT);
		
		return signInBase64;
	}
	
	
	/**
	 * Checks a Sign result against cont; the text must encode to the same bytes it had when
	 * signed, so both sides need the same default charset.
	 */
	public static  boolean SignVerificate( String pubKeyInBase64, String signInBase64, String cont )
	{
		PublicKey pubkey = GetPublicKey( pubKeyInBase64 );
		if( pubkey == null )
		{
			return false;
		}
		byte[] receivedKeyData = Base64.decode(signInBase64, Base64.DEFAULT);
		boolean result =  verify(  cont.getBytes(), receivedKeyData, pubkey );

		return result;
	}
	
	
	/**
	 * Self-test: makes a 2048-bit pair (the variable seed is the key length), writes both Base64
	 * keys to files under /mnt/usb/sda1, then signs a fixed string and logs whether verification
	 * passes.
	 */
	public static void Usage()
	{
		int seed = 2048;
		
		KeyPair keyp = CreateKey( seed );
		
		if(keyp == null)
		{
			Log.i( RSA , "--->Fail to CreateKey!");
			return;
		}
		String publickey = GetPublicKey( keyp );
		
		if(publickey == null)
		{
			Log.i( RSA , "--->Fail to GetPublicKey!");
			return;
		}
		String publickeyPath = "/mnt/usb/sda1/publickey.txt";
		FileUtils.WriteToFile( publickeyPath , publickey );
		
		String privatekey = GetprivateKey( keyp );
		
		if(privatekey == null)
		{
			Log.i( RSA , "--->Fail to GetprivateKey!");
			return;
		}
		String privatekeyPath  = "/mnt/usb/sda1/privatekey.txt";
		FileUtils.WriteToFile( privatekeyPath , privatekey );
		
		String cont = "0123456789QWERTYUIOPASDFGHJKLZXCVBNM";
		
		
		
		String contSign = Sign( privatekey ,cont);
		
		boolean right = SignVerificate( publickey ,contSign ,cont);
		if(right)
		{
			Log.i( RSA , "--->Succeed to SignVerificate!");
		}else{
			Log.i( RSA , "--->Fail to SignVerificate!");
		}
		

	}
	
}
