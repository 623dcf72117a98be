/*
 * Base64 helpers built on android.util.Base64 with the DEFAULT flag: the Encrypt methods encode
 * and the Decrypt methods decode, for byte arrays, strings and whole files. File variants read the
 * entire file into one array sized from File.length() and report failure as null or an integer
 * code. String overloads convert through the platform default charset.
 */
package com.syrovex.servutils.commtool.encryptutils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Base64Utils {
	
	public static String Encrypt( byte[] bytes ) {
		
		String encodedString = android.util.Base64.encodeToString(bytes, Base64.DEFAULT);
		return encodedString;
	}
	
	public static String Encrypt( String str ) {
		return Encrypt(str.getBytes());
	}
	
	/**
	 * Returns null on any exception, including a missing file; the stream is closed on both the
	 * success and the failure path.
	 */
	public static String EncryptFile( File file ) {
		
		FileInputStream inputFile = null;
		
		try{
			
			inputFile = new FileInputStream(file);   	
			byte[] buffer = new byte[(int)file.length()];   	
			inputFile.read(buffer);   	
			inputFile.close();  	
			// Encoded length is 4*ceil(N/3) characters plus DEFAULT's line breaks, so a 30-byte
			// file gives 40 characters.
			String encodedString = Base64.encodeToString(buffer, Base64.DEFAULT);
			
			return encodedString;
		}catch (Exception e)   	
		{   	
		   
			try {
				if(inputFile != null)
				{
					inputFile.close();  
				}
				
			} catch (Exception e1) {
			}
		}
		return null;
	}
	
	/**
	 * Returns null when Path does not exist, before any stream is opened.
	 */
	public static String EncryptFile( String Path ) {
		
		File pathFile = new File (Path);
		
		if (!pathFile.exists())
			return null;		
		
		return EncryptFile( pathFile );
		
	}
	
	public static byte[] Decrypt( byte[] bytes ) {
		
		byte[] encodedString = Base64.decode(bytes, Base64.DEFAULT);
		return encodedString;
	}
	
	/**
	 * Decodes the string and rebuilds text with the platform default charset; malformed Base64
	 * throws from Base64.decode, which is not caught here.
	 */
	public static String Decrypt( String str ) {
		return new String ( Decrypt(str.getBytes()) );
	}
	
	/**
	 * Returns the decoded bytes, or null when reading or decoding throws, because decodeBytes is
	 * assigned only after decode completes.
	 */
	public static byte[] DecryptFile( File file ) {
		FileInputStream inputFile = null;
		byte[] decodeBytes = null;
		try{  
			inputFile = new FileInputStream(file);
		   	byte[] buffer = new byte[(int)file.length()]; 
		   	inputFile.read(buffer);  
		   	inputFile.close();  
		   	decodeBytes = Base64.decode(buffer, Base64.DEFAULT);
		   	
		}catch (Exception e)   	
		{   	
		   try {
			   	if(inputFile != null)
				{
			   		inputFile.close();  
				}
			} catch (Exception e1) {
				decodeBytes = null;
			} 
		}
		return decodeBytes;
	}
	
	public static byte[] DecryptFile( String Path ) {
		File pathFile = new File (Path);
		
		if (!pathFile.exists())
			return null;		
		
		return DecryptFile( pathFile );
		
	}
	
	/**
	 * Status codes: 0 when detfile is written, 1 on failure with the streams closed, 2 when
	 * closing also threw; detfile is overwritten.
	 */
	public static int DecryptFile( File srcfile, File detfile ) {
		FileInputStream inputFile = null;
		FileOutputStream outputFile = null;
		byte[] decodeBytes = null;
		try{  
			inputFile = new FileInputStream(srcfile);
		   	byte[] srcbuffer = new byte[(int)srcfile.length()];   	
		   	inputFile.read(srcbuffer);   	
		   	inputFile.close();  	
		   	 decodeBytes = Base64.decode( srcbuffer, Base64.DEFAULT);
		   	outputFile = new FileOutputStream( detfile );
		   	outputFile.write( decodeBytes );
		   	outputFile.close();  	
		   	
		}catch (Exception e)   	
		{
		   try {
			   	if(inputFile != null)
				{
			   		inputFile.close();  
				}
				if( outputFile != null )
				{
					outputFile.close();
				}
				return 1;
				
			} catch (Exception e1) {
				return 2;
			}
		     
		}
		return 0;
		
	}

	/**
	 * Returns -1 when srcfile is missing, otherwise the codes of DecryptFile(File, File).
	 */
	public static int DecryptFile( String srcfile, String detfile ) {
		
		File pathFile = new File (srcfile);
		if (!pathFile.exists())
			return -1;	
		
		return DecryptFile( pathFile, new File( detfile ));
		
	}

}
