/*
 * Resolves and creates the app's storage folders: a root under external storage's
 * Android/data/<package> when it is mounted, otherwise the internal files directory, with picture
 * and cache subfolders below it. Each returned path ends with a separator, so names can be
 * appended directly.
 */
package com.pelvafen.utils;

import android.os.Environment;

import com.pelvafen.App;

import java.io.File;

public class DirectoryUtil {
	/***
	 * 文件保存根路径
	 * @return
	 */
	public static String getRootDirectory(){
		String path;
		// 判断SD是否挂载 并且有读写权限
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getPath()
					+ "/Android/data" + File.separator + App.getContext().getPackageName()
					+ File.separator;
		} else {
			// Without mounted external storage, the path falls under the app's own files directory.
			path = App.getContext().getFilesDir().getPath() + File.separator;
		}
		File f = new File(path);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
		return path;
	}
	/***
	 * 图片保存
	 * @return
	 */
	public static String getPicDirectory(){
		String path = getRootDirectory();
		String picPath = path + "picture" + File.separator;
		File file = new File(picPath);
		if (!file.isDirectory()) {
			// mkdir is enough here because getRootDirectory has just run mkdirs for the parent.
			file.mkdir();
		}
		return picPath;
	}
	/***
	 * 缓存保存
	 * @return
	 */
	public static String getCacheDirectory(){
		String path = getRootDirectory();
		String picPath = path + "cache" + File.separator;
		File file = new File(picPath);
		if (!file.isDirectory()) {
			file.mkdir();
		}
		return picPath;
	}
}
