/*
 * Date helpers that build a new SimpleDateFormat on each call from the given pattern. Parsing
 * returns null for blank input or a ParseException.
 */
package com.pelvafen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * 文字转日期，空文字或无法解析时返回null
	 */
	public static Date strToDate(String str, String pattern) {
		// Whitespace-only input counts as empty and returns null without being parsed.
		if (str == null || str.trim().equals("")) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getCurrentDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
