package com.pelvafen.volley;

import com.android.volley.VolleyError;

/**
 * 服务器交互接口
 * 
 * 
 */
public interface RequestListener {
	
	/**
	 * 服务器请求结果
	 * 
	 */
	public void requestSuccess(String result);
	
	
	/**
	 * 服务器请求错误
	 * 
	 */
	public void requestError(VolleyError error);
	

}
