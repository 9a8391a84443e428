/*
 * Wraps the doctor-side user HTTP calls. Each request method builds RequestParams, posts them
 * through RequestManager, and in an anonymous RequestListener parses a JSON envelope whose boolean
 * "success" decides whether "result" is read as data or passed on as the error text. Outcomes
 * reach callers through an OnResultListener, mostly the one stored by setResultListener. Session
 * state lives in static Consts fields: login, registration and authentication write them, later
 * requests read userId and token from them, and insert, replace and clearUserInfo copy part of
 * that state to and from the "user_info" preferences.
 */
package com.ixtalix.cloudbdoctor.service;

import com.android.volley.VolleyError;
import com.pelvafen.utils.PreferenceUtils;
import com.pelvafen.volley.HandleVolleyError;
import com.pelvafen.volley.RequestListener;
import com.pelvafen.volley.RequestManager;
import com.pelvafen.volley.RequestParams;
import com.ixtalix.cloudbdoctor.common.Consts;
import com.ixtalix.cloudbdoctor.model.MUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserService {
	/**
	 * Shared callback for every request method except getAuthenticodeRandom and the schedule-only
	 * submitPersonalInfo overload; it must be set before a response arrives, because only
	 * getSecurityCode checks it for null.
	 */
	private OnResultListener listener;

	public void setResultListener(OnResultListener listener) {
		this.listener = listener;
	}

	/**
	 * On success this copies token, userId and name from the result object into Consts, stores the
	 * phone that was passed in rather than one from the response, persists through insert and then
	 * notifies with a null payload; a false success flag forwards the result string as the error.
	 */
	public void userLogin(final String phone, String password) {
		String url = "http://203.0.113.1:8084/healthy/user/user_loginByDoctor.action";
		RequestParams params = new RequestParams();
		params.put("username", phone);
		params.put("password", password);

		RequestManager.post(url, "Login", params, new RequestListener() {

			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					// Any exception while reading the envelope or the result fields, such as a
					// missing token key, lands in the catch below and is reported as the fixed
					// message.
					if (jo.getBoolean("success")) {
						JSONObject jobj = jo.getJSONObject("result");
						Consts.token = jobj.getString("token");
						Consts.userId = jobj.getString("userId");
						Consts.realName = jobj.getString("name");
						// A null or absent role leaves Consts.role at its previous value; for
						// example, if an earlier session held 3 and this response has "role":
						// null, the 3 is kept and written back by insert.
						if (!jobj.isNull("role")) {
							Consts.role = jobj.getInt("role");
						}
						Consts.phone = phone;

						// insert runs before the listener, so the saved preferences already match
						// Consts when the caller reacts.
						insert();

						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (Exception e) {
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError e) {
				listener.onError(HandleVolleyError.handlerError(e));
			}
		});

	}

	/**
	 * Sends the caller's userId, both password fields and the code unchanged; no comparison of
	 * password and confirmPassword happens here.
	 */
	public void userRegister(final String userId, String password,
			String confirmPassword, String securityCode) {
		String url = "http://203.0.113.1:8084/healthy/user/user_addUser.action";
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("password", password);
		params.put("confirmPassword", confirmPassword);
		params.put("verificationCode", securityCode);
		RequestManager.post(url, "RegisterPassword", params,
				new RequestListener() {

					@Override
					public void requestSuccess(String json) {
						try {
							JSONObject jo = new JSONObject(json);
							if (jo.getBoolean("success")) {
								JSONObject jobj = jo.getJSONObject("result");
								// userId comes from the argument, while token and phone come from
								// the response, and authenticationFlag is reset to 0.
								Consts.userId = userId;
								Consts.token = jobj.getString("token");
								Consts.phone = jobj.getString("mobile");
								Consts.authenticationFlag = 0;
								// The listener is called before insert, so during the callback the
								// preferences still hold the previous session; realName and role
								// are not set here, so insert saves whatever Consts already held
								// for them.
								listener.onSuccess(null);

								insert();
							} else {
								listener.onError(jo.getString("result"));
							}
						} catch (Exception e) {
							listener.onError("服务器错误");
						}
					}

					@Override
					public void requestError(VolleyError e) {
						listener.onError(HandleVolleyError.handlerError(e));
					}

				});
	}

	/**
	 * Writes four Consts values to the "user_info" preferences; phone, authenticationFlag and
	 * idPatientArchive are not written, so they are not restored by replace.
	 */
	public static void insert() {
		PreferenceUtils shared = PreferenceUtils.getInstance("user_info");

		shared.setPrefString("userId", Consts.userId);
		shared.setPrefString("token", Consts.token);
		shared.setPrefString("realName", Consts.realName);
		shared.setPrefInt("role", Consts.role);
	}

	/**
	 * Loads the saved values back into Consts, overwriting the in-memory ones, with null for
	 * missing strings and 0 for a missing role. Returns true only when both userId and token were
	 * stored, as after a login followed by insert; with nothing saved, userId is null and the
	 * result is false.
	 */
	public static boolean replace() {
		PreferenceUtils shared = PreferenceUtils.getInstance("user_info");
		Consts.userId = shared.getPrefString("userId", null);
		Consts.token = shared.getPrefString("token", null);
		Consts.realName = shared.getPrefString("realName", null);
		Consts.role = shared.getPrefInt("role", 0);

		return Consts.userId != null && Consts.token != null;
	}

	public static void clearUserInfo() {
		PreferenceUtils shared = PreferenceUtils.getInstance("user_info");
		shared.clearPreference();

		// Because the preferences were just cleared, replace reads only defaults, so userId, token
		// and realName in Consts become null and role becomes 0; its false result is ignored.
		replace();
	}

	/**
	 * flag is sent as its decimal string under "type", together with the current Consts.userId,
	 * which may still be null at this point; on success the result object is wrapped in an MUser
	 * for the listener.
	 */
	public void getSecurityCode(String phone, int flag,
			String authenticode, String uuid) {
		String url = "http://203.0.113.1:8084/healthy/user/user_getPhoneCode.action";
		RequestParams params = new RequestParams();

		params.put("mobile", phone);
		params.put("type", String.valueOf(flag));
		params.put("userId", Consts.userId);
		params.put("roleType", "2");
		params.put("authenticode", authenticode);
		params.put("uuid", uuid);

		RequestManager.post(url, "RegisterSecurityCode", params,
				new RequestListener() {

					@Override
					public void requestSuccess(String json) {
						try {
							JSONObject jo = new JSONObject(json);

							if (jo.getBoolean("success")) {
								JSONObject jobj = jo.getJSONObject("result");
								MUser user = new MUser(jobj);
								// This is the only method that guards against an unset listener,
								// so it can be called before setResultListener.
								if (listener != null) {
									listener.onSuccess(user);
								}
							} else {
								if (listener != null) {
									listener.onError(jo.getString("result"));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (listener != null) {
								listener.onError("解析出错");
							}
						}
					}

					@Override
					public void requestError(VolleyError e) {
						if (listener != null) {
							listener.onError(HandleVolleyError.handlerError(e));
						}
					}
				});
	}

	/**
	 * Uses its own listener parameter, which shadows the field, and posts no parameters. On
	 * success the listener gets a Map whose "url" and "uuid" entries are copied from
	 * authenticodeUrl and uuid in the result.
	 */
	public void getAuthenticodeRandom(final OnResultListener listener) {
		String url = "http://203.0.113.1:8084/healthy/user/user_getAuthenticodeRandom.action";

		RequestManager.post(url, "", new RequestListener() {

			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);

					if (jo.getBoolean("success")) {
						JSONObject result = jo.getJSONObject("result");
						Map<String, String> map = new HashMap<String, String>();
						map.put("url", result.getString("authenticodeUrl"));
						map.put("uuid", result.getString("uuid"));
						listener.onSuccess(map);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError e) {
				listener.onError(HandleVolleyError.handlerError(e));
			}
		});
	}

	public void checkSecurityCode(String userId, String securityCode) {

	}

	/**
	 * Sends the current userId and token with the given details. When the server reports success
	 * and LoginUnuseHandle.isLoginUser passes the result object, Consts gets authenticationFlag 1
	 * plus realName and idPatientArchive from the arguments, and insert saves the new realName; if
	 * isLoginUser returns false, this code neither calls the listener nor changes Consts.
	 */
	public void authentication(final String realName, final String itemNo,
			String idCard) {
		String url = "http://203.0.113.1:8084/healthy/user/user_authentication.action";
		RequestParams params = new RequestParams();

		params.put("userId", Consts.userId);
		params.put("idPatientArchive", itemNo);
		params.put("realname", realName);
		params.put("idCard", idCard);
		params.put("token", Consts.token);

		RequestManager.post(url, "CompletePersonalInfo", params,
				new RequestListener() {

					@Override
					public void requestSuccess(String json) {
						try {
							JSONObject jo = new JSONObject(json);
							if (jo.getBoolean("success")) {
								JSONObject job = jo.getJSONObject("result");
								if (LoginUnuseHandle.isLoginUser(job, listener)) {
									// The listener runs before these Consts updates, so code
									// inside onSuccess still sees the old realName and
									// authenticationFlag.
									listener.onSuccess(null);

									Consts.authenticationFlag = 1;
									Consts.realName = realName;
									Consts.idPatientArchive = itemNo;
									insert();
								}
							} else {
								listener.onError(jo.getString("result"));
							}
						} catch (Exception e) {
							listener.onError("解析出错");
						}

					}

					@Override
					public void requestError(VolleyError e) {
						listener.onError(HandleVolleyError.handlerError(e));
					}

				});
	}

	/**
	 * userId is attached only when Consts.userId is set, so feedback can be posted without one; no
	 * token is sent.
	 */
	public void submitSuggestion(String suggestion) {
		String url = "http://203.0.113.1:8084/healthy/feedback/feedback_doFeedback.action";
		RequestParams params = new RequestParams();

		params.put("feedbackContent", suggestion);
		if (Consts.userId != null) {
			params.put("userId", Consts.userId);
		}

		RequestManager.post(url, "Suggestion", params, new RequestListener() {

			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.getBoolean("success")) {
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (Exception e) {
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError e) {
				listener.onError(HandleVolleyError.handlerError(e));
			}

		});
	}

	/**
	 * The userId argument selects whose profile is fetched, while the token always comes from
	 * Consts; the result becomes an MUser only after LoginUnuseHandle.isLoginUser accepts it.
	 */
	public void getUserInfoById(String userId) {
		String url = "http://203.0.113.1:8084/healthy/user/user_getUserInfoByDoc.action";
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("token", Consts.token);
		RequestManager.post(url, "PersonalInfo", params, new RequestListener() {

			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);

					if (jo.getBoolean("success")) {
						JSONObject job = jo.getJSONObject("result");
						if (LoginUnuseHandle.isLoginUser(job, listener)) {
							MUser user = new MUser(job);
							listener.onSuccess(user);
						}
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (Exception e) {
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError e) {
				listener.onError(HandleVolleyError.handlerError(e));
			}
		});
	}

	/**
	 * Sends all schedule fields to the shared update endpoint with the current userId and token.
	 * Only JSONException is caught here and in the methods below, so any other exception thrown
	 * inside the callback is not turned into an onError call.
	 */
	public void submitPersonalInfo(String workDay, String startTime,
			String endTime, String startTime2, String endTime2,
			String capacity, String schedule) {
		String url = "http://203.0.113.1:8084/healthy/user/user_updateUserInfoByDoc.action";
		RequestParams params = new RequestParams();
		params.put("workDay", workDay);
		params.put("startTime", startTime);
		params.put("endTime", endTime);
		params.put("startTime2", startTime2);
		params.put("endTime2", endTime2);
		params.put("schedule", schedule);
		params.put("capacity", capacity);
		params.put("userId", Consts.userId);
		params.put("token", Consts.token);

		RequestManager.post(url, "PersonalInfo", params, new RequestListener() {

			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.getBoolean("success")) {
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError e) {
				listener.onError(HandleVolleyError.handlerError(e));
			}

		});
	}
	
	/**
	 * 修改排班
	 * @param schedule
	 * @param listener
	 */
	public void submitPersonalInfo(String schedule, final OnResultListener listener) {
		// Posts to the same update endpoint as the longer overload but sends only schedule, and
		// reports to the listener argument rather than the field.
		String url = "http://203.0.113.1:8084/healthy/user/user_updateUserInfoByDoc.action";
		RequestParams params = new RequestParams();
		params.put("schedule", schedule);
		params.put("userId", Consts.userId);
		params.put("token", Consts.token);

		RequestManager.post(url, "PersonalInfo", params, new RequestListener() {

			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.getBoolean("success")) {
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError e) {
				listener.onError(HandleVolleyError.handlerError(e));
			}

		});
	}

	/**
	 * Sends userId with the new number and code, but no token, unlike the other profile updates;
	 * Consts.phone is left unchanged on success.
	 */
	public void changeMobile(String newMobile, String verificationCode) {
		String url = "http://203.0.113.1:8084/healthy/user/user_changeMobileByDoc.action";
		RequestParams params = new RequestParams();

		params.put("userId", Consts.userId);
		params.put("newMobile", newMobile);
		params.put("verificationCode", verificationCode);

		RequestManager.post(url, "RegisterSecurityCode", params,
				new RequestListener() {

					@Override
					public void requestSuccess(String json) {
						try {
							JSONObject jo = new JSONObject(json);
							if (jo.getBoolean("success")) {
								listener.onSuccess(null);
							} else {
								listener.onError(jo.getString("result"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							listener.onError("解析出错");
						}
					}

					@Override
					public void requestError(VolleyError e) {
						listener.onError(HandleVolleyError.handlerError(e));
					}
				});
	}

	/**
	 * updateAccept, updateReceiveMessage and updateIsFree each post one flag string, passed
	 * through unchanged, to the same update endpoint as submitPersonalInfo along with userId and
	 * token, and report only success or the server's result text.
	 */
	public void updateAccept(String acceptFlag) {
		String url = "http://203.0.113.1:8084/healthy/user/user_updateUserInfoByDoc.action";
		RequestParams params = new RequestParams();

		params.put("userId", Consts.userId);
		params.put("token", Consts.token);
		params.put("isAccept", acceptFlag);

		RequestManager.post(url, "Personal", params, new RequestListener() {

			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.getBoolean("success")) {
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError e) {
				listener.onError(HandleVolleyError.handlerError(e));
			}

		});
	}

	/**
	 * Same request shape as updateAccept, with the flag sent under receiveMessageFlag.
	 */
	public void updateReceiveMessage(String receiveMessageFlag) {
		String url = "http://203.0.113.1:8084/healthy/user/user_updateUserInfoByDoc.action";
		RequestParams params = new RequestParams();

		params.put("userId", Consts.userId);
		params.put("token", Consts.token);
		params.put("receiveMessageFlag", receiveMessageFlag);

		RequestManager.post(url, "Personal", params, new RequestListener() {

			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.getBoolean("success")) {
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError e) {
				listener.onError(HandleVolleyError.handlerError(e));
			}

		});
	}

	/**
	 * Same request shape as updateAccept, with the flag sent under isFree.
	 */
	public void updateIsFree(String isFree) {
		String url = "http://203.0.113.1:8084/healthy/user/user_updateUserInfoByDoc.action";
		RequestParams params = new RequestParams();

		params.put("userId", Consts.userId);
		params.put("token", Consts.token);
		params.put("isFree", isFree);

		RequestManager.post(url, "Personal", params, new RequestListener() {

			@Override
			public void requestSuccess(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.getBoolean("success")) {
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError e) {
				listener.onError(HandleVolleyError.handlerError(e));
			}

		});
	}
}
