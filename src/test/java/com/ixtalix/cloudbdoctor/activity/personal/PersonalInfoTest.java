/*
 * Checks that the doctor's profile screen shows the stored details, and that changing the mobile
 * goes through two RegisterPhone screens: one verifies the current number, the next verifies the
 * new one. Each screen is built from the Intent the previous one started. The last check reads the
 * changed number back from the stub state.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PersonalInfoTest extends StubTestBase {

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Gets an SMS code on a RegisterPhone screen and confirms it. */
	private static void getAndConfirmCode(RegisterPhone screen, String mobile) throws Exception {
		LoginTest.type(screen, R.id.et_security_code, LoginTest.captcha(screen, null));
		LoginTest.click(screen, R.id.btn_get_security);
		waitFor("SMS", () -> LoginTest.sms(mobile) != null);
		LoginTest.type(screen, R.id.et_message_code, LoginTest.sms(mobile));
		// Confirms only after the get-code button's label ends in "s". That label is the only sign
		// read here that the code request has been handled.
		waitFor("code arrives", () -> ((TextView) screen.findViewById(R.id.btn_get_security)).getText().toString().endsWith("s"));
		LoginTest.click(screen, R.id.btn_confirm);
	}

	@Test
	public void showsTheDoctorAndChangesTheMobile() throws Exception {
		login();
		PersonalInfo info = Robolectric.buildActivity(PersonalInfo.class).setup().get();
		waitFor("info", () -> text(info, R.id.et_mobile).equals(MOBILE));
		assertEquals("陈明", text(info, R.id.tv_realname));
		assertEquals("D0001", text(info, R.id.tv_jobNumber));
		assertEquals("健康管理中心 内分泌", text(info, R.id.tv_departName));

		LoginTest.click(info, R.id.ll_mobile);
		Intent toOld = nextStarted(info);
		// The whole flag set must equal CHANGE_MOBILE, so any extra flag on this Intent fails the
		// check.
		assertEquals(RegisterPhone.CHANGE_MOBILE, toOld.getFlags());
		RegisterPhone old = Robolectric.buildActivity(RegisterPhone.class, toOld).setup().get();
		assertEquals(MOBILE, text(old, R.id.et_phone));
		// The current number is pre-filled and disabled, so this screen only verifies the number
		// already on file.
		assertFalse(old.findViewById(R.id.et_phone).isEnabled());
		getAndConfirmCode(old, MOBILE);
		Intent toNew = nextStarted(old);
		assertEquals(RegisterPhone.NEW_PHONE, toNew.getFlags());

		RegisterPhone fresh = Robolectric.buildActivity(RegisterPhone.class, toNew).setup().get();
		LoginTest.type(fresh, R.id.et_phone, "13900000002");
		getAndConfirmCode(fresh, "13900000002");
		waitFor("changed", () -> "设置成功".equals(latestToast()));
		// Confirming the new number finishes both RegisterPhone screens, not just the last one.
		assertTrue(old.isFinishing() && fresh.isFinishing());
		// The first user in the stub state is the logged-in doctor, and that record now holds the
		// new number.
		assertEquals("13900000002", stubState().getJSONObject("result").getJSONArray("users").getJSONObject(0).getString("mobile"));
	}
}
