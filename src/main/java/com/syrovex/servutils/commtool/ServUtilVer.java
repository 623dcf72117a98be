/*
 * Holds a fixed version string, readable as a constant or through GetVersion.
 */
package com.syrovex.servutils.commtool;

public class ServUtilVer {

	public static final String Version = "ServUtil_20170217";
	
	public static String GetVersion()
	{
		return Version ;
	}
}
