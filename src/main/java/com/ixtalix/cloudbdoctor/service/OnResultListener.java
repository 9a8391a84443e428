package com.ixtalix.cloudbdoctor.service;

/**
 * 网络请求回调接口
 */
public interface OnResultListener {

    /**
     * 请求成功回调
     *
     * @param response
     */
    public void onSuccess(Object response);

    /**
     * 请求失败回调
     *
     * @param error
     */
    public void onError(String error);
}
