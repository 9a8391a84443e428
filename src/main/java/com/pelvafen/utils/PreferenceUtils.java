/*
 * Wraps SharedPreferences behind one shared instance whose target file is chosen by
 * getInstance(prefName). Because mShared is static and replaced on each getInstance call, every
 * getter and setter acts on the file named by the most recent call, so callers should call
 * getInstance right before use rather than keep an earlier result. Each setter saves with
 * commit(), which writes synchronously before returning.
 */
package com.pelvafen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvafen.App;

public class PreferenceUtils {
	private static PreferenceUtils preference = new PreferenceUtils();
	private static SharedPreferences mShared;

	private PreferenceUtils() {
	}


	public static PreferenceUtils getInstance(String prefName) {
		mShared = App.getContext().getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		return preference;

	}

	public String getPrefString(String key, final String defaultValue) {
		return mShared.getString(key, defaultValue);
	}

	public void setPrefString(final String key, final String value) {
		mShared.edit().putString(key, value).commit();
	}

	public boolean getPrefBoolean(final String key, final boolean defaultValue) {
		return mShared.getBoolean(key, defaultValue);
	}

	public boolean hasKey(final String key) {
		return mShared.contains(key);
	}

	public void setPrefBoolean(final String key, final boolean value) {
		mShared.edit().putBoolean(key, value).commit();
	}

	public void setPrefInt(final String key, final int value) {
		mShared.edit().putInt(key, value).commit();
	}

	public int getPrefInt(final String key, final int defaultValue) {
		return mShared.getInt(key, defaultValue);
	}

	public void setPrefFloat(final String key, final float value) {
		mShared.edit().putFloat(key, value).commit();
	}

	public float getPrefFloat(final String key, final float defaultValue) {
		return mShared.getFloat(key, defaultValue);
	}

	public void setSettingLong(final String key, final long value) {
		mShared.edit().putLong(key, value).commit();
	}

	public long getPrefLong(final String key, final long defaultValue) {
		return mShared.getLong(key, defaultValue);
	}

	/** 清除所有数据 */
	public void clearPreference() {
		// clear() and commit() on one editor remove every key, but only in the file currently
		// selected by getInstance.
		final SharedPreferences.Editor editor = mShared.edit();
		editor.clear();
		editor.commit();
	}

}
