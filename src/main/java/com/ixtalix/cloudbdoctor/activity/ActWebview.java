/*
 * Shows a web page whose address and title arrive as the "url" and "title" extras of the launching
 * Intent. initView must run first, because the title bar and the web settings read mWebView, url
 * and title. initEvents enables JavaScript and exposes a JavaScriptObject to page scripts under
 * the name "androidObject". Its reload() method loads the starting url again on the UI thread.
 */
package com.ixtalix.cloudbdoctor.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.common.WebViewLocalFilter;

/**
 * 网页浏览界面
 * 
 * 
 */

public class ActWebview extends BaseActivity {
	/**
	 * 浏览器组件
	 */
	WebView mWebView = null;
	/**
	 * 要浏览的网页地址,在Intent中传过来
	 */
	String url = null;
	/**
	 * Text for the top bar, read from the "title" extra; null when the launcher did not supply it.
	 */
	String title = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// set Content view
		setContentView(R.layout.activity_webview);

		// init View
		initView();

		// set Title Bar
		onCreateTitleBar();
		// set event instence
		initEvents();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		mWebView = (WebView) findViewById(R.id.wv_content);
		// getStringExtra gives null when the extra is missing; initEvents checks for that before
		// the first load.
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
	}

	@Override
	protected void onCreateTitleBar() {
		TopBar titlebar = (TopBar) findViewById(R.id.titlebar);
		// The right button does nothing here; the left button only finishes this activity.
		titlebar.setClickListener(new TopBar.ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {

			}

			@Override
			public void leftButtonOnClick() {
				ActWebview.this.finish();
			}
		});
		titlebar.setTitle(
				title);
		
	}

	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "NewApi" })
	@Override
	protected void initEvents() {
		// Settings are applied before loadUrl further down, so the first page already loads with
		// JavaScript and UTF-8 in effect.
		WebSettings settings = mWebView.getSettings();
		// 设置web默认编码格式
		settings.setDefaultTextEncodingName("utf-8");

		// 设置web是否支持javascript
		settings.setJavaScriptEnabled(true);

		// 设置默认的web字体大小,也就是没有指定字体大小尺寸的默认大小
		int defaultTextSize = getResources().getInteger(
				R.integer.webViewDefaultSize);
		// The size comes from an integer resource, so it can differ per resource configuration.
		settings.setDefaultFontSize(defaultTextSize);

		// 将浏览器背景设置为透明,目的是为了实现web界面的背景色和背景图片和html文件中的设置保持一致
		mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));

		// 当在web page中增加一个JavaScript interface,就可以在JavaScript工程中去调用它,该方法包含两个参数,object
		// interface:即要加入该窗口的interface对象,interface name:窗口名
		mWebView.addJavascriptInterface(new JavaScriptObject(), "androidObject");

		// 为Web窗口设置一个新的WebViewClient
		mWebView.setWebViewClient(new WebViewLocalFilter());

		// The dialog closes only when progress reaches 100 in the chrome client below, so it opens
		// only when there is a page to load.
		if (url != null) {
			showUnClickableProcessDialog(ActWebview.this);
			mWebView.loadUrl(url);
		}

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					closeProcessDialog();
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Defers to the default handling, so alert() behaves as with a plain
				// WebChromeClient.
				return super.onJsAlert(view, url, message, result);
			}
		});
	}

	/**
	 * 
	 * web窗口与java通信的桥梁
	 * 
	 * 
	 */

	public class JavaScriptObject {

		/**
		 * for JS：重新加载当前页面
		 */
		@JavascriptInterface
		public void reload() {
			// WebView calls JavaScript interface methods on a background thread, so the dialog and
			// loadUrl are posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					showUnClickableProcessDialog(ActWebview.this);
					// Loads the address from the Intent, not whatever page the user has navigated
					// to since.
					mWebView.loadUrl(url);
				}
			});
		}
	}

}
