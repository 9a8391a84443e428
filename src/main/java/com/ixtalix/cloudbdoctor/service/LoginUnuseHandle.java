/*
 * Detects a reply that marks the session as expired and handles it in two steps. isLoginUser, used
 * while parsing a response, reports "unLogin" to the listener, clears stored user data, shows a
 * toast and stops PushService. handleUnLogin, given that same error text by an Activity, sends the
 * user to Login in a fresh task.
 */
package com.ixtalix.cloudbdoctor.service;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.pelvafen.App;
import com.ixtalix.cloudbdoctor.activity.personal.Login;
import com.ixtalix.cloudbdoctor.common.PushService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUnuseHandle {
    
    /**
     * 判断是否登录失效
     * @param jo
     * @param listener
     * @return
     */
    public static boolean isLoginUser(JSONObject jo, OnResultListener listener) {
        boolean isLogin = false;
        try {
            // Only an explicit isLogin of false counts as expired; a missing or null key passes as
            // logged in.
            if (!jo.isNull("isLogin") && !jo.getBoolean("isLogin")) {
                listener.onError("unLogin");
                UserService.clearUserInfo();
                Toast.makeText(App.getContext(), "登录失效请重新登录", Toast.LENGTH_SHORT)
                        .show();
                Intent service = new Intent(App.getContext(),
                        PushService.class);
                App.getContext().stopService(service);
            } else {
                isLogin = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isLogin;
    }
    /**
     * 造成登录失效的处理方式
     * @param act
     * @param result
     * @return
     */
    public static boolean handleUnLogin(Activity act,String result){
        boolean isHandle = false;
        if ("unLogin".equals(result)) {
            Intent intent = new Intent(act, Login.class);
            // Together the two flags leave Login as the only activity in a new task, so Back
            // cannot return to pages of the expired session.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            act.startActivity(intent);
            act.finish();
            isHandle = true;
        }
        return isHandle;
    }
}
