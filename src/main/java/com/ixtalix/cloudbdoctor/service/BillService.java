/*
 * Wraps two POST calls for a doctor's account, each signed with the userId and token read from
 * Consts at call time, and turns each JSON reply into a plain value for the caller's
 * OnResultListener. getTotal yields a map of two totals and getAccountInfoByDoctor a list of MBill
 * for one year. Every reply ends in onSuccess or onError: a false success flag forwards the
 * server's result text, a malformed reply becomes a parse-error message, and a transport failure
 * becomes the text HandleVolleyError builds.
 */
package com.ixtalix.cloudbdoctor.service;

import com.android.volley.VolleyError;
import com.pelvafen.volley.HandleVolleyError;
import com.pelvafen.volley.RequestListener;
import com.pelvafen.volley.RequestManager;
import com.pelvafen.volley.RequestParams;
import com.ixtalix.cloudbdoctor.common.Consts;
import com.ixtalix.cloudbdoctor.model.MBill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账单接口
 */
public class BillService {

    /**
     * 查询医生账户总收入与未结算
     * 
     * @param listener
     */
    public void getTotal(final OnResultListener listener) {
        String url = "http://203.0.113.10:8084/healthy/user/user_getAccountByDoctor.action";
        RequestParams params = new RequestParams();
        params.put("userId", Consts.userId);
        params.put("token", Consts.token);
        RequestManager.post(url, "BillTotal", params, new RequestListener() {

            @Override
            public void requestSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getBoolean("success")) {
                        JSONObject result = jo.getJSONObject("result");
                        // If result carries isLogin false, isLoginUser has already sent
                        // onError("unLogin") and cleared the session, so this branch runs only for
                        // a live login; it also returns false when isLogin is not a boolean, and
                        // then the listener gets no callback.
                        if (LoginUnuseHandle.isLoginUser(result, listener)) {
                            Map<String, String> map = new HashMap<String, String>();
                            // Missing or null totals are reported as "0" so the caller always gets
                            // both keys, e.g. result {"totalIncome":120.5,"unReceived":null} gives
                            // {totalIncome="120.5", unReceived="0"}.
                            if (!result.isNull("totalIncome")) {
                                map.put("totalIncome", result
                                        .getString("totalIncome"));
                            } else {
                                map.put("totalIncome", "0");
                            }
                            if (!result.isNull("unReceived")) {
                                map.put("unReceived",
                                        result.getString("unReceived"));
                            } else {
                                map.put("unReceived", "0");
                            }
                            listener.onSuccess(map);
                        }
                    } else {
                        // On failure the server puts a message string in result; if that key is
                        // absent, getString throws and the catch below reports the parse error
                        // instead.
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
     * 获取指定年份医生账单
     * 
     * @param year
     * @param listener
     */
    public void getAccountInfoByDoctor(String year,
            final OnResultListener listener) {
        String url = "http://203.0.113.10:8084/healthy/user/user_getAccountInfoByDoctor.action";
        RequestParams params = new RequestParams();
        params.put("userId", Consts.userId);
        params.put("token", Consts.token);
        // String.valueOf on a null year sends the text "null" rather than failing.
        params.put("year", String.valueOf(year));
        RequestManager.post(url, "BillList", params, new RequestListener() {

            @Override
            public void requestSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getBoolean("success")) {
                        // Unlike getTotal, this reply is not passed through isLoginUser, so an
                        // isLogin flag in result has no effect here.
                        JSONObject result = jo.getJSONObject("result");
                        JSONArray rows = result.getJSONArray("rows");
                        List<MBill> list = new ArrayList<MBill>();
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject jobj = rows.getJSONObject(i);
                            // A row that MBill cannot build from is logged and dropped, so the
                            // list may be shorter than rows; an empty rows array still reaches
                            // onSuccess as an empty list.
                            try {
                                MBill bill = new MBill(jobj);
                                list.add(bill);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onSuccess(list);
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
}
