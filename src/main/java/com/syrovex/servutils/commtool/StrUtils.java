/*
 * Converts between byte arrays and lower-case hex text, two digits per byte with the high nibble
 * first. Hex2Bytes undoes Bytes2Hex and gives null for odd-length or non-hex input.
 */
package com.syrovex.servutils.commtool;

public class StrUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Two lower-case hex digits per byte.
	 */
	public static String Bytes2Hex(byte[] bytes)
	{
		char[] out = new char[bytes.length * 2];
		for(int i = 0; i < bytes.length; i++)
		{
			// Masking after the shift drops the sign extension: byte 0xab (-85) >> 4 is -6, and -6
			// & 0x0f is 10, giving 'a'.
			out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * The reverse of Bytes2Hex; null when str is not hex of even length.
	 */
	public static byte[] Hex2Bytes(String str)
	{
		if(str.length() % 2 != 0)
			return null;
		byte[] out = new byte[str.length() / 2];
		for(int i = 0; i < out.length; i++)
		{
			// Character.digit also accepts upper-case digits, so "AB" decodes like "ab". It gives
			// -1 for any other character.
			int high = Character.digit(str.charAt(2 * i), 16);
			int low = Character.digit(str.charAt(2 * i + 1), 16);
			if(high < 0 || low < 0)
				return null;
			out[i] = (byte)((high << 4) | low);
		}
		return out;
	}
}
