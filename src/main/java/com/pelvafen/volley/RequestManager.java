/*
 * Dispatches GET and POST calls through one app-wide Volley queue, built from App's context when
 * the class loads. Each call first asks NetworkHandle whether a network is connected. If so, it
 * wraps url and params in a ByteArrayRequest, tags it and queues it; the response bytes are
 * decoded as UTF-8 before requestSuccess. If not, no request is made, and about half a second
 * later requestError receives a ConnectNoOpenError.
 */
package com.pelvafen.volley;

import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pelvafen.App;
import com.pelvafen.utils.NetworkHandle;

import java.io.UnsupportedEncodingException;

/*
 * Request 管理类，负责所有Http请求的分派
 */

public class RequestManager {
	

	/** 保存全局Volley请求对象 */
	public static RequestQueue mRequestQueue = Volley.newRequestQueue(App.getContext());

	/*
	 * 私有构造函数
	 */
	private RequestManager() {
	}

	/**
	 * 发起Get请求
	 * 
	 * @param url
	 * @param tag
	 * @param listener
	 */
	public static void get(String url, Object tag,
			final RequestListener listener) {
		get(url, tag, null, listener);
	}

	/**
	 * 发起Get请求
	 * 
	 * @param url
	 * @param tag
	 * @param params
	 * @param listener
	 */
	public static void get(String url, Object tag, RequestParams params,
			final RequestListener listener) {

		// 是否有网络
		if (NetworkHandle.isNetworkConnected()) {
			ByteArrayRequest byteArrayRequest = new ByteArrayRequest(
					Request.Method.GET, url, params, responseListener(listener),
					responseError(listener));
			// The tag may be null; addRequest then queues the request untagged.
			addRequest(byteArrayRequest, tag);
		}else{
			// The offline case is reported asynchronously, so the listener is never called before
			// get returns.
			responseNetworkError(listener);
		}

	}

	/**
	 * 发起Post请求
	 * 
	 * @param url
	 * @param tag
	 * @param listener
	 */
	public static void post(String url, Object tag,
			final RequestListener listener) {
		// Null params, so the request carries no parameters from this class.
		post(url, tag, null, listener);
	}

	/**
	 * 发起Post请求
	 * 
	 * @param url
	 * @param tag
	 * @param params
	 * @param listener
	 */
	public static void post(String url, Object tag, RequestParams params,
			final RequestListener listener) {

		// 是否有网络
		if (NetworkHandle.isNetworkConnected()) {
			ByteArrayRequest byteArrayRequest = new ByteArrayRequest(
					Request.Method.POST, url, params, responseListener(listener),
					responseError(listener));
			addRequest(byteArrayRequest, tag);
		}else {
			responseNetworkError(listener);
		}
	}

	/**
	 * 将请求添加到队列中
	 * 
	 * @param request
	 * @param tag
	 */
	public static void addRequest(Request<?> request, Object tag) {
		// An untagged request cannot be dropped through cancelAll.
		if (tag != null) {
			request.setTag(tag);
		}
		mRequestQueue.add(request);
	}

	/**
	 * 从队列中将请求取消
	 * 
	 * @param tag
	 */
	public static void cancelAll(Object tag) {
		// Cancels every queued request whose tag matches; Volley then delivers nothing to their
		// listeners.
		mRequestQueue.cancelAll(tag);
	}

	/**
	 * 网络成功请求
	 *            接口对象
	 * @return
	 */
	protected static Response.Listener<byte[]> responseListener(
			final RequestListener listener) {

		return new Response.Listener<byte[]>() {

			@Override
			public void onResponse(byte[] response) {
				String result = null;
				try {
					// UTF-8 is always supported on Java, so the catch should not run; if it did,
					// requestSuccess would receive null.
					result = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				listener.requestSuccess(result);
			}
		};
	}

	/**
	 * 网络请求错误
	 *            接口对象
	 * @return
	 */
	protected static Response.ErrorListener responseError(final RequestListener listener) {

		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// The raw VolleyError is passed through; HandleVolleyError.handlerError can turn
				// it into text.
				listener.requestError(volleyError);
			}
		};
	}
	
	// 消息处理
	static Handler handler = new Handler();

	/**
	 * 网络链接错误，主要方法，回调处理
	 * 
	 * @param listener
	 */
	protected static void responseNetworkError(final RequestListener listener) {

		// 延迟0.5s回调方法
		new Thread() {
			@Override
			public void run() {
				try {
					// This 500 ms wait is the half-second delay before the offline error is
					// delivered.
					sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 在由匿名内部类实现的Runnable的run()方法中
				handler.post(new Runnable() {
					@Override
					public void run() {
						// This runs on the Looper of the thread that first loaded RequestManager,
						// not on the sleeping thread.
						VolleyError volleyError = new ConnectNoOpenError(
								"无网络连接,请检查网络");
						listener.requestError(volleyError);
					}
				});
			}
		}.start();
	}

	

}
