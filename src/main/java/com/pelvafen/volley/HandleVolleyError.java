/*
 * Turns a VolleyError into a user-facing message. Timeouts and HTTP 408 give the timeout hint, and
 * a ConnectNoOpenError keeps its own message. Anything else falls back to the generic server-error
 * text.
 */
package com.pelvafen.volley;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Volley错误信息提示
 *
 */
public class HandleVolleyError {

	/**
	 * 包装Volley请求错误信息
	 *
	 * @param volleyError
	 * @return
	 */
	public static String handlerError(VolleyError volleyError) {

		String message = "服务器错误";

		if (volleyError instanceof TimeoutError) {
			// 连接超时
			message = "请求超时,请检查网络";
		}else if (volleyError instanceof ConnectNoOpenError) {
			// 无网络
			message = volleyError.getMessage();
		}else if (volleyError.networkResponse != null
				&& volleyError.networkResponse.statusCode == 408) {
			// 请求超时
			message = "请求超时,请检查网络";
		}
		return message;

	}
}
