/*
 * Whole-file text helpers that report failure by return value instead of exceptions: -1 from a
 * write and null from a read.
 */
package com.syrovex.servutils.commtool.fileutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

	/**
	 * Replaces the file's whole content. Returns 0 on success and -1 when it can't be written.
	 */
	public static int WriteToFile(String path, String content)
	{
		try (FileOutputStream out = new FileOutputStream(path)) {
			// getBytes here and the String constructor in ReadFileToStr both use the platform
			// default charset, so text round-trips on one platform.
			out.write(content.getBytes());
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	/**
	 * The file's whole content, unchanged, or null when it can't be read.
	 */
	public static String ReadFileToStr(String path)
	{
		try {
			return new String(Files.readAllBytes(new File(path).toPath()));
		} catch (IOException e) {
			return null;
		}
	}
}
