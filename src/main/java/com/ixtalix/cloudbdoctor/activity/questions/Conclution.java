/*
 * Shows one exam's conclusion as a web page. The report id and exam user id from the Intent are
 * combined with Consts.userId and Consts.token into the page URL, which loads in a WebView with
 * JavaScript on. MyWebViewClient routes link taps, adds the credentials only for same-server
 * links, and drives the progress dialog. Page scripts can call back through androidObject to
 * reload the first URL. initView must run before initEvents, which needs the idRow it reads.
 */
package com.ixtalix.cloudbdoctor.activity.questions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.ActWebview;
import com.ixtalix.cloudbdoctor.common.Consts;

/**
 * 功能：体检记录
 */
public class Conclution extends BaseActivity {
	private WebView mWebView;
	private String url;
	private String idRow = null;
	private String mUserIdStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_archive_conclution);

		// 顶部条监听
		onCreateTitleBar();
		// 初始化各组件
		initView();
		// 按钮点击事件
		initEvents();

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		mWebView = (WebView) findViewById(R.id.wv_archive);

		Intent intent = getIntent();
		idRow = intent.getStringExtra("idRow");
		mUserIdStr = intent.getStringExtra("examUserId");
	}

	// 顶部条监听
	@Override
	protected void onCreateTitleBar() {
		TopBar titleBar = (TopBar) findViewById(R.id.titlebar);
		titleBar.setClickListener(new TopBar.ButtonClickListener() {

			@Override
			public void rightButtonOnClick() {

			}

			@Override
			public void leftButtonOnClick() {
				Conclution.this.finish();

			}

		});
	}

	// 按钮点击事件
	@JavascriptInterface
	@Override
	@SuppressLint({
		"SetJavaScriptEnabled", "JavascriptInterface", "NewApi"
	})
	protected void initEvents() {
		// Without an idRow nothing is configured or loaded, so the WebView stays blank.
		if (idRow != null) {
			url = "http://203.0.113.10:8084/healthy/exam2/html_getExamSuggestionHtml.action?idRow=" + idRow + "&userId=" + Consts.userId + "&token=" + Consts.token + "&examUserId=" + mUserIdStr;
			WebSettings settings = mWebView.getSettings();
			// 设置WebView的文本编码
			settings.setDefaultTextEncodingName("utf-8");
			// 开启js功能
			settings.setJavaScriptEnabled(true);
			int textSize = getResources().getInteger(R.integer.webViewDefaultSize);
			settings.setDefaultFontSize(textSize);

			// A fully transparent background lets the layout behind the WebView show through.
			mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));// 背景色
			mWebView.setWebViewClient(new MyWebViewClient());
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					return super.onJsAlert(view, url, message, result);
				}

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// The dialog is closed at full progress as well as in onPageFinished.
					if (newProgress == 100) {
						closeProcessDialog();
					}

					super.onProgressChanged(view, newProgress);
				}
			});
			// 注册js接口
			mWebView.addJavascriptInterface(new JavaScriptObject(this, mWebView), "androidObject");
			// 加载url地址
			mWebView.loadUrl(url);
		}
	}

	public class JavaScriptObject {
		Context mContext;
		WebView mWebView;

		public JavaScriptObject(Context c, WebView w) {
			this.mContext = c;
			this.mWebView = w;
		}

		@JavascriptInterface
		public void reload() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUnClickableProcessDialog(Conclution.this);
					// This reloads the field url, the address built in initEvents. Link taps in
					// MyWebViewClient never change it, because there url refers to the method
					// parameter.
					mWebView.loadUrl(url);
				}

			});

		}

	}

	/**
	 * Returns true only when target has the same scheme and host, ignoring case, and the same port
	 * as the starting URL. getPort returns -1 when no port is written, so a port written on one
	 * side only counts as a mismatch. Example: a link to the same host on another port returns
	 * false.
	 */
	private boolean isServerUrl(String target) {
		if (url == null || target == null) {
			return false;
		}
		Uri base = Uri.parse(url);
		Uri uri = Uri.parse(target);
		return base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
				&& base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
				&& base.getPort() == uri.getPort();
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Same-server links get the userId, token and examUserId suffix. All other links get
			// an empty suffix.
			String params = isServerUrl(url) ? "&userId=" + Consts.userId + "&token=" + Consts.token + "&examUserId=" + mUserIdStr : "";
			// 如果是名词解释，转向新的web页面
			if (url.contains("/healthy/knowledge/html_getKnowledgeDetailHtml.action")) {
				Intent intent = new Intent(Conclution.this, ActWebview.class);
				intent.putExtra("url", url + params);
				intent.putExtra("title", "名词解释");
				startActivity(intent);
			} else if (url.contains("/healthy/consultation.action")) {
				// 会诊跳转不做处理
			} else {
				// 其他地址在当前页加载，本服务器地址加上userId和token
				url += params;
				view.loadUrl(url);
			}
			// Returning true stops the WebView from loading the tapped URL itself. The branches
			// above decide what loads, so consultation links load nothing.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error replaces the page with the fail page bundled in the app's assets.
			view.loadUrl("file:///android_asset/fail_page.html");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Every page start raises the blocking dialog. onPageFinished or full progress closes
			// it.
			showUnClickableProcessDialog(Conclution.this);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			closeProcessDialog();
		}
	}
}
