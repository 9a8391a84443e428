/*
 * Checks the code screen of the forgotten-password path. Once its countdown has run out it can
 * send a fresh SMS code, and it passes that new code on to RegisterPassword.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterSecurityCodeTest extends StubTestBase {

	@Test
	public void sendAgainBringsANewCode() throws Exception {
		Intent intent = new Intent().putExtra("phone", MOBILE).putExtra("userId", "100001")
				.putExtra("securityCode", "000000").addFlags(RegisterPhone.FORGET_PASSWORD_FLAG);
		RegisterSecurityCode screen = Robolectric.buildActivity(RegisterSecurityCode.class, intent).setup().get();
		// totalTime is private, so reflection sets it to 1, letting the resend button appear
		// without waiting out the full countdown.
		Field time = RegisterSecurityCode.class.getDeclaredField("totalTime");
		time.setAccessible(true);
		time.set(screen, 1); // the minute has passed
		View again = screen.findViewById(R.id.btn_send_again);
		waitFor("countdown ends", () -> again.getVisibility() == View.VISIBLE);

		LoginTest.click(screen, R.id.btn_send_again);
		waitFor("SMS", () -> LoginTest.sms(MOBILE) != null);
		LoginTest.type(screen, R.id.tv_security, LoginTest.sms(MOBILE));
		Intent[] next = new Intent[1];
		// Submit is tapped again on each check until an activity is started. The started Intent
		// goes into next[0] because a lambda can assign to an array element but not to a local.
		waitFor("new code accepted", () -> {
			LoginTest.click(screen, R.id.btn_submit);
			return (next[0] = nextStarted(screen)) != null;
		});
		assertEquals(RegisterPassword.class.getName(), next[0].getComponent().getClassName());
		assertEquals(LoginTest.sms(MOBILE), next[0].getStringExtra("securityCode"));
	}
}
