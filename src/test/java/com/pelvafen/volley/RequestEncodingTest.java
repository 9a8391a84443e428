/*
 * Checks what RequestManager.post puts on the wire. A JDK HttpServer on a free loopback port
 * records each request's method, URI, Content-Type and body into received, and answers a fixed
 * JSON success body. The listener stores the result, or an error text, in answer, and the test
 * waits on answer before reading received.
 */
package com.pelvafen.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** What a local HTTP server receives from the form posts the services send. */
public class RequestEncodingTest extends StubTestBase {

	private HttpServer server;
	/**
	 * The handler runs on a server thread while the test reads the list, hence the synchronized
	 * wrapper.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private String answer;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8"));
			byte[] reply = "{\"success\":true,\"result\":\"好\"}".getBytes("UTF-8");
			// The exact body length is sent before the body is written.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/healthy/x.action";
	}

	private RequestListener listener() {
		return new RequestListener() {
			@Override
			public void requestSuccess(String result) {
				answer = result;
			}

			@Override
			public void requestError(VolleyError error) {
				answer = "error " + error;
			}
		};
	}

	@Test
	public void formPostSendsUtf8FieldsAndLeavesNullsOut() {
		RequestParams params = new RequestParams();
		params.put("content", "你好 a&b");
		params.put("schedule", (String) null);
		RequestManager.post(url(), null, params, listener());
		waitFor("answer", () -> answer != null);

		assertEquals("{\"success\":true,\"result\":\"好\"}", answer);
		// The limit of 3 keeps any newlines of the body inside its third part.
		String[] request = received.get(0).split("\n", 3);
		assertEquals("POST /healthy/x.action", request[0]);
		assertTrue(request[1].startsWith("application/x-www-form-urlencoded"));
		// The text is UTF-8 percent-encoded, the space becomes + and & becomes %26, and schedule
		// is absent because its value was null.
		assertEquals("content=%E4%BD%A0%E5%A5%BD+a%26b", request[2]);
	}
}
