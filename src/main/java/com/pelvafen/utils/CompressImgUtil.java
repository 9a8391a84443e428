/*
 * Shrinks a local image so its longer side is at most 1024 px, using a power-of-two sample size,
 * and writes it as a JPEG at quality 80 into the cache directory. It returns the file, or null if
 * the path is not a file, has no readable bounds, fails to decode or can't be written.
 */
package com.pelvafen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩：上传前把图片缩小并存成JPEG
 */
public class CompressImgUtil {
	private static final int MAX_SIDE = 1024; // 长边最大像素
	private static final int QUALITY = 80;

	/**
	 * 把path的图片缩小后保存到缓存目录下的name，读不出图片时返回null
	 */
	public static File saveMyBitmap(String path, String name) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int longer = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// Example: a 4032 px long side goes through sample 2 (2016) to sample 4 (1008 ≤ 1024), so
		// a 4032x3024 photo becomes 1008x756.
		while (longer / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		// An existing file with the same name is overwritten, because FileOutputStream truncates
		// it.
		File file = new File(DirectoryUtil.getCacheDirectory(), name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The bitmap is recycled on both the success and the error path. The caller gets only
			// the file.
			bitmap.recycle();
		}
		return file;
	}
}
