package com.lanvenor.analytics.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

	private FileUtils() {
	}

	/**
	 * The files in the folder in name order; an empty list when the folder does not exist.
	 */
	public static List<File> getFiles(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return new ArrayList<File>();
		}
		Arrays.sort(files);
		return new ArrayList<File>(Arrays.asList(files));
	}
}
