package com.dornemex.bos.qing.util;

import java.io.File;

public class FileUtil {

	/**
	 * A file for the path, with "." and ".." segments resolved.
	 */
	public static File newFile(String path) {
		// Made absolute first, so "../x" resolves against the working directory.
		return new File(path).getAbsoluteFile().toPath().normalize().toFile();
	}
}
