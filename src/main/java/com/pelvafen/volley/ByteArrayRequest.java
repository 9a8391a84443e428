/*
 * Volley request whose answer is delivered as the raw response bytes. The constructor decides
 * where parameters go. For GET they are URL-encoded onto the URL. For other methods getBody builds
 * either a URL-encoded form or, when RequestParams holds at least one file, a multipart body split
 * by BOUNDARY, and getBodyContentType names the matching type. Cache entries follow the response's
 * HTTP headers.
 */
package com.pelvafen.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 返回原始字节的请求。GET把参数放进查询串；POST以UTF-8表单发送，有文件时以multipart/form-data发送。
 */
public class ByteArrayRequest extends Request<byte[]> {

	/**
	 * Marks the start of each part and the end of the body, and is named in the content type
	 * header, so it must not occur inside any part's content.
	 */
	private static final String BOUNDARY = "----pelvafenFormBoundary7MA4YWxkTrZu0gW";
	private static final String LINE_END = "\r\n";

	private final Response.Listener<byte[]> mListener;
	private final RequestParams mParams;

	public ByteArrayRequest(int method, String url, RequestParams params,
			Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		// The URL is rewritten before the superclass constructor takes it; non-GET methods keep
		// the URL unchanged and carry the parameters in the body.
		super(method, method == Method.GET ? withQuery(url, params) : url, errorListener);
		mListener = listener;
		mParams = params;
	}

	private static String withQuery(String url, RequestParams params) {
		if (params == null || params.urlParams.isEmpty()) {
			return url;
		}
		// Uses & when the URL already has a query; e.g. a?x=1 with y=2 gives a?x=1&y=2.
		return url + (url.contains("?") ? "&" : "?") + encodeParams(params.urlParams);
	}

	private static String encodeParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values are each UTF-8 URL-encoded, so a space becomes + and an & or =
				// inside a value cannot split a pair.
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this only turns the checked exception into an
			// unchecked one.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	private boolean isMultipart() {
		// Only non-empty file lists count, so parameters whose file lists are all empty are sent
		// as a plain form.
		return mParams != null && mParams.hasFiles();
	}

	@Override
	public String getBodyContentType() {
		if (isMultipart()) {
			return "multipart/form-data; boundary=" + BOUNDARY;
		}
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}

	@Override
	public byte[] getBody() {
		// GET parameters already went into the URL, and without params there is nothing to send.
		if (getMethod() == Method.GET || mParams == null) {
			return null;
		}
		try {
			if (!isMultipart()) {
				return encodeParams(mParams.urlParams).getBytes("UTF-8");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<String, String> entry : mParams.urlParams.entrySet()) {
				// Each text part is a boundary line, a disposition naming the field, a content
				// type, a blank line, then the value.
				write(out, "--" + BOUNDARY + LINE_END);
				write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
				write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
				write(out, entry.getValue() + LINE_END);
			}
			for (Map.Entry<String, List<File>> entry : mParams.fileParams.entrySet()) {
				// A key with several files yields one part per file, all under the same field
				// name.
				for (File file : entry.getValue()) {
					write(out, "--" + BOUNDARY + LINE_END);
					write(out, "Content-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"; filename=\"" + file.getName() + "\"" + LINE_END);
					write(out, "Content-Type: application/octet-stream" + LINE_END + LINE_END);
					InputStream in = new FileInputStream(file);
					try {
						byte[] buf = new byte[4096];
						int n;
						// The whole file is copied into memory, so the body grows with the total
						// size of the attached files.
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
						}
					} finally {
						// Closed in finally so that a read failure does not leave the file open.
						in.close();
					}
					write(out, LINE_END);
				}
			}
			// The closing boundary has a trailing -- and ends the body.
			write(out, "--" + BOUNDARY + "--" + LINE_END);
			return out.toByteArray();
		} catch (IOException e) {
			// A file that cannot be opened or read surfaces as an unchecked exception from
			// getBody.
			throw new RuntimeException(e);
		}
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// response.data is passed on unchanged; only the cache entry is derived from the headers.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		mListener.onResponse(response);
	}
}
