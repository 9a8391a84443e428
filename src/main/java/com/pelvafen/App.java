/*
 * Application entry point: it keeps the application Context in a static field and sets up the
 * Universal Image Loader singleton with its default configuration. Both must exist before
 * ImageManager, DensityUtil or the toast helpers run, which Android ensures by calling onCreate
 * before any Activity.
 */
package com.pelvafen;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：保存全局Context，初始化图片加载器
 */
public class App extends Application {

	/**
	 * It stays null until onCreate runs, and the getContext callers depend on it.
	 */
	private static Context mContext;

	public static Context getContext() {
		return mContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is the application context rather than the Application object, so holding it
		// statically ties up no Activity.
		mContext = getApplicationContext();
		// 图片加载器，默认磁盘缓存（设置页读取并清理它）
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
