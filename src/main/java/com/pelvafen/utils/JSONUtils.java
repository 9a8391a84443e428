/*
 * Fills plain Java objects from org.json data by reflection: toObject creates c through its
 * no-argument constructor and copies each JSON value whose key matches a declared field name, and
 * toList does that for each element of an array, keeping order.
 */
package com.pelvafen.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

	public static Object toObject(JSONObject jo, Class<? extends Object> c)
			throws Exception {
		Object newObject = null;
		if (c != null && jo != null) {

			// getDeclaredFields covers only fields declared in c itself, not inherited ones.
			Field[] fields = c.getDeclaredFields();
			newObject = c.newInstance();

			if (jo != null) {
				try {
					Field f;
					for (int i = 0; i < fields.length; i++) {
						f = fields[i];
						f.setAccessible(true);

						String type = f.getType().toString();
						String name = f.getName();

						// Types are matched by the suffix of Class.toString(), so both int and
						// java.lang.Integer fields match; fields of other types, and keys that are
						// absent or JSON null, keep their default values.
						if (type.endsWith("int") || type.endsWith("Integer")) {
							try {
								if (!jo.isNull(name)) {
									f.set(newObject, jo.getInt(name));
								}
							} catch (IllegalAccessException iae) {
								iae.printStackTrace();
								throw iae;
							} catch (IllegalArgumentException iare) {
								iare.printStackTrace();
								throw iare;
							}
						} else if (type.endsWith("String")) {
							if (!jo.isNull(name)) {
								f.set(newObject, jo.getString(name));
							}
						} else if (type.endsWith("double")
								|| type.endsWith("Double")) {
							if (!jo.isNull(name)) {
								f.set(newObject, jo.getDouble(name));
							}
						} else if (type.endsWith("boolean")
								|| type.endsWith("Boolean")) {
							if (!jo.isNull(name)) {
								f.set(newObject, jo.getBoolean(name));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		}

		return newObject;
	}

	public static List<Object> toList(JSONArray ja,
			Class<? extends Object> c) throws Exception {
		List<Object> list = new ArrayList<Object>();
		int length = ja.length();
		for (int i = 0; i < length; i++) {
			JSONObject jo = ja.getJSONObject(i);
			Object o = toObject(jo, c);
			list.add(o);
		}
		return list;
	}
}
