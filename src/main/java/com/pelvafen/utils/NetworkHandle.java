/*
 * Reports whether an active network exists and is connected, looked up through the system
 * connectivity service on the application context; no active network gives false.
 */
package com.pelvafen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvafen.App;

/**
 * 网络状态
 */
public class NetworkHandle {

	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
