/*
 * Tests the personal page reached from the question list's top bar: the one-time tip popup, the
 * three switches seeded from the server and sent back, the rows that open other screens, and
 * logout. open() keeps the list and the Intent it started in fields, so the logout test can hand
 * the page's result back to the list. flip() waits on the server's copy of the doctor rather than
 * on the view, which shows that each tap was sent.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.StubTestBase;
import com.ixtalix.cloudbdoctor.activity.ActWebview;
import com.ixtalix.cloudbdoctor.activity.bill.BillList;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;
import com.ixtalix.cloudbdoctor.common.PushService;
import com.ixtalix.cloudbdoctor.service.UserService;
import com.pelvafen.ui.BasePopupWindow;
import com.pelvafen.ui.MyDialog;
import com.pelvafen.ui.TopBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PersonalTest extends StubTestBase {

	private QuestionList list;
	private Intent toPersonal;

	/** Logs in, opens the question list and taps its personal button. */
	private Personal open() {
		login();
		list = Robolectric.buildActivity(QuestionList.class).setup().get();
		((TopBar) list.findViewById(R.id.titlebar)).getChildAt(1).performClick();
		// Tapping the TopBar child at index 1 starts the page for a result. Its Intent is
		// therefore read from getNextStartedActivityForResult and kept for returning the result
		// later.
		toPersonal = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Personal.class, toPersonal).setup().get();
	}

	private static JSONObject doctor() throws Exception {
		return stubState().getJSONObject("result").getJSONArray("users").getJSONObject(0);
	}

	/**
	 * Taps the switch and waits until the first user's field in the server state equals expected.
	 * A JSON error is rethrown unchecked so it can leave the lambda.
	 */
	private static void flip(Personal p, int id, String field, int expected) throws Exception {
		LoginTest.click(p, id);
		waitFor(field, () -> {
			try {
				return doctor().getInt(field) == expected;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void showsTheDoctorSeedsAndSendsTheSwitchesAndLinks() throws Exception {
		Personal p = open();
		PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(tip instanceof BasePopupWindow && tip.isShowing());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, tip.getWidth());
		tip.getContentView().findViewById(R.id.iv).performClick();
		assertEquals(WorkTime3.class.getName(), nextStarted(p).getComponent().getClassName());
		assertFalse(tip.isShowing());

		CompoundButton accept = p.findViewById(R.id.switch_isAccept);
		CompoundButton message = p.findViewById(R.id.switch_receive_message);
		CompoundButton free = p.findViewById(R.id.switch_free);
		// Waits for the accept switch to turn on, which shows the page has been seeded, before
		// reading the other switches.
		waitFor("seeded", () -> accept.isChecked());
		assertTrue(message.isChecked());
		assertEquals("关", free.getText().toString());
		assertEquals("陈明", ((TextView) p.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.VISIBLE, p.findViewById(R.id.ll_fee).getVisibility());
		// Each flip reverses a seeded value: accept and messages go from on to off (0), and free
		// goes from off to on (1).
		flip(p, R.id.switch_isAccept, "isAccept", 0);
		flip(p, R.id.switch_receive_message, "receiveMessageFlag", 0);
		flip(p, R.id.switch_free, "isFree", 1);

		// rows and screens are parallel arrays: the row at index i must open the screen at the
		// same index. The help row must also carry its page address in the "url" extra.
		int[] rows = { R.id.ll_bill, R.id.ll_worktime, R.id.ll_help, R.id.ll_aboutus, R.id.ll_suggestion, R.id.ll_setup, R.id.tv_name };
		Class<?>[] screens = { BillList.class, WorkTime3.class, ActWebview.class, ActWebview.class, Suggestion.class, Setup.class, PersonalInfo.class };
		for (int i = 0; i < rows.length; i++) {
			LoginTest.click(p, rows[i]);
			Intent started = nextStarted(p);
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (rows[i] == R.id.ll_help) {
				assertEquals("http://203.0.113.10:8084/healthy/templates/jsp/helpForDoc.jsp", started.getStringExtra("url"));
			}
		}

		// the tip shows on the first visit only
		Robolectric.buildActivity(Personal.class, toPersonal).setup();
		// assertSame compares identity, so any new popup from the second page, even an equal one,
		// would fail this check.
		assertSame(tip, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void logoutClearsTheLoginAndTheListOpensLogin() throws Exception {
		Personal p = open();
		waitFor("seeded", () -> ((CompoundButton) p.findViewById(R.id.switch_isAccept)).isChecked());
		LoginTest.click(p, R.id.ll_logout);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MyDialog);
		assertEquals("确定要退出登录吗？", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
		dialog.findViewById(R.id.btn_cancel).performClick();
		// Cancelling closes the dialog and keeps the login, since UserService.replace() still
		// returns true.
		assertTrue(!dialog.isShowing() && UserService.replace());

		LoginTest.click(p, R.id.ll_logout);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// After OK, replace() returns false and PushService is stopped. The page then finishes
		// with result code 4, and its name row shows the logged-out text.
		assertFalse(UserService.replace());
		assertEquals(PushService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(p.isFinishing());
		assertEquals(4, shadowOf(p).getResultCode());
		assertEquals("未登录，点击登录", ((TextView) p.findViewById(R.id.tv_name)).getText().toString());

		// The result is returned under the Intent that opened the page. On code 4 the list starts
		// Login and finishes itself.
		shadowOf(list).receiveResult(toPersonal, 4, null);
		assertEquals(Login.class.getName(), nextStarted(list).getComponent().getClassName());
		assertTrue(list.isFinishing());
	}
}
