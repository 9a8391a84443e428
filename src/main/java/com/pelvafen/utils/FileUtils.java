/*
 * Empties a directory tree depth-first: each subdirectory is emptied before its own delete call,
 * so only the given directory itself remains.
 */
package com.pelvafen.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 清空目录：删除其中的文件和子目录，目录本身保留
	 */
	public static void deleteDirectory(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteDirectory(file);
			}
			file.delete();
		}
	}
}
