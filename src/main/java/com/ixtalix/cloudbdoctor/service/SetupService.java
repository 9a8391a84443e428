/*
 * Client for the doctor's settings endpoints: changing a message flag, reading all message flags,
 * and checking for an app update, each a POST whose JSON reply ends in onSuccess or onError.
 * setMessageFlag and checkUpdate report to the listener stored by setResultListener, so that must
 * be called first or their callbacks reach a null listener; getMessageFlag takes its own listener
 * for that one call. Failures follow one pattern: a false success flag forwards the server's
 * result text, a malformed reply gives a parse-error message, and a network error gives the text
 * from HandleVolleyError.
 */
package com.ixtalix.cloudbdoctor.service;

import com.android.volley.VolleyError;
import com.pelvafen.volley.HandleVolleyError;
import com.pelvafen.volley.RequestListener;
import com.pelvafen.volley.RequestManager;
import com.pelvafen.volley.RequestParams;
import com.ixtalix.cloudbdoctor.common.Consts;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生设置相关处理接口
 */
public class SetupService {

    /**
     * Shared by every request started through setMessageFlag and checkUpdate; the callbacks read
     * this field when the reply arrives, so replacing it also redirects requests still in flight.
     */
    private OnResultListener listener;

    /**
     * 设置回调监听
     *
     * @param listener
     */
    public void setResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    /**
     * 消息设置
     *
     * @param userId
     * @param flag
     * @param type
     */
    public void setMessageFlag(String userId, int flag, int type) {
        String url = "http://203.0.113.10:8084/healthy/user/user_setMessageFlag.action";
        RequestParams params = new RequestParams();
        // Uses the userId passed in, while the token still comes from Consts.
        params.put("userId", userId);
        params.put("flag", String.valueOf(flag));
        params.put("token", Consts.token);
        params.put("type", String.valueOf(type));
        RequestManager.post(url, "Setup", params, new RequestListener() {

            @Override
            public void requestSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getBoolean("success")) {
                        JSONObject job = jo.getJSONObject("result");
                        if (LoginUnuseHandle.isLoginUser(job, listener)) {
                            // Success carries no data, only the signal; an expired login has
                            // already been reported as "unLogin" by isLoginUser.
                            listener.onSuccess(null);
                        }
                    } else {
                        listener.onError(jo.getString("result"));
                    }
                } catch (JSONException e) {
                    listener.onError("解析出错");
                    e.printStackTrace();
                }
            }

            @Override
            public void requestError(VolleyError error) {
                listener.onError(HandleVolleyError.handlerError(error));
            }
        });
    }

    /**
     * 版本检测
     *
     * @param versionCode
     */
    public void checkUpdate(String versionCode) {
        String url = "http://203.0.113.10:8084/healthy/version/version_checkUpdateByDoc.action";
        RequestParams params = new RequestParams();
        // No user or token is sent, and type is fixed at 2.
        params.put("versionCode", versionCode);
        params.put("type", String.valueOf(2));
        RequestManager.post(url, "Setup", params, new RequestListener() {

            @Override
            public void requestSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getBoolean("success")) {
                        Map<String, String> map = new HashMap<String, String>();
                        JSONObject jobj = jo.getJSONObject("result");
                        // Both keys are required: if either is missing, getString throws and the
                        // caller sees the parse-error message instead of a map.
                        map.put("apkUrl", jobj.getString("apkUrl"));
                        map.put("updateMessage", jobj.getString("updateMessage"));
                        listener.onSuccess(map);
                    } else {
                        listener.onError(jo.getString("result"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError("解析出错");
                }
            }

            @Override
            public void requestError(VolleyError error) {
                listener.onError(HandleVolleyError.handlerError(error));
            }
        });
    }
    
    /**
     * This parameter shadows the field, so the flags go to the listener given here even if
     * setResultListener set another.
     */
    public void getMessageFlag(final OnResultListener listener){
        String url = "http://203.0.113.10:8084/healthy/user/user_getSetFlagInfo.action";
        RequestParams params = new RequestParams();
        params.put("userId", Consts.userId);
        params.put("token", Consts.token);
        RequestManager.post(url, "Setup", params, new RequestListener() {
            
            @Override
            public void requestSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if(jo.getBoolean("success")){
                        JSONObject result = jo.getJSONObject("result");
                        Map<String,Integer> map = new HashMap<String, Integer>();
                        // getInt also accepts numeric strings, but a missing or non-numeric flag
                        // drops the whole map and the caller gets the parse-error message.
                        map.put("receiveMessageFlag", result.getInt("receiveMessageFlag"));
                        map.put("followUpMessageFlag", result.getInt("followUpMessageFlag"));
                        map.put("motionMonitorFlag", result.getInt("motionMonitorFlag"));
                        listener.onSuccess(map);
                    }else{
                        listener.onError(jo.getString("result"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError("解析出错");
                }
            }
            
            @Override
            public void requestError(VolleyError error) {
                listener.onError(HandleVolleyError.handlerError(error));
            }
        });
    }
}
