/*
 * Thin wrappers that show network images through the Universal Image Loader singleton, which
 * App.onCreate must have set up first.
 */
package com.pelvafen;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 网络图片加载
 */
public class ImageManager {

	public static void load(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	public static void load(String url, ImageView imageView, ImageLoadingListener listener,
			DisplayImageOptions options) {
		// The parameter order differs from the library's here, where options come before the
		// listener.
		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}
}
