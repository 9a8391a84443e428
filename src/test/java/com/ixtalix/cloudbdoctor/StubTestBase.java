/*
 * Shared JUnit base for Robolectric tests of the app against a local stub server. Before each test
 * it mounts external storage, resets the stub's data and clears the logged-in user. After each
 * test it cancels queued requests, stops the image loader and removes every window root, so late
 * answers and timers cannot reach the next test. Static helpers call stub routes directly, pump
 * the main looper until a condition holds, log in through UserService, read the latest toast and
 * fetch the next started activity.
 */
package com.ixtalix.cloudbdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ixtalix.cloudbdoctor.service.OnResultListener;
import com.ixtalix.cloudbdoctor.service.UserService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvafen.volley.RequestManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests: the app runs under Robolectric against the server stand-in (stubs/), which
 * the build's proxy settings point every request at. Each test starts from the stand-in's start
 * data and from a logged-out app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {

	/** The doctor account of stubs/data.json. */
	public static final String MOBILE = "13800000001";
	/**
	 * login(String) sends this password for whichever mobile it is given.
	 */
	public static final String PASSWORD = "123456";

	@Before
	public void resetStubAndSession() throws Exception {
		// the app's files (DirectoryUtil) go to the sandbox's external storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both the reset and the session clearing happen before the test builds any screen, so the
		// first requests meet fresh data.
		stub("POST", "/stub/reset", "");
		UserService.clearUserInfo();
	}

	/**
	 * Answers and timer ticks still on their way belong to this test's screens: drop the answers
	 * and take the screens off the window, so that nothing of them runs into the next test.
	 */
	@After
	public void closeScreens() {
		// The filter accepts every request, so all queued and in-flight requests are cancelled and
		// their listeners are not called.
		RequestManager.mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		ImageLoader.getInstance().stop();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			// The true argument removes each root view immediately rather than on a later pass.
			windows.removeView(windows.getRootView(name), true);
		}
	}

	/** Calls one of the stand-in's own routes directly (not through the app). */
	public static String stub(String method, String pathAndQuery, String form) throws Exception {
		// The port comes from the stub.port system property, with a built-in default when it is
		// unset.
		URL url = new URL("http://127.0.0.1:" + System.getProperty("stub.port", "18084") + pathAndQuery);
		// NO_PROXY skips the build's proxy so these calls reach the stub's own routes rather than
		// passing through the app's route handling.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		conn.setRequestMethod(method);
		// A null form sends no body, as for GET; an empty string still sends an empty form body.
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		// Status 400 and above is read from the error stream, so the caller gets the stub's body
		// instead of an exception.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Bytes are collected until read stops giving data and decoded only at the end, so a UTF-8
		// character split across two buffers still decodes intact.
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		return body.toString("UTF-8");
	}

	public static JSONObject stubState() throws Exception {
		return new JSONObject(stub("GET", "/stub/state", null));
	}

	/** Runs the main looper until the condition holds (the app's network answers arrive there). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// idle runs everything queued on the paused main looper, which delivers the network
			// answers posted there since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The short sleep gives background network threads time to post their answers
				// between passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// After 15 s the condition is checked once more, and the test fails with the given
		// description if it still does not hold.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Logs the doctor in through the app's own service, as the Login screen does. */
	public static void login() {
		login(MOBILE);
	}

	public static void login(String mobile) {
		// A one-element array lets the anonymous listener store the outcome; null means no answer
		// has arrived yet.
		final String[] result = new String[1];
		UserService service = new UserService();
		service.setResultListener(new OnResultListener() {
			@Override
			public void onSuccess(Object response) {
				result[0] = "ok";
			}

			@Override
			public void onError(String error) {
				result[0] = error;
			}
		});
		service.userLogin(mobile, PASSWORD);
		waitFor("login", () -> result[0] != null);
		// An error answer fails the test and shows the server's error text.
		assertEquals("ok", result[0]);
	}

	/** Text of the latest toast, plain or the app's custom toast layout. */
	public static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View view = toast.getView();
		if (view != null) {
			// A custom toast with a toast_text view gives that text; a custom view without one, or
			// a plain toast, falls back to Robolectric's recorded text.
			TextView text = view.findViewById(R.id.toast_text);
			if (text != null) {
				return text.getText().toString();
			}
		}
		return ShadowToast.getTextOfLatestToast();
	}

	public static Intent nextStarted(Activity activity) {
		// Each call consumes one intent, so a second call returns the next started activity or
		// null.
		return shadowOf(activity).getNextStartedActivity();
	}
}
