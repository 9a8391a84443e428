/*
 * Holds text and file parameters in insertion order for ByteArrayRequest, which reads the
 * package-private maps directly. Null keys or values are ignored, and a repeated key replaces its
 * earlier value.
 */
package com.pelvafen.volley;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求参数：文字参数与文件参数，值为null的参数不发送
 */
public class RequestParams {

	final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	final Map<String, List<File>> fileParams = new LinkedHashMap<String, List<File>>();

	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void put(String key, List<File> files) {
		if (key != null && files != null) {
			fileParams.put(key, files);
		}
	}

	boolean hasFiles() {
		for (List<File> files : fileParams.values()) {
			// An empty list is stored but does not make the request multipart.
			if (!files.isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
