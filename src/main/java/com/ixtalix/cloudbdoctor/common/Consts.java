/*
 * Holds the current login session in static fields shared across the app; they stay null or 0
 * until assigned.
 */
package com.ixtalix.cloudbdoctor.common;

/**
 * 当前登录会话，由UserService设置和恢复
 */
public class Consts {
	public static String token;
	public static String userId;
	public static String realName;
	public static String phone;
	public static String idPatientArchive;
	public static int role;
	public static int authenticationFlag;
}
