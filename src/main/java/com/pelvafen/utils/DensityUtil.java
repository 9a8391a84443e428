/*
 * Converts between dp and pixels using the application context's density, and records the screen
 * width in a static field. WIDTH stays 0 until setScreenSize has been called with an Activity.
 */
package com.pelvafen.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.pelvafen.App;

/**
 * 尺寸换算
 */
public class DensityUtil {

	/** 屏幕宽度（像素），由setScreenSize填写 */
	public static int WIDTH;

	public static int dip2px(float dpValue) {
		float scale = App.getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for non-negative values.
		// Example: 11 dp at density 1.5 gives 16.5 + 0.5 = 17.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(float pxValue) {
		float scale = App.getContext().getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static void setScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The width is read from the Activity's display metrics when this is called, so a later
		// rotation is not reflected until it is called again.
		WIDTH = metrics.widthPixels;
	}
}
