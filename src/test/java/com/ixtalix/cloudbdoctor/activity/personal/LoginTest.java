/*
 * Drives the login, about and forgotten-password screens against the stub. Helpers click a view
 * and pump the main looper once, type text, and read RegisterPhone's private uuid by reflection.
 * Others wait for a fresh captcha picture and ask the stub for its text, or ask the stub for the
 * last SMS code sent. The tests cover a good login, refused input, the web pages with their
 * load-failure and progress handling, and the two-step password reset, checked at last against the
 * stub's stored state.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.ixtalix.cloudbdoctor.activity.ActWebview;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;
import com.ixtalix.cloudbdoctor.common.PushService;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class LoginTest extends StubTestBase {

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// The always-true condition makes waitFor idle the main looper exactly once, so work
		// posted by the click handler runs before the next assertion.
		waitFor("click", () -> true);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The captcha RegisterPhone shows (its uuid), or null. */
	static String uuid(RegisterPhone screen) {
		try {
			// The field is private, so reflection is the only way to see which captcha is shown; a
			// renamed field fails the test at once.
			Field f = RegisterPhone.class.getDeclaredField("uuid");
			f.setAccessible(true);
			return (String) f.get(screen);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for a captcha picture other than the old one and reads its text as a person reads it. */
	static String captcha(RegisterPhone screen, String oldUuid) throws Exception {
		ImageView image = screen.findViewById(R.id.iv_security_code);
		// The uuid can change before the picture arrives, so both are waited for; the width check
		// keeps a drawable set earlier from passing.
		waitFor("captcha", () -> uuid(screen) != null && !uuid(screen).equals(oldUuid)
				&& image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 80); // the stand-in's 80x30 picture
		// The text is fetched from the stub for the uuid now shown, so it matches the visible
		// picture.
		return new JSONObject(stub("GET", "/stub/captcha?uuid=" + uuid(screen), null)).getJSONObject("result").getString("text");
	}

	/** The last SMS code the stand-in sent to the mobile, or null. */
	static String sms(String mobile) {
		try {
			// optJSONObject gives null when no code has been sent, so null is returned instead of
			// failing.
			JSONObject sent = new JSONObject(stub("GET", "/stub/sms?mobile=" + mobile, null)).optJSONObject("result");
			return sent == null ? null : sent.getString("verificationCode");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Login open() {
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	@Test
	public void goodPairOpensQuestionListAndStartsPush() {
		Login login = open();
		type(login, R.id.et_phone, MOBILE);
		type(login, R.id.et_password, PASSWORD);
		click(login, R.id.btn_login);
		// Login finishes itself only on success, so this waits for the server's answer.
		waitFor("login", login::isFinishing);
		assertEquals("登录成功", latestToast());
		assertEquals(QuestionList.class.getName(), nextStarted(login).getComponent().getClassName());
		// The push service is started through the application, so it is read from the
		// application's shadow rather than the activity's.
		assertEquals(PushService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() {
		Login login = open();
		click(login, R.id.btn_login);
		assertEquals("请输入手机号登录", latestToast());
		type(login, R.id.et_phone, MOBILE);
		// A password of only spaces counts as empty.
		type(login, R.id.et_password, "  ");
		click(login, R.id.btn_login);
		assertEquals("请输入密码", latestToast());
		type(login, R.id.et_password, "654321");
		click(login, R.id.btn_login);
		// The wrong password goes to the server, and only its answer produces this toast, so the
		// test waits for it.
		waitFor("answer", () -> "用户名或密码错误".equals(latestToast()));
		// A refused login keeps the screen open and starts nothing.
		assertTrue(!login.isFinishing() && nextStarted(login) == null);
	}

	@Test
	public void aboutAndCooperationOpenTheirPages() {
		Login login = open();
		click(login, R.id.tv_aboutus);
		// The about intent is kept and used later to build ActWebview, after the cooperation click
		// has been checked.
		Intent about = nextStarted(login);
		click(login, R.id.tv_cooperation);
		assertEquals("http://203.0.113.10:8084/healthy/templates/jsp/aboutCooperate.jsp", nextStarted(login).getStringExtra("url"));

		ActWebview page = Robolectric.buildActivity(ActWebview.class, about).setup().get();
		WebView view = page.findViewById(R.id.wv_content);
		ShadowWebView web = shadowOf(view);
		assertEquals("http://203.0.113.10:8084/healthy/templates/jsp/aboutDoctor.jsp", web.getLastLoadedUrl());
		// A reported load error makes the page switch to the bundled failure page from assets.
		web.getWebViewClient().onReceivedError(view, -2, "failed", web.getLastLoadedUrl());
		assertEquals("file:///android_asset/fail_page.html", web.getLastLoadedUrl());
		// Progress 100 means loading is done, which must close the waiting dialog.
		web.getWebChromeClient().onProgressChanged(view, 100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// opened without a url: nothing to load, so no waiting dialog that never closes
		Robolectric.buildActivity(ActWebview.class).setup();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void forgottenPasswordSetsANewPassword() throws Exception {
		Login login = open();
		click(login, R.id.tv_forget);
		Intent forget = nextStarted(login);
		// The forget link sends an intent whose flags equal FORGET_PASSWORD_FLAG exactly.
		assertEquals(RegisterPhone.FORGET_PASSWORD_FLAG, forget.getFlags());
		RegisterPhone phone = Robolectric.buildActivity(RegisterPhone.class, forget).setup().get();
		captcha(phone, null);
		String shown = uuid(phone);
		// Refreshing must replace the captcha; captcha waits for a uuid other than the one first
		// shown.
		click(phone, R.id.btn_refresh);
		String text = captcha(phone, shown);

		type(phone, R.id.et_phone, MOBILE);
		type(phone, R.id.et_security_code, text);
		click(phone, R.id.btn_get_security);
		TextView getCode = phone.findViewById(R.id.btn_get_security);
		// Once the code is sent, the get-code button shows a seconds countdown and stops being
		// clickable.
		waitFor("countdown", () -> getCode.getText().toString().endsWith("s"));
		assertTrue(!getCode.isClickable());
		// The SMS code is read from the stub, as the phone would receive it.
		type(phone, R.id.et_message_code, sms(MOBILE));
		click(phone, R.id.btn_confirm);
		Intent next = nextStarted(phone);
		assertEquals(RegisterPassword.class.getName(), next.getComponent().getClassName());

		RegisterPassword password = Robolectric.buildActivity(RegisterPassword.class, next).setup().get();
		// Five characters, one short of the six-character minimum.
		type(password, R.id.et_password, "abc12");
		type(password, R.id.et_password_confirm, "abc12");
		click(password, R.id.btn_submit);
		assertEquals("密码长度为6到16位", latestToast());
		type(password, R.id.et_password, "abc123");
		click(password, R.id.btn_submit);
		assertEquals("两次输入的密码不一致", latestToast());
		type(password, R.id.et_password_confirm, "abc123");
		click(password, R.id.btn_submit);
		waitFor("password set", password::isFinishing);
		assertEquals("设置成功", latestToast());
		// A successful reset also finishes the phone screen underneath.
		assertTrue(phone.isFinishing());
		// The first stored user now holds the new password, so the reset reached the server.
		assertEquals("abc123", stubState().getJSONObject("result").getJSONArray("users").getJSONObject(0).getString("password"));
	}

	@Test
	public void forgottenPasswordRefusesMissingOrWrongCodes() throws Exception {
		// The screen is opened directly here rather than through Login.
		RegisterPhone phone = Robolectric.buildActivity(RegisterPhone.class, new Intent().addFlags(3)).setup().get();
		String text = captcha(phone, null);
		click(phone, R.id.btn_get_security);
		assertEquals("请输入手机号", latestToast());
		type(phone, R.id.et_phone, MOBILE);
		click(phone, R.id.btn_get_security);
		assertEquals("请输入验证码", latestToast());
		// Picks a code certain to differ from the real text: 4321 if the real one is 1234, else
		// 1234.
		type(phone, R.id.et_security_code, text.equals("1234") ? "4321" : "1234");
		String used = uuid(phone);
		click(phone, R.id.btn_get_security);
		// The server rejects the wrong captcha, and the screen then shows a new picture.
		waitFor("answer", () -> "图形验证码错误".equals(latestToast()));
		type(phone, R.id.et_security_code, captcha(phone, used)); // a new one is shown
		click(phone, R.id.btn_get_security);
		waitFor("countdown", () -> ((TextView) phone.findViewById(R.id.btn_get_security)).getText().toString().endsWith("s"));
		// Prefixing x makes the SMS code certainly wrong while keeping it non-empty.
		type(phone, R.id.et_message_code, "x" + sms(MOBILE));
		click(phone, R.id.btn_confirm);
		assertEquals("验证码不正确", latestToast());
		// A wrong code opens no next screen.
		assertEquals(null, nextStarted(phone));
	}
}
