/*
 * Serves jQuery and ECharts script requests from the app's bundled assets instead of the network,
 * and loads a local failure page in place of any page that fails to load.
 */
package com.ixtalix.cloudbdoctor.common;

import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvafen.App;

import java.io.IOException;

public class WebViewLocalFilter extends WebViewClient {
	/**
	 * 拦截在线资源
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse response = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			response = super.shouldInterceptRequest(view, url);
		}
		// Below API 11 response stays null and nothing is intercepted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (url.contains("/resources/jquery")) {
				// The asset path is everything after "/resources/", so
				// ".../resources/jquery/jquery.min.js" becomes "jquery/jquery.min.js"; if the
				// asset cannot be opened, the response from super is kept.
				String assetStr = url.substring(url.indexOf("/resources/jquery")
						+ "/resources".length() + 1);
				try {
					response = new WebResourceResponse("text/javascript", "UTF-8", App
							.getContext().getAssets().open(assetStr));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (url.contains("/resources/echarts")) {
				String assetStr = url.substring(url.indexOf("/resources/echarts")
						+ "/resources".length() + 1);
				try {
					response = new WebResourceResponse("text/javascript", "UTF-8", App
							.getContext().getAssets().open(assetStr));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}

	/**
	 * 接受加载网络失败
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.v("webViewFilter", failingUrl);
		// The failing page is replaced in the same WebView, and failingUrl is only logged.
		view.loadUrl("file:///android_asset/fail_page.html");
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
